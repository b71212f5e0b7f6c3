/*
 * Static helpers that each open the default SharedPreferences for the given context and read,
 * write, test or remove one string entry.
 */
package com.bravorio.aridriver.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept as strings in the default SharedPreferences.
 */
public class SharePreferences {

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveToPrefs(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk later; a null value removes the key.
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getFromPrefs(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static boolean hasKey(Context context, String key) {
        // True for a key stored under any type, not only for strings.
        return getPrefs(context).contains(key);
    }

    public static void remove(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }
}
