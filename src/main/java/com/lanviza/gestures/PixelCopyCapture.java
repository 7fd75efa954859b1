/*
 * capture walks the root views in order, starts a capture for each and appends its view infos to
 * the caller's list. Each capture gathers the views to mask and creates a bitmap the size of the
 * decor view. It forces a redraw and registers a DrawTrigger; after the draw, CopyTask calls
 * copyWindow or copySurfaceView. These issue PixelCopy requests whose CopyFinishedListener draws
 * onto the shared canvas. finishedCount, ready, maskRects and one hiddenViews list are shared by
 * all views and listeners, so masks found in any root apply to every copy. Copy results arrive on
 * handlerThread's looper when it has one, else on the main looper.
 */
package com.lanviza.gestures;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.SdkInfo;
import com.lanviza.screenshot.CaptureOptions;
import com.lanviza.screenshot.HiddenViewRegistry;
import com.lanviza.screenshot.ScreenshotReporter;
import com.lanviza.screenshot.ViewRecord;
import com.lanviza.screenshot.ViewRecordList;
import com.lanviza.util.views.DisplayUtils;
import com.lanviza.util.views.ViewInfo;
import com.lanviza.util.window.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Captures one or more root views through PixelCopy onto a shared canvas. Every outcome per view,
 * success or failure, increments finishedCount, and the callback fires only once the count reaches
 * views.size().
 */
public class PixelCopyCapture {
    /**
     * Every view's copy is drawn onto this one canvas, each at its own screen offset.
     */
    final Canvas canvas;
    final List<View> views;
    private final boolean forceLayout;
    private final HiddenViewRegistry hiddenViewRegistry;
    /**
     * Called with a consumer, which it later calls with the current rects; it is used once before
     * a copy and once after it.
     */
    final Consumer<Consumer<Rect[]>> rectsProvider;
    private final HandlerThread handlerThread;
    final ScreenshotReporter callback;
    final CaptureOptions settings;
    private final List<ViewInfo> viewInfos;
    /**
     * Filled by collectHiddenViews for every root view in turn and passed to every trigger and
     * copy listener.
     */
    private final ViewRecordList hiddenViews = new ViewRecordList();

    /**
     * Incremented exactly once per view on each exit path, whether success, timeout or error.
     */
    AtomicInteger finishedCount = new AtomicInteger(0);
    /**
     * Starts true; a failed copy or an incomplete hidden-view capture clears it, and a cleared
     * flag makes the final report a failure.
     */
    AtomicBoolean ready = new AtomicBoolean(true);
    List<Rect> maskRects = new LinkedList<>();
    /**
     * TIMEOUT_MS bounds the wait for a draw; DRAW_DELAY_MS is the delay between that draw and the
     * copy.
     */
    static final long TIMEOUT_MS = 1000;
    static final long DRAW_DELAY_MS = 64;

    /**
     * A lone SurfaceView whose class name starts with this prefix is always copied as a surface,
     * whatever its screen coverage.
     */
    static final String FLUTTER_VIEW_PREFIX = "io.flutter.view.";

    public PixelCopyCapture(Canvas canvas, List<View> views, boolean useForceLayout, List<ViewInfo> viewInfos, HiddenViewRegistry hiddenViewRegistry, CaptureOptions settings, Consumer<Consumer<Rect[]>> rectsProvider, HandlerThread handlerThread, ScreenshotReporter callback) {
        this.canvas = canvas;
        this.views = views;
        this.forceLayout = useForceLayout;
        this.viewInfos = viewInfos;
        this.hiddenViewRegistry = hiddenViewRegistry;
        this.settings = settings;
        this.rectsProvider = rectsProvider;
        this.handlerThread = handlerThread;
        this.callback = callback;
    }

