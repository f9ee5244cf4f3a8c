/*
 * Offers two process-wide services through one lazily created shared object: switching the app's
 * language and checking for a connected network, both through the application object's context.
 */
package com.elmevo.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elmevo.servicelibrary.AppController;

import java.util.Locale;

public class ConnectionLocale {

    public static String tag = "ConnectionLocale";

    private static ConnectionLocale instance;

    public static ConnectionLocale getInstance() {
        if (instance == null) {
            instance = new ConnectionLocale();
        }
        return instance;
    }

    /**
     * Sets the JVM default locale, then applies the same locale to the base context's resources so
     * that later resource lookups use it; lang is a language code such as "fr".
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        AppController.getInstance().getBaseContext().getResources().updateConfiguration(config, AppController.getInstance().getBaseContext().getResources().getDisplayMetrics());

    }

    /**
     * True if any reported network is connected: once isOnline is true it stays true, so [off, on,
     * off] gives true, and an empty array gives false.
     */
    public boolean isNetworkConnected() {
        NetworkInfo result[] = ((ConnectivityManager) AppController.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
        boolean isOnline = false;
        for (NetworkInfo networkInfo : result) {
            if (isOnline || networkInfo.isConnected()) {
                isOnline = true;
            } else {
                isOnline = false;
            }
        }
        return isOnline;
    }

}
