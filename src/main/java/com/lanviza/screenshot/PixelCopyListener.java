/*
 * Handles the result of one PixelCopy request, one per root view, and joins the results into one
 * screenshot on the capturer's shared canvas. When there are hidden views, an external capture and
 * pre-copy rects, the result first goes out through PixelCopyConsumer for a second external rect
 * set; otherwise it goes straight to onCopyResult. That method, locked on the capturer, collects
 * mask rects, draws this view's bitmap at its offset and bumps completedCopies. Only the call that
 * brings the counter to views.size() ends the capture, by painting masks and completing or by
 * reporting failure.
 */
package com.lanviza.screenshot;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.PixelCopy;
import android.view.Window;

import com.lanviza.SdkInfo;
import com.lanviza.events.Event.Level;
import com.lanviza.screenshot.PixelCopyScreenshotCapturer.CaptureTarget;
import com.lanviza.util.views.DisplayUtils;

import java.util.Arrays;
import java.util.Iterator;

@SuppressLint("NewApi")
class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    final ViewRecordList viewRecords;
    /**
     * Rects from before the copy; null skips the second external capture, and onCopyResult
     * compares them with the later set to judge the frame.
     */
    final Rect[] rects;
    final long timestamp;
    final Window window;
    final PixelCopyScreenshotCapturer owner;
    /**
     * Position of this view's bitmap on the shared canvas, also passed to updateRect for the
     * hidden-view rects.
     */
    final int offsetX;
    final int offsetY;
    final Bitmap bitmap;
    /**
     * Only changes the log text: anything but WINDOW adds "with surface(s)".
     */
    final CaptureTarget target;

    PixelCopyListener(PixelCopyScreenshotCapturer owner,
                      ViewRecordList viewRecords,
                      Rect[] rects,
                      long timestamp,
                      Window window,
                      int offsetX,
                      int offsetY,
                      Bitmap bitmap,
                      CaptureTarget target) {
        this.owner = owner;
        this.viewRecords = viewRecords;
        this.rects = rects;
        this.timestamp = timestamp;
        this.window = window;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.bitmap = bitmap;
        this.target = target;
    }

    /**
     * Locked on the capturer so mask rects, the canvas and the copy counter are updated one copy
     * at a time.
     */
    final void onCopyResult(int copyResult, Rect[] rects, Rect[] externalRects) {
        synchronized (owner) {
            // Taken once on entry, so every logged time is the span from the capture timestamp to
            // this result.
            final long endTime = System.currentTimeMillis();
            try {
                // do the external rectangles still match?
                boolean validFrame = DisplayUtils.sameRects(rects, externalRects);

                // allowed to take the screenshot?
                if (owner.copyAllowed.compareAndSet(true, viewRecords.allCaptured()) && owner.copyAllowed.get()) {
                    // Reached only while copyAllowed was true and every view record reports
                    // captured; once it turns false, later listeners skip masking and the last one
                    // fails. External rects are added only when they exist and match the pre-copy
                    // set.
                    if (validFrame && externalRects != null) {
                        owner.maskRects.addAll(Arrays.asList(externalRects));
                    }

                    // add the rectangles of the hidden views
                    for (ViewRecord viewRecord : viewRecords) {
                        // With visible-only masking, records of views that are not visible are
                        // left unmasked.
                        if (owner.options.maskVisibleOnly() && !viewRecord.isVisible()) {
                            continue;
                        }
                        // updateRect runs before rect is read, so the added rect reflects this
                        // window and offset.
                        viewRecord.updateRect(this.window, this.offsetX, this.offsetY);
                        owner.maskRects.add(viewRecord.rect);
                    }
                }

                // Each view's bitmap is drawn at its screen offset, so later views paint over
                // earlier ones.
                owner.canvas.drawBitmap(bitmap, offsetX, offsetY, null);

                // An earlier copy's error result makes the last copy report a failure.
                if (copyResult != PixelCopy.SUCCESS) {
                    owner.copyAllowed.set(false);
                }
                // The counter is shared with the timeout and copy-failure paths; with three root
                // views it goes 1, 2, 3 and only the call reaching 3 reports, in whatever order
                // the copies finish.
                if (owner.completedCopies.incrementAndGet() >= owner.views.size()) {

                    if (copyResult != PixelCopy.SUCCESS) {
                        Log.d(SdkInfo.sdkName, "PixelCopy Result Error " + (endTime - timestamp));
                        owner.callback.log(Level.I, "PixelCopy result error " + copyResult + ", time: " + (endTime - timestamp));
                        owner.callback.onFailure();
                    } else if (validFrame && owner.copyAllowed.get()) {
                        String windowMsg = "window";
                        if (target != CaptureTarget.WINDOW) {
                            windowMsg = windowMsg + " with surface(s)";
                        }

                        String msg = "Took a screenshot with " + owner.views.size() + " " + windowMsg;
                        msg += ", " + viewRecords.size() + " hidden views, time: " + (endTime - timestamp);
                        owner.callback.log(Level.I, msg);

                        // Mask rects are painted after all bitmaps, so no later bitmap can cover
                        // them.
                        Iterator<Rect> iterator = owner.maskRects.iterator();
                        while (iterator.hasNext()) {
                            final Rect rect = iterator.next();
                            Paint black = new Paint();
                            black.setColor(Color.BLACK);
                            owner.canvas.drawRect(rect, black);
                        }

                        owner.callback.completeScreenshot();
                    } else {
                        owner.callback.log(Level.I, "Skipping invalid screenshot, time: " + (endTime - timestamp));
                        owner.callback.onFailure();
                    }
                }

            } catch (Throwable t) {
                // A throw still counts this view as done, so a capture whose last copy throws
                // still reports a failure.
                if (owner.completedCopies.incrementAndGet() >= owner.views.size()) {
                    Log.d(SdkInfo.sdkName, "Draw error during pixel copy " + (endTime - timestamp), t);
                    owner.callback.onFailure();
                }
            }
        }
    }

    /**
     * Called once this view's copy ends; copyResult travels inside PixelCopyConsumer when a second
     * external capture runs.
     */
    public void onPixelCopyFinished(final int copyResult) {

        // A second external capture runs only when the pre-copy rects exist, so validFrame can
        // compare both sets.
        if (viewRecords.isNotEmpty() && owner.externalCapture != null && rects != null) {
            if (owner.externalCapture != null) {
                owner.externalCapture.accept(new PixelCopyConsumer(this, copyResult));
            } else {
                if (owner.completedCopies.incrementAndGet() >= owner.views.size()) {
                    final long endTime = System.currentTimeMillis();
                    Log.d(SdkInfo.sdkName, "Draw error during external capture " + (endTime - timestamp));
                    owner.callback.onFailure();
                }
            }
        } else {
            // No second external capture: both rect sets go in as null, so no external rects are
            // added.
            onCopyResult(copyResult, null, null);
        }
    }

}
