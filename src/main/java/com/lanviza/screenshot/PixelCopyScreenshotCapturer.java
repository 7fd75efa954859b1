/*
 * Captures each root view with Android's PixelCopy, one bitmap per root. captureAll walks the
 * roots. For each root, captureWindow marks registered hidden views, invalidates the root and
 * attaches a ViewDrawWatcher that waits for the next draw. After that draw, a delayed CopyRunnable
 * calls copyFromWindow or copyFromSurfaceView. Those issue a PixelCopy request, first waiting for
 * an external capture to supply rectangles when one is set. The result goes to a PixelCopyListener
 * on the handler thread or the main looper. completedCopies is shared by all these paths: each
 * failing exit increments it, and the reporter's onFailure fires when an increment reaches the
 * number of roots.
 */
package com.lanviza.screenshot;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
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

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

@SuppressWarnings({"CatchMayIgnoreException", "FieldCanBeLocal", "ArraysAsListWithZeroOrOneArgument", "SynchronizeOnNonFinalField"})
public class PixelCopyScreenshotCapturer {

    static final String FLUTTER_VIEW_PREFIX = "io.flutter.view.";

    final Canvas canvas;

    // Root views to capture; its size is the count completedCopies must reach before a failure is
    // reported.
    final List<View> views;

    private final boolean forceLayout;

    private final HiddenViewRegistry hiddenViews;

    private final List<ViewInfo> viewInfos;

    // One list shared by every root. captureWindow appends a record for each hidden view found
    // under each root, and every watcher and copy gets this same list.
    private final ViewRecordList viewRecords = new ViewRecordList();

    final CaptureOptions options;

    final ScreenshotReporter callback;

    private final HandlerThread handlerThread;

    // When set and hidden views were recorded, each copy waits for this to hand back rectangles
    // before PixelCopy runs; when null, the copy runs at once.
    final Consumer<Consumer<Rect[]>> externalCapture;

    AtomicInteger completedCopies = new AtomicInteger(0);

    AtomicBoolean copyAllowed = new AtomicBoolean(true);

    List<Rect> maskRects = new LinkedList<>();

    // How long, in milliseconds, a watcher waits for a draw before TimeoutRunnable gives up on
    // that root.
    static final long TIMEOUT_MS = 1000;

    // Delay, in milliseconds, from the observed draw to the copy; both the normal and the fallback
    // posting use it.
    static final long FRAME_DELAY_MS = 64;

    // Adds start so a watcher can arm its timeout after it is registered as a draw listener.
    @SuppressLint("NewApi")
    abstract static class DrawListener implements ViewTreeObserver.OnDrawListener {
        public abstract void start();
    }

    // Tells the listener whether the bitmap came from a whole window or a single surface; surface
    // copies pass no window and zero offsets.
    enum CaptureTarget {
        WINDOW, SURFACE;

        public static CaptureTarget fromName(String value) {
            // Enum.valueOf throws IllegalArgumentException for any name other than WINDOW or
            // SURFACE, with case matched exactly.
            return Enum.valueOf(CaptureTarget.class, value);
        }
    }

    public PixelCopyScreenshotCapturer(Canvas canvas,
                                       List<View> views,
                                       boolean forceLayout,
                                       List<ViewInfo> viewInfos,
                                       HiddenViewRegistry hiddenViews,
                                       CaptureOptions options,
                                       Consumer<Consumer<Rect[]>> externalCapture,
                                       HandlerThread handlerThread,
                                       ScreenshotReporter callback) {

        this.canvas = canvas;
        this.views = views;
        this.forceLayout = forceLayout;
        this.viewInfos = viewInfos;
        this.hiddenViews = hiddenViews;
        this.options = options;
        this.externalCapture = externalCapture;
        this.handlerThread = handlerThread;
        this.callback = callback;
    }

