/*
 * Handles the PixelCopy result for one root view on the shared PixelCopyCapture. It merges mask
 * rectangles, draws the copied bitmap onto the shared canvas at the view's offset, and counts the
 * view as finished. When the count reaches the number of views, it reports failure or paints black
 * masks and completes the screenshot. If hidden views, a rects provider and the rects taken before
 * the copy are all present, the result goes through RectsCallback, so that a second set of rects
 * can be compared with the first. drawResult holds the capture's lock, so copies of several views
 * update maskRects, the canvas and the count one at a time.
 */
package com.lanviza.gestures;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.PixelCopy;
import android.view.Window;

import com.lanviza.SdkInfo;
import com.lanviza.events.Event.Level;
import com.lanviza.screenshot.ViewRecord;
import com.lanviza.screenshot.ViewRecordList;
import com.lanviza.util.views.DisplayUtils;

import java.util.Arrays;

class CopyFinishedListener implements PixelCopy.OnPixelCopyFinishedListener {
    final PixelCopyCapture capture;
    final Window window;
    final int x;
    final int y;
    final Bitmap bitmap;
    final ViewRecordList hiddenViews;
    final Rect[] rects;
    final long timeStarted;
    final CopySource source;

    CopyFinishedListener(PixelCopyCapture capture, ViewRecordList hiddenViews, Rect[] rects, long timeStarted, Window window, int x, int y, Bitmap bitmap, CopySource source) {
        this.capture = capture;
        this.hiddenViews = hiddenViews;
        this.rects = rects;
        this.timeStarted = timeStarted;
        this.window = window;
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
        this.source = source;
    }

    /**
     * rects are the set taken before the copy and rectsNew the set taken after; both are null when
     * no provider round trip happened.
     */
    final void drawResult(int copyResult, Rect[] rects, Rect[] rectsNew) {
        synchronized (capture) {
            long endTime = System.currentTimeMillis();
            try {
                boolean rectsUnchanged = DisplayUtils.sameRects(rects, rectsNew);
                // The flag only moves from true to allCaptured: with ready true and a hidden view
                // not yet captured it becomes false, no masks are added, and the final report is a
                // failure. Once false it stays false for every later view.
                if (capture.ready.compareAndSet(true, hiddenViews.allCaptured()) && capture.ready.get()) {
                    // External rects are added only when sameRects judges the before and after
                    // sets equal.
                    if (rectsUnchanged && rectsNew != null) {
                        capture.maskRects.addAll(Arrays.asList(rectsNew));
                    }
                    for (ViewRecord hiddenView : hiddenViews) {
                        // With maskVisibleOnly set, invisible hidden views get no mask.
                        if (capture.settings.maskVisibleOnly() && !hiddenView.isVisible()) {
                            continue;
                        }
                        // Gets this copy's window and offset, which are null and 0,0 for surface
                        // copies.
                        hiddenView.updateRect(window, x, y);
                        capture.maskRects.add(hiddenView.rect);
                    }
                }
                // The bitmap is drawn even for a failed copy, but the final callback then reports
                // failure, also when this is not the last copy.
                if (copyResult != PixelCopy.SUCCESS) {
                    capture.ready.set(false);
                }
                capture.canvas.drawBitmap(bitmap, x, y, null);
                // Only the view that brings the count to views.size() reports, so its own result
                // decides between the failure and success branches.
                if (capture.finishedCount.incrementAndGet() >= capture.views.size()) {
                    if (copyResult != PixelCopy.SUCCESS) {
                        Log.d(SdkInfo.sdkName, "PixelCopy Result Error " + (endTime - timeStarted));
                        capture.callback.log(Level.I, "PixelCopy result error " + copyResult + ", time: " + (endTime - timeStarted));
                        capture.callback.onFailure();
                    } else if (!rectsUnchanged || !capture.ready.get()) {
                        // Reached when this last copy succeeded but the rects moved between the
                        // two lookups or an earlier view or check cleared ready.
                        capture.callback.log(Level.I, "Skipping invalid screenshot, time: " + (endTime - timeStarted));
                        capture.callback.onFailure();
                    } else {
                        String sourceName = source == CopySource.WINDOW ? "window" : "window with surface(s)";
                        capture.callback.log(Level.I, "Took a screenshot with " + capture.views.size() + " " + sourceName + ", " + hiddenViews.size() + " hidden views, time: " + (endTime - timeStarted));
                        //maskRects是别的view的隐藏的内容的集合，这里通过这种方式将内容在截屏中隐藏起来
                        for (Rect rect : capture.maskRects) {
                            Paint paint = new Paint();
                            paint.setColor(Color.BLACK);
                            capture.canvas.drawRect(rect, paint);
                        }
                        capture.callback.completeScreenshot();
                    }
                }
            } catch (Throwable t) {
                // A throw still counts this view, so the total can reach views.size() and the
                // callback still fires.
                if (capture.finishedCount.incrementAndGet() >= capture.views.size()) {
                    Log.d(SdkInfo.sdkName, "Draw error during pixel copy " + (endTime - timeStarted), t);
                    capture.callback.onFailure();
                }
            }
        }
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        // The rects provider round trip is used only when hidden views exist and before-copy rects
        // were captured; otherwise the result is drawn directly.
        if (hiddenViews.isNotEmpty() && capture.rectsProvider != null && this.rects != null) {
            if (capture.rectsProvider != null) {
                capture.rectsProvider.accept(new RectsCallback(this, copyResult));
            } else if (capture.finishedCount.incrementAndGet() >= capture.views.size()) {
                long endTime = System.currentTimeMillis();
                Log.d(SdkInfo.sdkName, "Draw error during external capture " + (endTime - timeStarted));
                capture.callback.onFailure();
            }
        } else {
            // No before or after rects here, so no external rects are merged.
            drawResult(copyResult, null, null);
        }
    }
}
