/*
 * Declares the callbacks a capture reports to; the fallback listener handles onScreenshot, onEmpty
 * and onFrame alike, delivering only whichever arrives first.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.util.views.ViewHierarchy;
import com.lanviza.util.views.ViewInfo;

import java.util.List;
import java.util.Set;

/**
 * Receives capture results; a null screenshot means nothing was captured.
 */
public interface ScreenshotListener {
    void onScreenshot(Bitmap screenshot, ViewHierarchy viewHierarchy, Set<String> textOnScreen, List<ViewInfo> viewInfos);

    SurfaceHolder filterSurface(SurfaceHolder holder);

    void onEmpty(ScreenInfo screenInfo, long captureTime);

    /**
     * Gives only a bitmap and time, so the fallback listener wraps it with a null view hierarchy.
     */
    void onFrame(Bitmap screenshot, long captureTime);
}