    // Prepares one root for copying; every exit before the watcher is attached counts as one
    // finished copy.
    private void captureWindow(HiddenViewRegistry hiddenViews, final View view) {
        final Window window = ViewUtils.findWindow(view, true);
        // A decor view that is not laid out yet has no size to copy into.
        if (window == null || window.peekDecorView() == null
                || window.peekDecorView().getWidth() == 0 || window.peekDecorView().getHeight() == 0) {
            if (completedCopies.incrementAndGet() >= views.size()) {
                Log.d(SdkInfo.sdkName, "Window is not ready for pixel copy");
                callback.onFailure();
            }
            return;
        }

        // Hidden ids are looked up under this root only. Each match is recorded and invalidated so
        // it redraws before the copy, and forceLayout also requests a new layout pass for it.
        for (int hiddenId : hiddenViews.getHiddenViewIds()) {
            List<View> targets = DisplayUtils.findViewsById(view, hiddenId);
            for (View target : targets) {
                viewRecords.add(new ViewRecord(target));
                if (forceLayout) {
                    target.forceLayout();
                }
                target.invalidate();
            }
        }

        // Taken before waiting for the draw, so the stamp marks when this root's capture began,
        // not when its pixels were copied.
        final long timestamp = System.currentTimeMillis();
        // The bitmap matches the decor view size; the decor view must be non-null and laid out,
        // which is checked above.
        final Bitmap bitmap = Bitmap.createBitmap(window.peekDecorView().getWidth(), window.peekDecorView().getHeight(), Bitmap.Config.ARGB_8888);

        // addOnDrawListener needs API 16 (Jelly Bean); below that this root is counted as a failed
        // copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final DrawListener listener = createDrawWatcher(new WeakReference<>(window), view, bitmap, viewRecords, timestamp);
            if (forceLayout) {
                view.forceLayout();
            }
            view.invalidate();
            view.getViewTreeObserver().addOnDrawListener(listener);
            // start arms the timeout, so a root that never draws still counts toward
            // completedCopies after TIMEOUT_MS.
            listener.start();
        } else {
            if (completedCopies.incrementAndGet() >= views.size()) {
                Log.d(SdkInfo.sdkName, "Api level error for pixel copy");
                callback.onFailure();
            }
        }
    }

    @SuppressLint("NewApi")
    private DrawListener createDrawWatcher(WeakReference<Window> windowRef, View view, Bitmap bitmap, ViewRecordList viewRecords, long timestamp) {
        return new ViewDrawWatcher(this, view, windowRef, bitmap, viewRecords, timestamp);
    }

    // Synchronized with copyFromSurfaceView on this capturer, so concurrent roots issue their
    // requests one at a time.
    @SuppressLint("NewApi")
    synchronized void copyFromWindow(final Window window, final Bitmap bitmap, final ViewRecordList viewRecords, final long timestamp) {
        // The Window form of PixelCopy.request needs API 26 (O); earlier levels count as a failed
        // copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (completedCopies.incrementAndGet() >= views.size()) {
                Log.d(SdkInfo.sdkName, "Pixel copy window api level error");
                callback.onFailure();
            }
            return;
        }

        final Handler handler;
        // Results go to the supplied handler thread when it has a looper; a missing thread, or one
        // not yet running, falls back to the main looper.
        if (handlerThread == null || handlerThread.getLooper() == null) {
            handler = new Handler(Looper.getMainLooper());
        } else {
            handler = new Handler(handlerThread.getLooper());
        }

        // The decor view's position on screen is handed to the listener as offsetX and offsetY.
        final int[] location = new int[2];
        window.peekDecorView().getLocationOnScreen(location);

        // External rectangles are requested only when hidden views were recorded. The PixelCopy
        // then runs inside the consumer, whenever and on whatever thread the external code calls
        // it.
        if (viewRecords.isNotEmpty() && this.externalCapture != null) {
            this.externalCapture.accept(new Consumer<Rect[]>() {
                @Override
                public void accept(Rect[] rects) {
                    PixelCopy.request(window, bitmap, createPixelCopyListener(window, bitmap, location[0], location[1], viewRecords, rects, timestamp, CaptureTarget.WINDOW), handler);
                }
            });
        } else {
            PixelCopy.request(window, bitmap, createPixelCopyListener(window, bitmap, location[0], location[1], viewRecords, null, timestamp, CaptureTarget.WINDOW), handler);
        }
    }

    @SuppressLint("NewApi")
    synchronized void copyFromSurfaceView(
            final SurfaceView surfaceView,
            final Bitmap bitmap,
            final ViewRecordList viewRecords,
            final long timestamp) {

        // The SurfaceView form of PixelCopy.request needs API 24 (N); earlier levels count as a
        // failed copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (completedCopies.incrementAndGet() >= views.size()) {
                Log.d(SdkInfo.sdkName, "Pixel copy surface view api level error");
                callback.onFailure();
            }
            return;
        }

        final Handler handler;
        if (handlerThread == null || handlerThread.getLooper() == null) {
            handler = new Handler(Looper.getMainLooper());
        } else {
            handler = new Handler(handlerThread.getLooper());
        }

        if (viewRecords.isNotEmpty() && this.externalCapture != null) {
            this.externalCapture.accept(new Consumer<Rect[]>() {
                @Override
                public void accept(Rect[] rects) {
                    PixelCopy.request(surfaceView, bitmap, createPixelCopyListener(null, bitmap, 0, 0, viewRecords, rects, timestamp, CaptureTarget.SURFACE), handler);
                }
            });
        } else {
            // With no external rectangles, rects is null and the copy is requested immediately.
            PixelCopy.request(surfaceView, bitmap, createPixelCopyListener(null, bitmap, 0, 0, viewRecords, null, timestamp, CaptureTarget.SURFACE), handler);
        }
    }

    @SuppressLint("NewApi")
    private PixelCopy.OnPixelCopyFinishedListener createPixelCopyListener(Window window, Bitmap bitmap, int offsetX, int offsetY, ViewRecordList viewRecords, Rect[] rects, long timestamp, CaptureTarget target) {
        return new PixelCopyListener(this, viewRecords, rects, timestamp, window, offsetX, offsetY, bitmap, target);
    }


    // Also collects view infos for every root into viewInfos, which the caller owns.
    public void captureAll() {
        // Roots are processed in list order. View infos are collected right after each capture
        // call, before that root's draw or copy has happened.
        for (View view : this.views) {
            captureWindow(hiddenViews, view);
            viewInfos.addAll(DisplayUtils.collectViewInfos(view));
        }
    }

}
