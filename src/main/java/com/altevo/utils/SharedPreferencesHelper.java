/*
 * Wraps one SharedPreferences instance with typed put and get calls. Each put writes a single key
 * and commits synchronously. Each get falls back to false, an empty string or zero unless the
 * caller passes a default. clearSession wipes the store but carries the device token across the
 * wipe.
 */
package com.altevo.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

public class SharedPreferencesHelper {
    private SharedPreferences preferences;

    public SharedPreferencesHelper(SharedPreferences prefs) {
        preferences = prefs;
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit() writes to disk before returning, so the value is stored once this method ends.
        editor.commit();
    }

    public boolean getBoolean(String key) {
        preferences.edit();
        return preferences.getBoolean(key, false);
    }

    public boolean getBooleanOrDefault(String key, boolean def) {
        preferences.edit();
        return preferences.getBoolean(key, def);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key) {
        preferences.edit();
        return preferences.getString(key, "");
    }

    public String getStringOrDefault(String key, String def) {
        preferences.edit();
        return preferences.getString(key, def);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key) {
        preferences.edit();
        return preferences.getInt(key, 0);
    }

    // Clears all stored values except the device token.
    public void clearSession() {
        // Read before clear(), which removes every key including this one.
        String deviceToken = getString("device_token");
        AppLog.logVerbose("clearSession deviceToken present " + !TextUtils.isEmpty(deviceToken));
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        // Written back after the wipe has committed; an absent token is restored as an empty
        // string.
        putString("device_token", deviceToken);
    }

}
