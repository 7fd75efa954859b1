package com.lanviza.agent;

import com.lanviza.config.SessionConfiguration;
import com.lanviza.core.AppComponents;
import com.lanviza.core.ServerSession;
import com.lanviza.core.Session;
import com.lanviza.network.ApiClient;
import com.lanviza.network.ApiClientFactory;
import com.lanviza.queue.EventQueue;
import com.lanviza.screenshot.HiddenViewRegistry;
import com.lanviza.utils.crypto.EventListener;

import org.json.JSONObject;

import java.util.Map;

/**
 * The SDK's state as the modules, the screenshot task and the feedback form see it.
 */
public abstract class Agent {

    public abstract boolean isCrashHandlerEnabled();

    public abstract ServerSession getServerSession();

    public abstract Session getSession();

    public abstract String getFilesDir();

    public abstract JSONObject getDeviceData();

    public abstract boolean hasActiveSession();

    public abstract long getSessionStartTime();

    public abstract String getSessionUrl();

    public abstract String getUserId();

    public abstract String getScreenName();

    public abstract String getServerUrl();

    public abstract String getAppToken();

    public abstract String getPlatform();

    public abstract String getAppVersionCode();

    public abstract String getAppVersionName();

    public abstract String getAppName();

    public abstract String getPackageName();

    public abstract String getCachedServerUrl();

    public abstract SessionConfiguration getConfiguration();

    public abstract ApiClientFactory getApiClientFactory();

    public abstract EventQueue getEventQueue();

    public abstract ApiClient getApiClient();

    public abstract HiddenViewRegistry getHiddenViewRegistry();

    public abstract Map<String, String> getSessionAttributes();

    public abstract EventListener getEncryption();

    public abstract AppComponents getAppComponents();

    /**
     * The screen orientation sent with each screenshot: "PORTRAIT" or "LANDSCAPE", null if unknown.
     */
    public abstract String getScreenOrientation();
}