    /**
     * Each early exit increments finishedCount, because views.size() outcomes are needed before
     * the callback fires.
     */
    private void captureView(HiddenViewRegistry hiddenViewRegistry, final View view) {
        Window window;
        //这段代码通过获取view的window来实现屏幕的捕获

        if ((window = ViewUtils.findWindow(view, true)) == null || window.peekDecorView() == null
                || window.peekDecorView().getWidth() == 0 || window.peekDecorView().getHeight() == 0) {
            // A view without a window or a laid out decor view still counts as finished.
            // Otherwise the total would never reach views.size().
            if (finishedCount.incrementAndGet() >= views.size()) {
                Log.d(SdkInfo.sdkName, "Window is not ready for pixel copy");
                callback.onFailure();
            }
            return;
        }
        collectHiddenViews(hiddenViewRegistry, view);

        // Taken before the draw wait, so the logged times include the draw delay and the copy.
        final long timeStarted = System.currentTimeMillis();

        // The bitmap has the size of the decor view, which is laid out (checked above).
        final Bitmap bitmap = Bitmap.createBitmap(window.peekDecorView().getWidth(), window.peekDecorView().getHeight(), Bitmap.Config.ARGB_8888);

        // OnDrawListener registration is gated to API 18 here; on older devices the view only
        // counts as a failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final PendingDrawListener drawListener =
                    createDrawListener(new WeakReference<Window>(window), view, bitmap, hiddenViews, timeStarted);
            // Forcing layout when configured, invalidating and requesting a layout make the view
            // draw again, which fires the listener registered below; without a new frame, only the
            // timeout would end this view.
            if (forceLayout) {
                view.forceLayout();
            }
            view.invalidate();
            if (!view.isInLayout()) {
                view.requestLayout();
            }

            //这里可以看出来，使用pixelCopy进行捕获是基于一种绘制事件来的

            view.getViewTreeObserver().addOnDrawListener(drawListener);
            // Starts the timeout in case no draw happens
            drawListener.schedule();
        } else {
            if (finishedCount.incrementAndGet() >= views.size()) {
                Log.d(SdkInfo.sdkName, "Api level error for pixel copy");
                callback.onFailure();
            }
        }
    }

    private void collectHiddenViews(HiddenViewRegistry hiddenViewRegistry, View view) {
//        找到所有需要隐藏的view，包括配置的view以及密码输入框或输入框
        for (int id : hiddenViewRegistry.getHiddenViewIds()) {
            List<View> targets = DisplayUtils.findViewsById(view, id);
            for (View target : targets) {
                hiddenViews.add(new ViewRecord(target));
                if (forceLayout) {
                    target.forceLayout();
                }
                target.invalidate();
            }
        }

        //根据设置只隐藏密码输入框，或者隐藏所有可见的输入框

        if (!settings.hideAllEditTexts()) {
            // Worked case: TYPE_CLASS_TEXT 0x01 and TYPE_TEXT_VARIATION_PASSWORD 0x80 give mask
            // 0x81. An input type of 0x81 matches, while 0x01 masks to 0x01 and does not.
            for (TextView text : DisplayUtils.findViewsOfType(view, TextView.class)) {
                // Both bits must be set, of a text password or of a number password (PIN).
                // TYPE_CLASS_TEXT alone does not match.
                if (((text.getInputType() & (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) ==
                        (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        || (text.getInputType() & DisplayUtils.NUMBER_PASSWORD_INPUT_TYPE) == DisplayUtils.NUMBER_PASSWORD_INPUT_TYPE)
                        && text.getVisibility() == View.VISIBLE) {
                    hiddenViews.add(new ViewRecord(text));
                    if (forceLayout) {
                        text.forceLayout();
                    }
                    text.invalidate();
                }
            }
        } else {
            // In this mode only visible EditText instances are masked, without the password test;
            // TextViews that are not EditText are not matched.
            for (EditText text : DisplayUtils.findViewsOfType(view, EditText.class)) {
                if (text.getVisibility() == View.VISIBLE) {
                    hiddenViews.add(new ViewRecord(text));
                    if (forceLayout) {
                        text.forceLayout();
                    }
                    text.invalidate();
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private PendingDrawListener createDrawListener(WeakReference<Window> windowRef, View view, Bitmap bitmap, ViewRecordList hiddenViews, long timeStarted) {
        return new DrawTrigger(this, view, windowRef, bitmap, hiddenViews, timeStarted);
    }

    @SuppressLint("NewApi")
    private PixelCopy.OnPixelCopyFinishedListener createCopyListener(Window window, Bitmap bitmap, int xOffset, int yOffset, ViewRecordList hiddenViews, Rect[] rects, long timeStarted, CopySource source) {
        return new CopyFinishedListener(this, hiddenViews, rects, timeStarted, window, xOffset, yOffset, bitmap, source);
    }

    /**
     * Holds the capture's lock, the same lock drawResult takes, so requests and result drawing for
     * different views do not interleave.
     */
    @SuppressLint("NewApi")
    synchronized void copyWindow(final Window target, final Bitmap bitmap, final ViewRecordList hiddenViews, final long timeStarted) {
        // The Window form of PixelCopy.request needs API 26; below it the view counts as a
        // failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (finishedCount.incrementAndGet() >= views.size()) {
                Log.d(SdkInfo.sdkName, "Pixel copy window api level error");
                callback.onFailure();
            }
            return;
        }
        // A HandlerThread whose looper is not available yet falls back to the main looper.
        final Handler handler
                = handlerThread != null && handlerThread.getLooper() != null ?
                new Handler(handlerThread.getLooper()) : new Handler(Looper.getMainLooper());

        // The decor's screen position becomes the drawing offset on the shared canvas; a decor at
        // (0, 63) is drawn 63 pixels down.
        final int[] location = new int[2];
        target.peekDecorView().getLocationOnScreen(location);

        // With hidden views, the request waits for the provider; the rects it returns are stored
        // as the before-copy set to be compared after the copy.
        if (hiddenViews.isNotEmpty() && rectsProvider != null) {
            rectsProvider.accept(new Consumer<Rect[]>() {
                @Override
                public void accept(Rect[] rects) {
                    PixelCopy.request(target, bitmap, createCopyListener(target, bitmap, location[0], location[1], hiddenViews, rects, timeStarted, CopySource.WINDOW), handler);
                }
            });
        } else {
            PixelCopy.request(target, bitmap, createCopyListener(target, bitmap, location[0], location[1], hiddenViews, null, timeStarted, CopySource.WINDOW), handler);
        }
    }

    @SuppressLint("NewApi")
    synchronized void copySurfaceView(final SurfaceView surfaceView, final Bitmap bitmap, final ViewRecordList hiddenViews, final long timeStarted) {
        // The SurfaceView form of PixelCopy.request needs API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (finishedCount.incrementAndGet() >= views.size()) {
                Log.d(SdkInfo.sdkName, "Pixel copy surface view api level error");
                callback.onFailure();
            }
            return;
        }
        final Handler handler
                = handlerThread != null && handlerThread.getLooper() != null ?
                new Handler(handlerThread.getLooper()) : new Handler(Looper.getMainLooper());

        if (hiddenViews.isNotEmpty() && rectsProvider != null) {
            rectsProvider.accept(new Consumer<Rect[]>() {
                @Override
                public void accept(Rect[] rects) {
                    // A surface copy has no window and is drawn at 0,0.
                    PixelCopy.request(surfaceView, bitmap, createCopyListener(null, bitmap, 0, 0, hiddenViews, rects, timeStarted, CopySource.SURFACE), handler);
                }
            });
        } else {
            PixelCopy.request(surfaceView, bitmap, createCopyListener(null, bitmap, 0, 0, hiddenViews, null, timeStarted, CopySource.SURFACE), handler);
        }
    }

//    尝试对所有的view进行截屏，并且收集view的信息
    public void capture() {
        // View infos are appended as soon as the view's capture is started; its copy completes
        // later on the draw and copy handlers.
        for (final View view : this.views) {
            captureView(this.hiddenViewRegistry, view);
            viewInfos.addAll(DisplayUtils.collectViewInfos(view));
        }
    }
}
