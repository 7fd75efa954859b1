/*
 * Runs a caller-supplied capture action and times how long until its bitmap comes back. capture
 * stamps a start time and runs the action, and onBitmapReady later reports the bitmap with the
 * elapsed milliseconds to the listener. If the action throws, the same views and request go to the
 * fallback capturer.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.lanviza.SdkInfo;
import com.lanviza.events.CaptureRequest;

import java.util.function.Consumer;

/**
 * Gets screenshots from a caller-supplied action, which hands the result back through
 * onBitmapReady. If the action throws, it falls back to another ViewCapturer.
 */
public class ExternalScreenshotCapture implements ViewCapturer {


    private final Runnable captureAction;
    private final ViewCapturer fallbackCapture;
    private final CaptureCallback listener;
    /**
     * Shared between capture and onBitmapReady, so a second capture before the first bitmap
     * arrives overwrites it.
     */
    private long startTime = 0;

    public ExternalScreenshotCapture(Runnable captureAction, ViewCapturer fallbackCapture, CaptureCallback listener) {
        this.captureAction = captureAction;
        this.fallbackCapture = fallbackCapture;
        this.listener = listener;
    }

    @Override
    public void capture(View[] rootViews, CaptureRequest request) {
        try {
            startTime = System.currentTimeMillis();
            captureAction.run();
        } catch (Throwable t) {

            // Catching Throwable sends errors as well as exceptions to the fallback.
            Log.e(SdkInfo.sdkName, "Error during taking screenshots by external provider.", t);
            fallbackCapture.capture(rootViews, request);
        }
    }

    @Override
    public void setExternalCapture(Consumer<Consumer<Rect[]>> externalCapture) {
        // Only the fallback receives this, because this class captures through its own action.
        fallbackCapture.setExternalCapture(externalCapture);
    }

    public void onBitmapReady(Bitmap bitmap) {
        // For example, a capture at 1000 and a bitmap at 1250 report 250.
        this.listener.onBitmap(bitmap, System.currentTimeMillis() - startTime);
    }

}
