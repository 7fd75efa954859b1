/*
 * Waits for one root view's next draw, then schedules its pixel copy. start posts a timeout on the
 * view. onDraw, holding the lock on this instance, clears awaitingDraw so that only the first draw
 * or the timeout proceeds. It then posts CopyRunnable after FRAME_DELAY_MS and posts the listener
 * removal. The fields hold the inputs CopyRunnable reads when it calls back into the capturer.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import com.lanviza.screenshot.PixelCopyScreenshotCapturer.DrawListener;

import java.lang.ref.WeakReference;

class ViewDrawWatcher extends DrawListener {

    final View view;

    final WeakReference<Window> windowRef;

    final Bitmap bitmap;

    final ViewRecordList viewRecords;

    final long timestamp;

    final PixelCopyScreenshotCapturer owner;

    /**
     * Alias of this instance, used both as the lock shared with TimeoutRunnable and as the
     * listener to remove.
     */
    final DrawListener listener = this;

    ViewDrawWatcher(
            PixelCopyScreenshotCapturer owner,
            View view,
            WeakReference<Window> windowRef,
            Bitmap bitmap,
            ViewRecordList viewRecords,
            long timestamp) {

        this.owner = owner;
        this.view = view;
        this.windowRef = windowRef;
        this.bitmap = bitmap;
        this.viewRecords = viewRecords;
        this.timestamp = timestamp;
    }

    boolean awaitingDraw = true;

    /**
     * Set when the fallback posting throws; CopyRunnable then treats this root as a failed copy.
     */
    boolean failed = false;

    private Runnable timeoutRunnable = new TimeoutRunnable(this);

    private Runnable copyRunnable = new CopyRunnable(this);

    private Runnable removeListenerRunnable = new RemoveListenerRunnable(this);

    @SuppressWarnings("deprecation")
    private void postFallbackCopy() {
        // fall back to posting on the main looper
        try {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(copyRunnable, PixelCopyScreenshotCapturer.FRAME_DELAY_MS);
            handler.post(removeListenerRunnable);
        } catch (Throwable e) {
            failed = true;
        }
    }

    @Override
    public void start() {
        // in case we dont receive the onDraw call
        view.postDelayed(timeoutRunnable, PixelCopyScreenshotCapturer.TIMEOUT_MS);
    }

    @Override
    public void onDraw() {
        synchronized (listener) {
            if (!awaitingDraw) {
                return;
            }

            awaitingDraw = false;
            try {
                view.postDelayed(copyRunnable, PixelCopyScreenshotCapturer.FRAME_DELAY_MS);
                view.post(removeListenerRunnable);
            } catch (NullPointerException dropped) {
                // the view could not post the runnables
                postFallbackCopy();
            }
        }
    }

}
