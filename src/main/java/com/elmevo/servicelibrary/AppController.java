/*
 * Builds process-wide services when the application starts: onCreate publishes the instance and
 * context, then reads the EnableCrashHandler manifest meta-data flag into FeatureFlags. When that
 * flag is set, it installs CrashHandler as the default uncaught-exception handler. The Volley
 * queue is built lazily on first use from whatever HurlStack was set, so setHttpStack takes effect
 * only if called before the first request.
 */
package com.elmevo.servicelibrary;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.elmevo.config.AlertConfig;
import com.elmevo.config.FeatureFlags;
import com.elmevo.crash.CrashHandler;

import java.util.HashMap;

/**
 * Application singleton holding the request queue, the app context, a typeface registry and a
 * dialog style (AlertConfig). getInstance returns null before onCreate and after onTerminate.
 */
public class AppController extends Application {

    public static final String TAG = "a";
    private RequestQueue requestQueue;
    private HurlStack httpStack;

    private static AppController instance;
    private static Context appContext;
    private static HashMap<String, Typeface> typefaces;
    private static AlertConfig alertConfig;

    public static synchronized AppController getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to TAG, so every queued request carries a tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // A null stack leaves the choice of HTTP stack to Volley.
            requestQueue = Volley.newRequestQueue(getApplicationContext(), httpStack);
        }

        return requestQueue;
    }

    public void setHttpStack(HurlStack httpStack) {
        this.httpStack = httpStack;
    }

    @Override
    public void onCreate() {
        instance = this;
        appContext = getApplicationContext();
        boolean enableCrashHandler = false;
        try{
            ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // With no meta-data in the manifest the bundle is null; the resulting exception is
            // caught below and the flag stays false.
            enableCrashHandler = bundle.getBoolean("EnableCrashHandler", false);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The flag is stored globally before the handler is installed, so other code can read
        // whether crash handling is on.
        FeatureFlags.crashHandlerEnabled = enableCrashHandler;
        if(FeatureFlags.crashHandlerEnabled){
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(appContext));
        }
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        instance = null;
        super.onTerminate();
    }

    public static void addTypeface(String key, Typeface typeface){
        // The map is created on the first add; lookups before that fall back to the default
        // typeface.
        if (typefaces == null) {
            typefaces = new HashMap<>();
        }
        typefaces.put(key, typeface);
    }

    public static Typeface getTypeface(String key){
         Typeface customFont;

        if (typefaces != null && typefaces.containsKey(key)) {
            customFont = typefaces.get(key);
        }else{
            // Unknown keys and an empty registry both give Typeface.DEFAULT rather than null.
            customFont = Typeface.DEFAULT;
        }

        return customFont;
    }

    public static void setAlertConfig(AlertConfig config){
        alertConfig = config;
    }
}
