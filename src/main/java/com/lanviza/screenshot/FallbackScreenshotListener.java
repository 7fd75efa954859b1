/*
 * Turns capture events into at most one delivery to the result callback. Whichever comes first
 * wins: onScreenshot, onFrame, onEmpty, or the timer from scheduleFallback. The `delivered` flag
 * turns every later path into a no-op for the callback. A non-null bitmap is passed through
 * Bitmap.createBitmap and wrapped in a Screenshot, while a null bitmap or an empty screen delivers
 * null. Every path then runs the task given to setPending and clears it. The timer locks the same
 * monitor as the synchronized listener methods, so delivery and the pending task run under one
 * lock.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.lanviza.util.views.Screenshot;
import com.lanviza.util.views.ViewHierarchy;
import com.lanviza.util.views.ViewInfo;

import java.util.List;
import java.util.Set;

public class FallbackScreenshotListener implements ScreenshotListener {

    private final ScreenshotResultCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingTask;
    private boolean delivered = false;
    /**
     * Milliseconds after scheduleFallback before null is delivered, unless an event has delivered
     * first.
     */
    private static final int CAPTURE_TIMEOUT_MS = 3000;

    public FallbackScreenshotListener(ScreenshotResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs the task at most once per setPending, then clears it; every caller already holds the
     * instance lock.
     */
    private void runPending() {
        if (pendingTask != null) {
            pendingTask.run();
            pendingTask = null;
        }
    }

    /**
     * Each call posts a separate timer on the main looper. When it fires, it delivers null only if
     * nothing was delivered yet, but it runs any pending task either way.
     */
    public void scheduleFallback() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (FallbackScreenshotListener.this) {
                    if (!delivered) {
                        if (callback != null) {
                            callback.onScreenshot(null);
                        }
                        delivered = true;
                    }
                    runPending();
                }
            }
        }, CAPTURE_TIMEOUT_MS);
    }

    @Override
    public synchronized void onScreenshot(Bitmap screenshot, ViewHierarchy viewHierarchy, Set<String> textOnScreen, List<ViewInfo> viewInfos) {
        if (!delivered) {
            if (callback != null) {
                if (screenshot != null) {
                    callback.onScreenshot(new Screenshot(Bitmap.createBitmap(screenshot), viewHierarchy));
                } else {
                    callback.onScreenshot(null);
                }
            }
            delivered = true;
        }
        runPending();
    }

    @Override
    public synchronized SurfaceHolder filterSurface(SurfaceHolder holder) {
        return null;
    }

    @Override
    public synchronized void onEmpty(ScreenInfo screenInfo, long captureTime) {
        if (!delivered) {
            if (callback != null) {
                callback.onScreenshot(null);
            }
            delivered = true;
        }
        runPending();
    }

    @Override
    public synchronized void onFrame(Bitmap screenshot, long captureTime) {
        if (!delivered) {
            if (callback != null) {
                if (screenshot != null) {
                    // A frame arrives without a view hierarchy, so the Screenshot is built with
                    // null for it.
                    callback.onScreenshot(new Screenshot(Bitmap.createBitmap(screenshot), null));
                } else {
                    callback.onScreenshot(null);
                }
            }
            delivered = true;
        }
        runPending();
    }

    /**
     * The task runs on the next event or timer, even one arriving after delivery; setting a task
     * again before then replaces the earlier one.
     */
    public void setPending(Runnable task) {
        this.pendingTask = task;
    }
}
