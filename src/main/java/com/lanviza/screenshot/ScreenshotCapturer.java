package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.SdkInfo;
import com.lanviza.events.CaptureRequest;
import com.lanviza.events.Event.Level;
import com.lanviza.util.constants.LogMessages;
import com.lanviza.util.views.DisplayUtils;
import com.lanviza.util.views.ViewHierarchy;
import com.lanviza.util.views.ViewInfo;
import com.lanviza.webcapture.WebViewPainter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Captures the given top level views into one bitmap, choosing WebView masking, PixelCopy or
 * canvas drawing.
 */
public class ScreenshotCapturer implements ViewCapturer {

    private final HiddenViewRegistry hiddenViews;
    private final CaptureCallback captureListener;
    private final HandlerThread thread;
    private Consumer<Consumer<Rect[]>> externalCapture = null;
    private CaptureOptions options = new CaptureOptions();
    private Class constraintLayoutClass = null;
    private Method requestLayoutMethod = null;

    public ScreenshotCapturer(HiddenViewRegistry hiddenViews, CaptureCallback captureListener) {
        this(hiddenViews, null, captureListener);
    }

    public ScreenshotCapturer(HiddenViewRegistry hiddenViews, HandlerThread thread, CaptureCallback captureListener) {
        this.hiddenViews = hiddenViews;
        this.thread = thread;
        this.captureListener = captureListener;
        loadConstraintLayout();
    }

    private void captureScreenshot(final int width, final int height, final HiddenViewRegistry hiddenViews, final List<View> views, final boolean hasAllViews, final CaptureRequest request, final CaptureCallback captureListener) {

        try {

            // Every early exit still reports to the listener so the caller's state does not stay
            // stuck.
            if (views.isEmpty()) {
                captureListener.onCaptured(null, null, null, null, 0L);
                return; // no window, ignore
            }

            if (width <= 0 || height <= 0) {
                captureListener.onCaptured(null, null, null, null, 0L);
                return;
            }

            Bitmap bitmap;

            try {
                // Full screen ARGB bitmaps are large; failure reports an empty capture.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); // out of memory is possible here
            } catch (OutOfMemoryError e) {
                Log.e(SdkInfo.sdkName, LogMessages.OUT_OF_MEMORY, e);
                captureListener.onCaptured(null, null, null, null, 0L);
                return;
            }

            // The last argument stops counting after the first match; only presence is needed.
            final boolean hasWebView = DisplayUtils.countOnScreenViewsUpTo(views, WebView.class, 1) > 0;
            final boolean hasSurfaceView = DisplayUtils.countOnScreenViewsUpTo(views, SurfaceView.class, 1)> 0;

            final Set<String> hiddenSelectors = hiddenViews.getHiddenSelectors();

            final ArrayList<ViewInfo> viewInfos = new ArrayList<>();

            final ScreenshotReporter reporter = new ScreenshotReporter() {

                private boolean finished = false;
                private Bitmap buffer = bitmap;
                private long startedAt = System.currentTimeMillis();

                @Override
                public void log(Level level, String message) {
                    captureListener.log(level, message);
                }

                @Override
                public synchronized Canvas lockCanvas() {
                    // Each lock returns a new mutable copy and recycles the old buffer, so earlier
                    // canvases must not be drawn to again.
                    Bitmap copy = buffer.copy(buffer.getConfig(), true);
                    buffer.recycle();
                    buffer = copy;
                    return new Canvas(copy);
                }

                @Override
                public synchronized void completeScreenshot() {

                    // Complete and cancel may both arrive; only the first one reports and finishes
                    // the request.
                    if (finished) {
                        return;
                    }

                    request.finish();

                    finished = true;
                    final Set<String> textOnScreen = new HashSet<>();
                    ViewHierarchy viewHierarchy = DisplayUtils.buildViewHierarchy(views, hiddenViews, width, height, textOnScreen);
                    captureListener.onCaptured(
                            buffer,
                            options.isHierarchyEnabled() ? viewHierarchy : null,
                            options.isCollectTextEnabled() ? textOnScreen : null,
                            viewInfos,
                            System.currentTimeMillis() - startedAt);

                }

                @Override
                public synchronized void onFailure() {
                    if (finished) {
                        return;
                    }
                    request.finish();
                    finished = true;
                    captureListener.onCaptured(null, null, null, null, 0L);
                }
            };

            final Canvas captureCanvas = new Canvas(bitmap);

            // With WebViews and masked selectors, masking inside web content needs the WebView
            // specific path.
            if (hasWebView && hiddenSelectors.size() > 0) {
                request.setMode(CaptureRequest.CaptureMode.LEGACY);
                final CanvasCapture canvasCapture = new CanvasCapture(
                        captureCanvas,
                        views,
                        viewInfos,
                        hiddenViews,
                        options);

                final WebViewPainter webViewPainter = new WebViewPainter(
                        hiddenSelectors,
                        views,
                        canvasCapture,
                        reporter);

                webViewPainter.installObservers();
                return;
            }

            // PixelCopy needs API 24; below API 26 it is used only when a SurfaceView is present.
            final boolean usePixelCopy = options.isPixelCopyEnabled() && (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                            (hasSurfaceView || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O));

            if (usePixelCopy) {
                request.setMode(CaptureRequest.CaptureMode.PIXEL_COPY);
                // Constraint layouts are asked to lay out again before the pixel copy.
                relayoutViews(views);
                final PixelCopyScreenshotCapturer pixelCopyCapturer = new PixelCopyScreenshotCapturer(
                        captureCanvas,
                        views,
                        hasAllViews,
                        viewInfos,
                        hiddenViews,
                        options,
                        externalCapture,
                        thread,
                        reporter);

                pixelCopyCapturer.captureAll();

            } else {
                request.setMode(CaptureRequest.CaptureMode.LEGACY);
                final CanvasCapture canvasCapture = new CanvasCapture(
                        captureCanvas,
                        views,
                        viewInfos,
                        hiddenViews,
                        options);

                canvasCapture.onPainterReady(null);
                // Canvas drawing is synchronous, so completion is signaled right after.
                reporter.completeScreenshot();
                reporter.log(Level.I, "Took a screenshot with " + 0 + " hidden web elements");
            }

        } catch (Throwable thrown) {
            // cover all possible errors
            Log.e(SdkInfo.sdkName, LogMessages.CAPTURE_FAILED, thrown);
            captureListener.onCaptured(null, null, null, null, 0L);
        }

    }

