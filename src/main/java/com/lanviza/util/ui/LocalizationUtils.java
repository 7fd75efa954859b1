package com.lanviza.util.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Feedback preferences: stored drafts, email, session token and texts, under the keys of
 * TextKeys. They share the preferences file of the shake prompt, so resetting the feedback
 * preferences clears them too.
 */
public class LocalizationUtils {

    private static final String PREFS_NAME = "lanviza.feedback";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value, or defaultValue when nothing is stored under the key.
     */
    public static String get(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    /**
     * Returns the stored value, or an empty string; never null.
     */
    public static String load(Context context, String key) {
        String value = prefs(context).getString(key, null);
        return value == null ? "" : value;
    }

    public static void save(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
