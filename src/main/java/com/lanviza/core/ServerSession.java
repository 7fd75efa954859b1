package com.lanviza.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Objects;

/**
 * The server's start reply as far as it outlives the session: cached options, server URL, the
 * previous session and the app version. What was stored before is read at construction, so it
 * survives a clear().
 */
public class ServerSession {

    private static final String SESSION_PREFS = "lanviza_session";
    private static final String BUILD_PREFS = "lanviza_build";

    private static final String KEY_OPTIONS = "options";
    private static final String KEY_SERVER_URL = "serverUrl";
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_CACHED_TOKEN = "cachedToken";
    private static final String KEY_TESTER_ID = "testerId";
    private static final String KEY_SECRET = "secret";
    private static final String KEY_VERSION = "version";
    private static final String KEY_APP_TOKEN = "appToken";

    private final Context context;
    private final String options;
    private final String serverUrl;
    private final String previousSessionId;
    private final String previousCachedToken;
    private String testerId;
    private String secret;

    public ServerSession(Context context, JSONObject json, String url) {
        this.context = context.getApplicationContext();
        this.options = json.optString("options", null);
        this.serverUrl = url != null ? url : "";

        SharedPreferences prefs = sessionPrefs(context);
        this.previousSessionId = prefs.getString(KEY_SESSION_ID, null);
        this.previousCachedToken = prefs.getString(KEY_CACHED_TOKEN, null);
    }

    private static SharedPreferences sessionPrefs(Context context) {
        return context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences buildPrefs(Context context) {
        return context.getSharedPreferences(BUILD_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The server's comma-separated options; null when the reply had none.
     */
    public String getOptions() {
        return options;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setCredentials(String testerId, String secret) {
        this.testerId = testerId;
        this.secret = secret;
    }

    /**
     * The previous session's token, when it was saved under the same cached token.
     */
    public String resolveSessionToken(String cachedToken) {
        if (previousSessionId != null && Objects.equals(previousCachedToken, cachedToken)) {
            return previousSessionId;
        }
        return null;
    }

    public void save(String sessionId, String cachedToken) {
        SharedPreferences.Editor editor = sessionPrefs(context).edit();
        editor.putString(KEY_OPTIONS, options);
        editor.putString(KEY_SERVER_URL, serverUrl);
        editor.putString(KEY_SESSION_ID, sessionId);
        editor.putString(KEY_CACHED_TOKEN, cachedToken);
        if (testerId != null) {
            editor.putString(KEY_TESTER_ID, testerId);
            editor.putString(KEY_SECRET, secret);
        }
        editor.apply();
    }

    /**
     * The options of the last saved session, or null.
     */
    public static String loadOptions(Context context) {
        return sessionPrefs(context).getString(KEY_OPTIONS, null);
    }

    /**
     * The server URL of the last saved session, or "".
     */
    public static String loadServerUrl(Context context) {
        return sessionPrefs(context).getString(KEY_SERVER_URL, "");
    }

    /**
     * The app version code stored when the build expired, or null.
     */
    public static Long loadExpiry(Context context) {
        SharedPreferences prefs = sessionPrefs(context);
        return prefs.contains(KEY_VERSION) ? prefs.getLong(KEY_VERSION, 0) : null;
    }

    public static void storeVersion(Context context, long versionCode) {
        sessionPrefs(context).edit().putLong(KEY_VERSION, versionCode).apply();
    }

    public static void clear(Context context) {
        sessionPrefs(context).edit().clear().apply();
    }

    /**
     * The server URL given with a new build, or the fallback.
     */
    public static String resolveEndpoint(Context context, String fallback) {
        return buildPrefs(context).getString(KEY_SERVER_URL, fallback);
    }

    /**
     * Keeps the app token and server URL of a new build for later starts.
     */
    public static void storeNewBuild(Context context, String appToken, String url) {
        SharedPreferences.Editor editor = buildPrefs(context).edit();
        editor.putString(KEY_APP_TOKEN, appToken);
        if (url != null) {
            editor.putString(KEY_SERVER_URL, url);
        }
        editor.apply();
    }
}