    private void loadConstraintLayout() {

        try {

            // Looked up by reflection so the class works without the constraint layout library.
            constraintLayoutClass = Class.forName("androidx.constraintlayout.widget.ConstraintLayout");
            requestLayoutMethod = constraintLayoutClass.getMethod("requestLayout");

        } catch (Throwable error) {
            /* no sweat */
        }

    }

    private void invokeRequestLayout(View view) {
        try {
            requestLayoutMethod.invoke(view);
        } catch (Throwable error) {
            /* no sweat */
        }
    }

    private void requestLayoutIn(View view) {
        if (!options.isRelayoutEnabled()) {
            return;
        }
        // Nothing to relayout when the library is absent or relayout is disabled.
        if (constraintLayoutClass == null || requestLayoutMethod == null) {
            return;
        }
        final List<View> layouts = DisplayUtils.findViewsOfType(view, constraintLayoutClass);
        for (View child : layouts) {
            invokeRequestLayout(child);
        }
    }

    private void relayoutViews(List<View> views) {
        for (View child : views) {
            requestLayoutIn(child);
        }
    }

    /**
     * Capture all views to make up for a screenshot.
     *
     * @param topmostViews Views to screenshot.
     * @param request      Request describing this capture.
     */
    @Override
    public void capture(View[] topmostViews, CaptureRequest request) {
        List<View> visibleViews = DisplayUtils.visibleSortedViews(topmostViews);
        // The canvas covers the largest height and width among the visible views.
        int canvasHeight = DisplayUtils.maxHeight(visibleViews);
        int canvasWidth = DisplayUtils.maxWidth(visibleViews);
        // False when visibleSortedViews dropped some of the given views.
        boolean hasAllViews = visibleViews.size() == topmostViews.length;
        captureScreenshot(canvasWidth, canvasHeight, hiddenViews, visibleViews, hasAllViews, request, captureListener);
    }

    @Override
    public void setExternalCapture(Consumer<Consumer<Rect[]>> externalCapture) {
        this.externalCapture = externalCapture;
    }

    public void setCaptureEnabled(boolean on) {
        options.enableCapture(on);
    }

    public void setMaskingEnabled(boolean on) {
        options.enableMasking(on);
    }

    public void setLegacyRects(boolean on) {
        options.enableLegacyRects(on);
    }

    public void setPixelCopyEnabled(boolean on) {
        options.enablePixelCopy(on);
    }

    public void setSkipHidden(boolean on) {
        options.enableSkipHidden(on);
    }

    public void setWebViewAware(boolean on) {
        options.enableWebViewAware(on);
    }

    public void setSurfaceAware(boolean on) {
        options.enableSurfaceAware(on);
    }

    public void setDebugOverlay(boolean on) {
        options.enableDebugOverlay(on);
    }

    public void setLogging(boolean on) {
        options.enableLogging(on);
    }

    public void setScale(float factor) {
        options.setScale(factor);
    }

}
