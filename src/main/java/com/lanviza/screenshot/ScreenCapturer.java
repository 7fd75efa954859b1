/*
 * Composites several root views into the shared canvas using PixelCopy, which is only requested on
 * API 26 and up. captureAll walks the views, and captureView finds each view's window, records the
 * regions of hidden views and registers a one-shot draw listener. The first draw schedules a copy
 * 64 ms later, of the lone large SurfaceView or otherwise of the window. A 1 s timeout instead
 * counts the view as failed if no draw comes. The copy listener paints hidden regions black, draws
 * the bitmap at the canvas origin and reports through ScreenshotReporter once the last view is
 * counted.
 */
package com.lanviza.screenshot;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.lanviza.SdkInfo;
import com.lanviza.util.views.DisplayUtils;
import com.lanviza.util.views.ViewInfo;
import com.lanviza.util.window.ViewUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Captures each root view with PixelCopy into one canvas. finishedCount counts finished views,
 * success or failure, and the callback fires once the count reaches views.size().
 */
public class ScreenCapturer {

    /**
     * Milliseconds to wait after the first observed draw before the copy is requested.
     */
    private static final long DRAW_DELAY_MS = 64;
    /**
     * If no draw arrives within this many milliseconds of start(), the view is counted as finished
     * and failed.
     */
    private static final long TIMEOUT_MS = 1000L;
    /**
     * Fraction of the screen a sole SurfaceView must exceed to be copied directly: 0.85 qualifies,
     * while exactly 0.8 does not.
     */
    private static final float MIN_SCREEN_COVERAGE = 0.8f;

    /**
     * The number of roots is the target that finishedCount is compared against; with three roots,
     * the third increment triggers the report.
     */
    final List<View> views;
    private final Canvas canvas;
    private final List<ViewInfo> viewInfos;
    private final ViewHider hiddenViews;
    final ScreenshotReporter callback;

    /**
     * Each view's ending path increments this counter: early exit, timeout, request error or copy
     * result.
     */
    AtomicInteger finishedCount = new AtomicInteger(0);

    // Set by any view whose copy failed or was invalid; the last view then reports a failure.
    AtomicBoolean copyFailed = new AtomicBoolean(false);

    public ScreenCapturer(Canvas canvas, List<View> views, List<ViewInfo> viewInfos, ViewHider hiddenViews, ScreenshotReporter callback) {
        this.canvas = canvas;
        this.views = views;
        this.viewInfos = viewInfos;
        this.hiddenViews = hiddenViews;
        this.callback = callback;
    }

    /**
     * When a view fails before any copy (no window or decor view, or below API 26), it only
     * increments the count. It reports failure only when its increment is the one reaching
     * views.size().
     */
    private void captureView(final Canvas canvas, final ViewHider hiddenViews, final View view) {

        Window window = ViewUtils.findWindow(view, true);

        if (window == null || window.peekDecorView() == null) {
            if (finishedCount.incrementAndGet() >= views.size()) {
                Log.d(SdkInfo.sdkName, "Window is not ready for pixel copy");
                callback.onFailure();
            }
            return;
        }

        // collect the regions of the blacklisted views
        final RegionList regions = new RegionList();
        // findViewById searches only this root's subtree, so ids belonging to other windows are
        // skipped. Each found view becomes a ViewRecord whose rect is later painted black.
        for (Integer viewId : hiddenViews.getHiddenIds()) {

                final View viewToHide = view.findViewById(viewId);

                if (viewToHide != null) {
                    regions.add(new ViewRecord(viewToHide));

                    // invalidate the view
                    viewToHide.invalidate();

                }

        }

        final long startTime = System.currentTimeMillis();

        // Every view gets a bitmap the size of the whole canvas, which is later drawn at (0,0).
        final Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);

