package com.lanviza;

import java.util.HashMap;
import java.util.Map;

/**
 * The start options set by the public calls before a session starts. They override the server's
 * options and are sent with the start request.
 */
public class AgentConfig extends HashMap<String, String> {

    public void addSettings(Map<String, String> settings) {
        if (settings != null) {
            putAll(settings);
        }
    }

    public String getString(String key, String defaultValue) {
        String value = get(key);
        return value != null ? value : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    public void enableCrashReporter() {
        put("enableCrashReporter", "true");
    }

    public void disableCrashReporter() {
        put("enableCrashReporter", "false");
    }

    /**
     * A metric is named as the server's option token that it overrides.
     */
    public void enableMetric(String metric) {
        put(metric, "true");
    }

    public void disableMetric(String metric) {
        put(metric, "false");
    }

    public void setVideoPolicy(String policy) {
        put("videoRecordingPolicy", policy);
    }

    public void disableVideoRecording() {
        put("enableVideoRecording", "false");
    }

    /**
     * The trigger list, for example "shake|button".
     */
    public void setFeedbackMethod(String method) {
        put("enableFeedbackForm", method);
    }

    public void disableFeedbackForm() {
        put("enableFeedbackForm", "false");
    }

    public void ignoreAutoUpdate() {
        put("ignoreAutoUpdate", "true");
    }

    public void setMaxSessionLength(float length) {
        put("maxSessionLength", String.valueOf(length));
    }
}
