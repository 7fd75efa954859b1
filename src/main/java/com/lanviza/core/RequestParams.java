/*
 * Collects the app's fixed fields once in create() and keeps them in a private map. getParams()
 * hands out copies of it, and buildRequest() builds a start request on top of it. The map itself
 * is never exposed, so one instance can serve many requests.
 */
package com.lanviza.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lanviza.AgentConfig;
import com.lanviza.agent.Agent;
import com.lanviza.library.http.HttpParams;
import com.lanviza.util.app.AppInfo;
import com.lanviza.utils.crypto.EventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's fields of the session start request; feedback and crash reports carry them too.
 */
public class RequestParams {

    /**
     * All values are strings; lists are stored as JSON text, as with the plugins below.
     */
    private final Map<String, String> params;

    private RequestParams(Map<String, String> params) {
        this.params = params;
    }

    public static RequestParams create(Context context, String token, Agent agent, PackageManager packageManager,
                                       List<String> plugins, String sdkVersion) {
        Map<String, String> params = new HashMap<>();
        String packageName = AppInfo.getPackageName(context);

        params.put("token", token);
        params.put("platform", agent.getPlatform());
        params.put("bundleVersion", String.valueOf(AppInfo.getVersionCode(context)));
        params.put("bundleShortVersion", AppInfo.getVersionName(context));
        // Without a package manager the display name is left out rather than sent empty.
        if (packageManager != null) {
            params.put("bundleDisplayName", AppInfo.getAppName(packageManager, packageName));
        }
        params.put("bundleIdentifier", packageName);
        params.put("sdkVersion", sdkVersion);
        // The plugin names go as one JSON array string, e.g. ["a","b"]. A null list leaves the key
        // out, while an empty list sends [].
        if (plugins != null) {
            params.put("plugins", new JSONArray(plugins).toString());
        }

        return new RequestParams(params);
    }

    /**
     * A copy, so callers may add their own fields.
     */
    public Map<String, String> getParams() {
        return new HashMap<>(params);
    }

    public HttpParams buildRequest(AgentConfig options, Session session, SessionData sessionData, boolean networkEnabled,
                                   long networkCacheMillis, EventListener encryption, boolean restartNoUpgrade,
                                   boolean forceShowDialog) {
        // Starts from the app fields, then adds the agent options, the user data and the session
        // flags in that order.
        HttpParams request = new HttpParams(params);

        for (Map.Entry<String, String> option : options.entrySet()) {
            request.put(option.getKey(), option.getValue());
        }

        // User id and e-mail may be null when none was set. The attributes go as one JSON object
        // string, e.g. {"plan":"pro"}.
        request.put("userId", sessionData.getUserId());
        request.put("email", sessionData.getEmail());
        request.put("sessionAttributes", new JSONObject(sessionData.getAttributes()).toString());
        // Booleans and numbers are sent as text, e.g. "true" or "30000".
        request.put("networkEnabled", String.valueOf(networkEnabled));
        request.put("networkCacheMillis", String.valueOf(networkCacheMillis));
        request.put("encrypted", String.valueOf(isEncrypted(encryption)));
        request.put("restartNoUpgrade", String.valueOf(restartNoUpgrade));
        request.put("forceShowDialog", String.valueOf(forceShowDialog));

        return request;
    }

    /**
     * Any exception while reading the policy counts as not encrypted, so a failing encryption
     * setup never stops the request from being built.
     */
    private static boolean isEncrypted(EventListener encryption) {
        try {
            return encryption != null && encryption.getPolicy() != null && encryption.getPolicy().isEnabled();
        } catch (Exception e) {
            return false;
        }
    }
}
