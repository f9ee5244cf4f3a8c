package com.elmevo.config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.elmevo.servicelibrary.AppController;

public class EncryptedKeyStore {

    private static EncryptedKeyStore instance;
    private static SharedPreferences prefs;
    private static String tag = "EncryptedKeyStore";

    public static EncryptedKeyStore getInstance() {

        // The instance is also rebuilt when prefs is null, so prefs is always set once this
        // returns.
        if (instance == null || prefs == null) {
            instance = new EncryptedKeyStore();
            instance.initPrefs();
        }

        return instance;
    }

    private void initPrefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext());
    }

    public byte[] getKey() {

        // Returns null when no key has ever been saved.
        String encodedValue = prefs.getString("EncryptedKey", null);

        if (encodedValue == null) {
            return null;
        }

        return Base64.decode(encodedValue, Base64.DEFAULT);
    }

    public void saveKey(byte[] value) {

        SharedPreferences.Editor editor = prefs.edit();
        // Stored as Base64 text under "EncryptedKey". getKey reads the same name, so both must
        // match. apply() writes to disk asynchronously.
        editor.putString("EncryptedKey", Base64.encodeToString(value, Base64.DEFAULT));
        editor.apply();
    }
}
