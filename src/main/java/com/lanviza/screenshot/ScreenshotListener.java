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
    void onScreenshot(Bitmap screenshot, ViewHierarchy metadata, Set<String> eventSet, List<ViewInfo> frames);

    SurfaceHolder filterSurface(SurfaceHolder holder);

    void onEmpty(ScreenInfo source, long capturedAt);

    void onFrame(Bitmap screenshot, long capturedAt);
}
