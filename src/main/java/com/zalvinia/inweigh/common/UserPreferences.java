/*
 * A lazily created singleton over the app's default SharedPreferences, opened through
 * AppController's application context. Each setter writes one key with apply, and each getter
 * reads the same key with a fixed fallback, so values last across launches and the key strings are
 * the only link between writer and reader.
 */
package com.zalvinia.inweigh.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elmevo.servicelibrary.AppController;

public class UserPreferences {
    private static UserPreferences instance = null;
    /**
     * Static, so every instance reads and writes the same store.
     */
    private static SharedPreferences prefs;
    private static String TAG = "UserPreferences";

    public static UserPreferences getInstance() {
        // prefs is checked as well as instance, so if the store is null on a later call it is
        // opened again instead of leaving the accessors with nothing to read.
        if (instance == null || prefs == null) {
            instance = new UserPreferences();
            instance.initPreferences();
        }
        return instance;
    }

    private void initPreferences() {
        // AppController's instance must be available before the first getInstance call.
        prefs = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getApplicationContext());
    }

    public void setLoggedIn(boolean val) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after a setter sees the new value before the write finishes.
        prefs.edit().putBoolean("login_status", val).apply();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("login_status", false);
    }

    public void clearPreferences() {
        // Removes every key, including login status, tokens and Bluetooth details. After this each
        // getter returns its fallback, such as false for isLoggedIn, 0 for the user id and "USD"
        // for the currency.
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
    }

    public void setUserId(int userId) {
        prefs.edit().putInt("user_id", userId).apply();
    }

    public int getUserId() {
        // 0 comes back when no id has been stored, including after clearPreferences.
        return prefs.getInt("user_id", 0);
    }

    public void setEmailId(String emailId) {
        prefs.edit().putString("email_id", emailId).apply();
    }

    public String getEmailId() {
        return prefs.getString("email_id", "");
    }

    public void setUserAcceptanceEmailId(String emailId) {
        prefs.edit().putString("user_acceptance_email_id", emailId).apply();
    }

    public String getUserAcceptanceEmailId() {
        return prefs.getString("user_acceptance_email_id", "");
    }

    public void setDeviceToken(String deviceToken) {
        prefs.edit().putString("device_token", deviceToken).apply();
    }

    public String getDeviceToken() {
        return prefs.getString("device_token", "");
    }

    public void setOauthToken(String oauthToken) {
        prefs.edit().putString("oauth_token", oauthToken).apply();
    }

    public String getOauthToken() {
        return prefs.getString("oauth_token", "");
    }

    public void setLastLogin(String lastLogin) {
        prefs.edit().putString("lastLogin", lastLogin).apply();
    }

    public void setUserPic(String userPic) {
        prefs.edit().putString("user_pic", userPic).apply();
    }

    public String getUserPic() {
        return prefs.getString("user_pic", "");
    }

    public void setUserName(String userName) {
        prefs.edit().putString("user_name", userName).apply();
    }

    public String getUserName() {
        return prefs.getString("user_name", "");
    }

    public void setUnitType(int unitType) {
        prefs.edit().putInt("unit_type", unitType).apply();
    }

    public int getUnitType() {
        // Unit type, gender and currency have non-empty fallbacks: 1 here, "1" in getGender and
        // "USD" in getCurrencyCode. The other string getters fall back to "".
        return prefs.getInt("unit_type", 1);
    }

    public void setBluetoothId(String deviceId) {
        prefs.edit().putString("bluetooth_id", deviceId).apply();
    }

    public String getBluetoothId() {
        return prefs.getString("bluetooth_id", "");
    }

    public void setBluetoothDeviceName(String deviceName) {
        prefs.edit().putString("bluetooth_device_name", deviceName).apply();
    }

    public String getBluetoothDeviceName() {
        return prefs.getString("bluetooth_device_name", "");
    }

    public void setBluetoothAddress(String deviceAddress) {
        prefs.edit().putString("bluetooth_address", deviceAddress).apply();
    }

    public String getBluetoothAddress() {
        return prefs.getString("bluetooth_address", "");
    }

    public void setBluetoothBatteryPercentage(String batteryPer) {
        // The battery level is stored as text, not a number, and "" comes back before any value is
        // stored.
        prefs.edit().putString("bluetooth_battery_percentage", batteryPer).apply();
    }

    public String getBluetoothBatteryPercentage() {
        return prefs.getString("bluetooth_battery_percentage", "");
    }

    public void setGender(String gender) {
        prefs.edit().putString("gender", gender).apply();
    }

    public String getGender() {
        return prefs.getString("gender", "1");
    }

    public void setCurrencyCode(String currencyCode) {
        prefs.edit().putString("currency_code", currencyCode).apply();
    }

    public String getCurrencyCode() {
        return prefs.getString("currency_code", "USD");
    }

    public void setLocationPermission(boolean locationPermission) {
        prefs.edit().putBoolean("location_permission", locationPermission).apply();
    }
}
