package com.lanviza.config;

import android.text.format.DateUtils;

import com.lanviza.AgentConfig;

import java.util.Map;
import java.util.Set;

/**
 * The session's settings: a feature is on when the server's options name it, unless a start
 * option of the same name says otherwise.
 */
public class SessionConfiguration {

    private final Set<String> flags;
    private final Map<String, String> values;
    private final AgentConfig overrides;

    SessionConfiguration(Set<String> flags, Map<String, String> values, AgentConfig overrides) {
        this.flags = flags;
        this.values = values;
        this.overrides = overrides;
    }

    private boolean isOn(String token) {
        if (overrides != null && overrides.containsKey(token)) {
            return overrides.getBoolean(token, false);
        }
        return flags.contains(token);
    }

    private String getValue(String key) {
        if (overrides != null && overrides.containsKey(key)) {
            return overrides.get(key);
        }
        return values.get(key);
    }

    private long getLong(String key, long defaultValue) {
        try {
            String value = getValue(key);
            return value != null ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private int getInt(String key, int defaultValue) {
        return (int) getLong(key, defaultValue);
    }

    private float getFloat(String key, float defaultValue) {
        try {
            String value = getValue(key);
            return value != null ? Float.parseFloat(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // Session hooks

    public boolean isScreenshotEnabled() {
        return isOn("screenshot");
    }

    public boolean isLogReaderEnabled() {
        return isOn("logReader");
    }

    public boolean isViewMonitorEnabled() {
        return isOn("viewMonitor");
    }

    public boolean isLogCollectorEnabled() {
        return isOn("logCollector");
    }

    public boolean isBatteryEnabled() {
        return isOn("battery");
    }

    public boolean isTouchRecordingEnabled() {
        return isOn("touches");
    }

    public boolean isLocationEnabled() {
        return isOn("location");
    }

    public boolean isPhoneStateEnabled() {
        return isOn("phoneState");
    }

    public boolean isWifiEnabled() {
        return isOn("wifi");
    }

    public boolean isNetworkEnabled() {
        return isOn("network");
    }

    public boolean isNetworkBodiesEnabled() {
        return isOn("networkBodies");
    }

    public boolean isFeedbackFormEnabled() {
        return isOn("feedbackForm");
    }

    public boolean isSessionTimerDisabled() {
        return isOn("disableSessionTimer");
    }

    /**
     * Video recording: the server's "videoRecording" option, switched off by the
     * "enableVideoRecording" start option.
     */
    public boolean isRecordingEnabled() {
        if (overrides != null && overrides.containsKey("enableVideoRecording")) {
            return overrides.getBoolean("enableVideoRecording", false);
        }
        return isOn("videoRecording");
    }

    public String getLogBuffer() {
        String buffer = getValue("logBuffer");
        return buffer != null ? buffer : "main";
    }

    /**
     * Milliseconds without activity before the session stops; -1 = never.
     */
    public long getInactivityTimeout() {
        return getLong("inactivityTimeout", -1);
    }

    // Screenshots

    public long getScreenshotInterval() {
        return getLong("screenshotInterval", DateUtils.SECOND_IN_MILLIS);
    }

    public boolean isWifiOnly() {
        return isOn("wifiOnly");
    }

    public int getScreenshotQuality() {
        return getInt("screenshotQuality", 80);
    }

    public float getScreenshotScale() {
        return getFloat("screenshotScale", 1.0f);
    }

    // Capturer switches (read by ScreenshotController)

    public boolean isCaptureEnabled() {
        return isOn("capture");
    }

    public boolean isMaskingEnabled() {
        return isOn("masking");
    }

    public boolean isLegacyRectsEnabled() {
        return isOn("legacyRects");
    }

    public boolean isPixelCopyEnabled() {
        return isOn("pixelCopy");
    }

    public boolean isSkipHiddenEnabled() {
        return isOn("skipHidden");
    }

    public boolean isWebViewAwareEnabled() {
        return isOn("webViewAware");
    }

    public boolean isSurfaceAwareEnabled() {
        return isOn("surfaceAware");
    }

    public boolean isDebugOverlayEnabled() {
        return isOn("debugOverlay");
    }

    public boolean isLoggingEnabled() {
        return isOn("captureLogging");
    }

    public float getCaptureScale() {
        return getFloat("captureScale", 1.0f);
    }

    // Touches and views

    public boolean isGestureTrackingEnabled() {
        return isOn("gestures");
    }

    public boolean isViewTrackingEnabled() {
        return isOn("viewTracking");
    }

    public boolean isViewDetailsEnabled() {
        return isOn("viewDetails");
    }

    public float getScreenScale() {
        return getFloat("screenScale", 1.0f);
    }

    // Shake feedback

    public boolean shouldResetFeedbackPreferences() {
        return isOn("resetFeedback");
    }

    public float getShakeThreshold() {
        return getFloat("shakeThreshold", 2.7f);
    }

    public int getMaxShakes() {
        return getInt("maxShakes", 2);
    }

    public int getMaxFeedbackRejections() {
        return getInt("maxFeedbackRejections", 3);
    }
}
