/*
 * Draw listener for one root view that holds what its copy needs and the tasks that run it. onDraw
 * and TimeoutTask both lock the trigger and test pendingDraw, so only the first of a draw or the
 * TIMEOUT_MS timeout proceeds. A draw posts CopyTask after DRAW_DELAY_MS and FallbackTask at once.
 * The window is held weakly so that a closed window can be collected before the copy runs.
 */
package com.lanviza.gestures;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import com.lanviza.screenshot.ViewRecordList;

import java.lang.ref.WeakReference;

class DrawTrigger extends PendingDrawListener {
    final PixelCopyCapture capture;
    final View view;
    final WeakReference<Window> windowRef;
    final Bitmap bitmap;
    final ViewRecordList hiddenViews;
    final long timeStarted;

    /**
     * Same object as this; TimeoutTask locks on it, so onDraw and the timeout exclude each other.
     */
    final PendingDrawListener listener = this;
    boolean pendingDraw = true;
    /**
     * Set when the tasks could not be posted at all; CopyTask then counts the view as failed.
     */
    boolean failed = false;

    /**
     * Each trigger owns one instance of each task, so the object posted here is the same one
     * onDraw and scheduleFallback post.
     */
    private Runnable timeoutTask = new TimeoutTask(this);
    private Runnable copyTask = new CopyTask(this);
    private Runnable fallbackTask = new FallbackTask(this);

    DrawTrigger(PixelCopyCapture capture, View view, WeakReference<Window> windowRef, Bitmap bitmap, ViewRecordList hiddenViews, long timeStarted) {
        this.capture = capture;
        this.view = view;
        this.windowRef = windowRef;
        this.bitmap = bitmap;
        this.hiddenViews = hiddenViews;
        this.timeStarted = timeStarted;
    }

    /**
     * Posts the tasks through a main thread handler when the view cannot post them,
     * and marks the trigger as failed if that does not work either.
     */
    private void scheduleFallback() {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(copyTask, PixelCopyCapture.DRAW_DELAY_MS);
            mainHandler.post(fallbackTask);
        } catch (Throwable e) {
            failed = true;
        }
    }

    /**
     * Schedules the timeout for a draw that never comes.
     */
    @Override
    public void schedule() {
        view.postDelayed(timeoutTask, PixelCopyCapture.TIMEOUT_MS);
    }

    /**
     * Draws after the first are ignored because pendingDraw is already false.
     */
    public void onDraw() {
        synchronized (listener) {
            if (pendingDraw) {
                pendingDraw = false;
                try {
                    view.postDelayed(copyTask, PixelCopyCapture.DRAW_DELAY_MS);
                    view.post(fallbackTask);
                } catch (NullPointerException e) {
                    scheduleFallback();
                }
            }
        }
    }
}
