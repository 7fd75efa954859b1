package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;

/**
 * Gets screenshots from a caller-supplied action, which hands the result back through
 * onBitmapReady. If the action throws, it falls back to another ViewCapture.
 */
public class ExternalScreenshotCapture implements ViewCapture {


    private final Runnable captureAction;
    private final ViewCapture fallbackCapture;
    private final ScreenshotListener listener;
    private long startTime = 0;

    public ExternalScreenshotCapture(Runnable captureAction, ViewCapture fallbackCapture, ScreenshotListener listener) {
        this.captureAction = captureAction;
        this.fallbackCapture = fallbackCapture;
        this.listener = listener;
    }

    @Override
    public void capture(View[] rootViews) {
        try {
            // The start time is set before the action runs, so onBitmapReady can measure the
            // elapsed time.
            startTime = System.currentTimeMillis();
            captureAction.run();
        } catch (Throwable t) {

            Log.e(Constants.TAG, "Error during taking screenshots by external provider.", t);
            // Only exceptions thrown synchronously by the action trigger the fallback. An action
            // that never calls onBitmapReady produces no frame.
            fallbackCapture.capture(rootViews);
        }
    }

    public void onBitmapReady(Bitmap bitmap) {
        // This passes the elapsed time since capture started, for example 120 ms, and not an
        // absolute timestamp.
        this.listener.onFrame(bitmap, System.currentTimeMillis() - startTime);
    }

}
