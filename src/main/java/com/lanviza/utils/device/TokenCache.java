package com.lanviza.utils.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random token made once per installation; a previous session is ended only when it was saved
 * with the same token.
 */
public class TokenCache {

    private static final String PREFS = "lanviza_token";
    private static final String KEY_TOKEN = "token";

    public static synchronized String getCachedToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
