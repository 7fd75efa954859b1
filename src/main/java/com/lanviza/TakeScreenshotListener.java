package com.lanviza;

import android.graphics.Bitmap;

/**
 * Receives the bitmap of takeScreenshot, or null when no activity was found.
 */
public interface TakeScreenshotListener {

    void onScreenshotTaken(Bitmap bitmap);
}
