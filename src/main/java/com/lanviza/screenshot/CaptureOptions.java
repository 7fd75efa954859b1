/*
 * Plain holder of capture flags and a scale: each setter stores its value as given, and the
 * getters expose some of those values alongside a few fixed ones.
 */
package com.lanviza.screenshot;

/**
 * Options of one capturer, set from the configuration.
 */
public class CaptureOptions {

    /**
     * As a share of the screen, 0.8 is 80%: on a 1080x2400 screen a surface must cover at least
     * 2,073,600 square pixels.
     */
    private static final float SURFACE_AREA_THRESHOLD = 0.8f;

    private boolean captureEnabled;
    private boolean maskingEnabled;
    private boolean legacyRects;
    private boolean pixelCopyEnabled;
    private boolean skipHidden;
    private boolean webViewAware;
    private boolean surfaceAware;
    private boolean debugOverlay;
    private boolean loggingEnabled;
    /**
     * Defaults to 1.0 until setScale is called; the value is stored without any range check.
     */
    private float scale = 1.0f;
    /**
     * These four are final with fixed initial values, so their getters always return true, true,
     * true and false whatever the configuration holds.
     */
    private final boolean hierarchyEnabled = true;
    private final boolean collectTextEnabled = true;
    private final boolean relayoutEnabled = true;
    private final boolean hideAllEditTexts = false;

    public void enableCapture(boolean on) {
        captureEnabled = on;
    }

    public void enableMasking(boolean on) {
        maskingEnabled = on;
    }

    public void enableLegacyRects(boolean on) {
        legacyRects = on;
    }

    public void enablePixelCopy(boolean on) {
        pixelCopyEnabled = on;
    }

    public void enableSkipHidden(boolean on) {
        skipHidden = on;
    }

    public void enableWebViewAware(boolean on) {
        webViewAware = on;
    }

    public void enableSurfaceAware(boolean on) {
        surfaceAware = on;
    }

    public void enableDebugOverlay(boolean on) {
        debugOverlay = on;
    }

    public void enableLogging(boolean on) {
        loggingEnabled = on;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean isPixelCopyEnabled() {
        return pixelCopyEnabled;
    }

    /**
     * Only views that are shown get a mask rect.
     */
    public boolean maskVisibleOnly() {
        // Backed by the flag from enableSkipHidden, which stays false until that setter is called.
        return skipHidden;
    }

    public boolean isHierarchyEnabled() {
        return hierarchyEnabled;
    }

    public boolean isCollectTextEnabled() {
        return collectTextEnabled;
    }

    public boolean isRelayoutEnabled() {
        return relayoutEnabled;
    }

    public boolean hideAllEditTexts() {
        return hideAllEditTexts;
    }

    /**
     * Share of the screen a lone SurfaceView must cover to be copied directly.
     */
    public float getSurfaceAreaThreshold() {
        return SURFACE_AREA_THRESHOLD;
    }

}
