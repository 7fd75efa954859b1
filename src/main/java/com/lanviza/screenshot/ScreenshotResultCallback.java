package com.lanviza.screenshot;

import com.lanviza.util.views.Screenshot;

/**
 * Receives the result of a one shot capture; null when nothing could be captured.
 */
public interface ScreenshotResultCallback {

    void onScreenshot(Screenshot screenshot);

}
