/*
 * Wraps the app's default SharedPreferences in static string get, put and clear calls. init() must
 * run once before any of them.
 */
package com.velvefen.customer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferenceUtil {
    private static SharedPreferences mPreferences;

    public static void init(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(String key) {
        // A missing key reads as an empty string.
        return mPreferences.getString(key, "");
    }

    public static void putString(String key, String value) {
        // apply() writes to disk asynchronously, but the new value can be read back at once.
        mPreferences.edit().putString(key, value).apply();
    }

    public static void clear() {
        mPreferences.edit().clear().apply();
    }
}