        // PixelCopy needs API 26 (O), so older devices count this view as failed immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final DrawCallback listener = createDrawListener(window, view, bitmap, regions, startTime);
            // invalidate requests a fresh draw so that onDraw fires; without any draw, only the
            // timeout would finish this view.
            view.invalidate();
            view.getViewTreeObserver().addOnDrawListener(listener);
            // The timeout is armed only after the listener is registered.
            listener.start();
        } else {
            // pixel copy not supported
            if (finishedCount.incrementAndGet() >= views.size()) {
                Log.d(SdkInfo.sdkName, "Api level error for pixel copy");
                callback.onFailure();
            }
        }

    }

    /**
     * Adds start() so the listener can arm its own timeout after being attached to the view tree.
     */
    @SuppressLint("NewApi")
    abstract static class DrawCallback implements ViewTreeObserver.OnDrawListener {
        public abstract void start();
    }

    /**
     * Only picks which success message is logged; parse throws IllegalArgumentException for any
     * name other than WINDOW or SURFACE.
     */
    enum CaptureTarget {
        WINDOW,
        SURFACE;

        public static CaptureTarget parse(String string) {
            return Enum.valueOf(CaptureTarget.class, string);
        }
    }

    @SuppressLint("NewApi")
    private DrawCallback createDrawListener(final Window window, final View view, final Bitmap bitmap, final RegionList regions, final long startTime) {

        // pending, guarded by this instance, lets exactly one of the first draw or the timeout
        // act; the one that comes second sees false and does nothing.
        class DrawWatcher extends DrawCallback {
            final DrawCallback lock = this;
            boolean pending = true;

            @Override
            public void start() {
                // add a timeout in which the draw callback should be executed.
                // if there has been no draw within this period, report
                // this window as failed.
                view.postDelayed(timeoutTask, TIMEOUT_MS);
            }

            /**
             * No draw ran, so cleanupTask was never posted; the timeout removes the listener
             * itself.
             */
            private Runnable timeoutTask = new Runnable() {

                public void run() {
                    synchronized (lock) {
                        // take action only if nothing has taken place
                        // due to the fact that there is possibly a race
                        // condition between this task and others
                        if (pending) {
                            pending = false;
                            view.getViewTreeObserver().removeOnDrawListener(lock);
                            if (finishedCount.incrementAndGet() >= views.size()) {
                                Log.d(SdkInfo.sdkName, "Pixel copy timeout");
                                callback.onFailure();
                            }
                        }
                    }
                }
            };

            /**
             * Runs on the view's handler after DRAW_DELAY_MS. The decor view is checked again
             * because it may be gone by then.
             */
            private Runnable drawTask = new Runnable() {
                @Override
                public void run() {
                    if (window.peekDecorView() != null) {
                        try {
                            List<SurfaceView> surfaceViews = DisplayUtils.findViewsOfType(view, SurfaceView.class);

                            // A single SurfaceView covering more than 80% of the screen is
                            // copied directly, since window copies may not include surface
                            // content.
                            if (surfaceViews.size() == 1 && DisplayUtils.getScreenCoverage(surfaceViews.get(0)) > MIN_SCREEN_COVERAGE) {
                                requestSurfaceCopy(surfaceViews.get(0), bitmap, regions, startTime);
                            } else {
                                requestWindowCopy(window, bitmap, regions, startTime);
                            }
                        } catch (final IllegalArgumentException e) {
                            if (finishedCount.incrementAndGet() >= views.size()) {
                                Log.d(SdkInfo.sdkName, "Illegal pixel copy request", e);
                                callback.onFailure();
                            }
                        }
                    } else {
                        if (finishedCount.incrementAndGet() >= views.size()) {
                            Log.d(SdkInfo.sdkName, "Window is not ready for pixel copy");
                            callback.onFailure();
                        }
                    }
                }
            };

            /**
             * Removal is posted instead of done inside onDraw, because ViewTreeObserver does not
             * allow an OnDrawListener to be removed while draws are being dispatched.
             */
            private Runnable cleanupTask = new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    view.getViewTreeObserver().removeOnDrawListener(lock);
                }
            };

            /**
             * Only the first draw acts. The timeout is not cancelled; when it fires it finds
             * pending false and returns.
             */
            @Override
            public void onDraw() {
                synchronized (lock) {
                    if (pending) {
                        pending = false;
                        view.postDelayed(drawTask, DRAW_DELAY_MS);
                        view.post(cleanupTask);
                    }
                }
            }
        }

        return new DrawWatcher();
    }

    @SuppressLint("NewApi")
    private synchronized void requestWindowCopy(Window window, Bitmap bitmap, RegionList regions, long startTime) {
        // Results arrive through a main-looper Handler, so the copy listener runs on the main
        // thread.
        PixelCopy.request(window, bitmap, createCopyListener(bitmap, regions, startTime, CaptureTarget.WINDOW), new Handler(Looper.getMainLooper()));
    }

    @SuppressLint("NewApi")
    private synchronized void requestSurfaceCopy(SurfaceView surfaceView, Bitmap bitmap, RegionList regions, long startTime) {
        PixelCopy.request(surfaceView, bitmap, createCopyListener(bitmap, regions, startTime, CaptureTarget.SURFACE), new Handler(Looper.getMainLooper()));
    }

    @SuppressLint("NewApi")
    private PixelCopy.OnPixelCopyFinishedListener createCopyListener(final Bitmap bitmap, final RegionList regions, final long startTime, final CaptureTarget target) {
        return new PixelCopy.OnPixelCopyFinishedListener() {

            // paint the regions of the hidden views black
            private void maskHiddenViews() {
                synchronized (bitmap) {
                    for (ViewRecord region : regions) {

                        // Each rectangle is clamped to the bitmap. For example, left -10 and width
                        // 50 on a 40-pixel-wide bitmap gives minX 0 and maxX min(40, 40) = 40, so
                        // columns 0 to 39 are painted.
                        int minX = Math.max(region.rect.left, DefaultValues.ZERO);
                        int maxX = Math.min(bitmap.getWidth(), region.rect.left + region.rect.width());

                        // Pixels are set one at a time, column by column, so the cost grows with
                        // the total hidden area.
                        while (minX < maxX) {

                            int minY = Math.max(region.rect.top, DefaultValues.ZERO);
                            int maxY = Math.min(bitmap.getHeight(), region.rect.top + region.rect.height());

                            while (minY < maxY) {
                                bitmap.setPixel(minX, minY, Color.BLACK);
                                minY++;
                            }
                            minX++;
                        }
                    }
                }
            }

            @Override
            public void onPixelCopyFinished(int copyResult) {

                final long endTime = System.currentTimeMillis();

                try {

                    // If any region no longer reports captured, masking and drawing are both
                    // skipped and the copy counts as failed.
                    boolean valid = regions.allCaptured();

                    if (valid) {
                        // mask the blacklisted views after
                        // the pixel copy has finished.
                        maskHiddenViews();
                    }

                    // Each successful copy is drawn; a failed or invalid one fails the whole capture.
                    if (copyResult == PixelCopy.SUCCESS && valid) {
                        // Drawn at the origin with no Paint, on top of whatever earlier views
                        // drew.
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    } else {
                        // Once set, this flag stays set for the rest of the capture, so one bad
                        // view turns the final report into a failure.
                        copyFailed.set(true);
                    }

                    // Only the callback that completes the last view reports.
                    if (finishedCount.incrementAndGet() >= views.size()) {
                        // The final outcome combines this view's copyResult with copyFailed from
                        // all views. A successful last copy after an earlier failed one still
                        // reports onFailure.
                        if (copyResult == PixelCopy.SUCCESS) {
                            if (!copyFailed.get()) {
                                switch (target) {
                                    case WINDOW:
                                        Log.v(SdkInfo.sdkName, "Took a screenshot with " + views.size() + " window, " + regions.size() + "hidden views: " + (endTime - startTime));
                                        break;
                                    case SURFACE:
                                        Log.v(SdkInfo.sdkName, "Took a screenshot with " + views.size() + " window with surface(s), " + regions.size() + "hidden views: " + (endTime - startTime));
                                        break;
                                }
                                callback.completeScreenshot();
                            } else {
                                Log.d(SdkInfo.sdkName, "Skipping invalid screenshot " + (endTime - startTime));
                                callback.onFailure();
                            }
                        } else {
                            Log.d(SdkInfo.sdkName, "PixelCopy Result Error " + (endTime - startTime));
                            callback.onFailure();
                        }
                    }
                } catch (Throwable t) {
                    if (finishedCount.incrementAndGet() >= views.size()) {
                        Log.d(SdkInfo.sdkName, "Draw error during pixel copy " + (endTime - startTime), t);
                        callback.onFailure();
                    }
                }
            }
        };
    }

    /**
     * View infos are gathered right away, while captures finish later on the main looper.
     */
    public void captureAll() {

        // The copy for each view completes later; its view infos are added right away, in the same
        // order as the views.
        for (View view : views) {
            captureView(canvas, hiddenViews, view);
            viewInfos.addAll(DisplayUtils.collectViewInfos(view));
        }
    }
}
