package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.util.ScreenshotMetadata;
import com.lanviza.util.ViewFrame;

import java.util.List;
import java.util.Set;

/**
 * Receives capture results; a null screenshot means nothing was captured.
 */
public interface ScreenshotListener {
    void onScreenshot(Bitmap screenshot, ScreenshotMetadata metadata, Set<String> eventSet, List<ViewFrame> frames);

    SurfaceHolder filterSurface(SurfaceHolder holder);

    void onEmpty(CaptureSource source, long capturedAt);

    void onFrame(Bitmap screenshot, long capturedAt);
}
