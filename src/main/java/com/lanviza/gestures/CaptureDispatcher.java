/*
 * Delivers the outcome of one screenshot capture to a ScreenshotResultCallback at most once. The
 * three capture callbacks and the timeout runnable all lock this instance and check the shared
 * done flag, so whichever runs first reports and the rest do nothing. scheduleTimeout arms a 3000
 * ms fallback on the main looper that reports a null screenshot if no result came. After the
 * report, a task set through setPendingTask runs once on the next of these paths.
 * newCaptureRequest numbers requests from the shared SequenceCounter.
 */
package com.lanviza.gestures;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.lanviza.events.CaptureRequest;
import com.lanviza.events.Event.Level;
import com.lanviza.screenshot.CaptureCallback;
import com.lanviza.screenshot.ScreenInfo;
import com.lanviza.screenshot.ScreenshotResultCallback;
import com.lanviza.screenshot.SequenceCounter;
import com.lanviza.screenshot.TimeoutListener;
import com.lanviza.session.log.Logger;
import com.lanviza.util.views.Screenshot;
import com.lanviza.util.views.ViewHierarchy;
import com.lanviza.util.views.ViewInfo;

import java.util.List;
import java.util.Set;

public class CaptureDispatcher implements CaptureCallback {

    private final ScreenshotResultCallback callback;
    private final Logger logger;
    private final SequenceCounter sequence;

    private static final int CAPTURE_TIMEOUT_MS = 3000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Follow-up run by whichever completion path or timeout reaches runPending first while it is
     * set.
     */
    private Runnable pendingTask;

    /**
     * Set by the first of the timeout or the three capture callbacks to take the lock; later ones
     * skip the callback so only one result is reported.
     */
    private boolean done = false;

    public CaptureDispatcher(SequenceCounter sequence, Logger logger, ScreenshotResultCallback callback) {
        this.callback = callback;
        this.logger = logger;
        this.sequence = sequence;
    }

    /**
     * Clears the task after running it, so a later completion call does not run it a second time
     * unless setPendingTask sets a new one.
     */
    private void runPending() {
        if (pendingTask != null) {
            pendingTask.run();
            pendingTask = null;
        }
    }

    @Override
    public CaptureRequest newCaptureRequest() {
        return new CaptureRequest(sequence.next());
    }

    @Override
    public void log(Level level, String msg) {
        this.logger.log(level, msg);
    }

    /**
     * The posted runnable is never removed on success: it still fires after 3000 ms, finds done
     * set, and then only runs a pending task if one is set.
     */
    public void scheduleTimeout(final TimeoutListener timeout) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (CaptureDispatcher.this) {
                    if (!done) {
                        if (timeout != null) {
                            timeout.onTimeout(CAPTURE_TIMEOUT_MS);
                        }
                        if (CaptureDispatcher.this.callback != null) {
                            CaptureDispatcher.this.callback.onScreenshot(null);
                        }
                        CaptureDispatcher.this.done = true;
                    }
                    runPending();
                }
            }
        }, CAPTURE_TIMEOUT_MS);
    }

    @Override
    public synchronized void onCaptured(Bitmap bitmap, ViewHierarchy viewHierarchy, Set<String> textOnScreen, List<ViewInfo> viewInfos, long captureTime) {
        if (!done) {
            if (callback != null) {
                if (bitmap != null) {
                    callback.onScreenshot(new Screenshot(Bitmap.createBitmap(bitmap), viewHierarchy));
                } else {
                    callback.onScreenshot(null);
                }
            }
            done = true;
        }
        runPending();
    }

    @Override
    public synchronized void onScreenInfo(ScreenInfo screenInfo, long captureTime) {
        if (!done) {
            if (callback != null) {
                callback.onScreenshot(null);
            }
            done = true;
        }
        runPending();
    }

    @Override
    public synchronized void onBitmap(Bitmap bitmap, long captureTime) {
        if (!done) {
            if (callback != null) {
                if (bitmap != null) {
                    callback.onScreenshot(new Screenshot(Bitmap.createBitmap(bitmap), null));
                } else {
                    callback.onScreenshot(null);
                }
            }
            done = true;
        }
        runPending();
    }

    public void setPendingTask(Runnable task) {
        this.pendingTask = task;
    }
}
