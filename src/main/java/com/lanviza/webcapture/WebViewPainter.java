/*
 * Masks the page elements matched by CSS selectors in screenshots that contain WebViews.
 * installObservers injects a MutationObserver into each WebView and counts the evaluations in
 * pendingCount; when the last one answers, the VisualStateTask from createCompletionTask
 * continues, and VisualStateWaiter passes getPainter() to doneCallback. The painter's paint sends
 * one query per selector per WebView, converts the returned bounds to screen pixels in maskRects,
 * and on the last reply hands a black-rect painter to SelectorResultHandler. webViewStates keeps
 * the first state seen for each WebView, so later metric changes can fail the capture.
 */
package com.lanviza.webcapture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanviza.SdkInfo;
import com.lanviza.events.Event.Level;
import com.lanviza.screenshot.ScreenshotReporter;
import com.lanviza.screenshots.webcapture.painting.Painter;
import com.lanviza.util.views.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class WebViewPainter {

    private static final String TAG = "WebViewPainter";

    /**
     * Built once in the constructor from the selectors; its paint method runs the queries.
     */
    private final Painter painter;
    /**
     * Number of JavaScript evaluations still awaited: incremented in evaluateJavascript,
     * decremented by the observer callback, the selector reply callback and VisualStateWaiter,
     * each of which acts only on the decrement that reaches zero.
     */
    final AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Receives the painter, or null when nothing needs masking.
     */
    final PainterReadyCallback doneCallback;
    final ScreenshotReporter reporter;
    /**
     * First state recorded for each WebView, later only marked changed; cleared by
     * installObservers and read by SelectorResultHandler and MutationRecheckTask.
     */
    final Map<WebView, WebViewState> webViewStates = new HashMap<>();

    /**
     * Root views searched for WebViews on every pass.
     */
    final List<View> views;

    /**
     * Screen bounds of the elements matched by every selector reply of this capture.
     */
    final List<RectF> maskRects = new ArrayList<>();
    /**
     * Set when any selector reply counted DOM mutations since the observers were installed.
     */
    boolean mutationSeen = false;



    /**
     * Set by SelectorResultHandler from reporter.lockCanvas() before the mask is painted.
     */
    Canvas canvas = null;

    public WebViewPainter(Set<String> selectors, List<View> views, PainterReadyCallback doneCallback, ScreenshotReporter reporter) {
        this.painter = createPainter(selectors);
        this.doneCallback = doneCallback;
        this.reporter = reporter;
        this.views = views;
    }

    /**
     * VisualStateWaiter hands this painter to doneCallback when the pending count reaches zero.
     */
    final Painter getPainter() {
        return painter;
    }

    /**
     * Delay in milliseconds before MutationRecheckTask checks the WebView metrics a second time.
     */
    final static long MUTATION_DELAY_MS = 64;

    /**
     * Counts the evaluation as pending before sending it. Below KitKat there is no
     * evaluateJavascript, so the callback gets null at once, on the caller's thread.
     */
    private void evaluateJavascript(WebView view, String script, ValueCallback<String> callback) {
        pendingCount.incrementAndGet();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(script, callback);

        } else {
            callback.onReceiveValue(null);
        }
    }


    /**
     * Each WebView gets its own completion task, but only the callback whose decrement reaches
     * zero calls onReady, so a single task runs once the last observer has answered.
     */
    private void installObserver(WebView webView, PainterReadyCallback doneCallback) {
        final CompletionCallback done = createCompletionTask(views, doneCallback);

        // The script counts every attribute, child-list or subtree mutation under body in
        // _lanviza_mutation_counter, starting from zero, and keeps the observer on body so the
        // selector queries can read and remove both.
        String script =
                "(function() {" +
                "    const body = document.getElementsByTagName('body')[0];" +
                "    const config = { attributes: true, childList: true, subtree: true };" +
                "    const callback = function(mutations) {" +
                "        body._lanviza_mutation_counter++;" +
                "    };" +
                "    const observer = new MutationObserver(callback);" +
                "    observer.observe(body, config);" +
                "    body._lanviza_mutation_counter = 0;" +
                "    body._lanviza_mutation_observer = observer;" +
                "})();";

        evaluateJavascript(webView, script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                int pending = pendingCount.decrementAndGet();
                if (pending == 0) {
                    done.onReady();
                }
            }
        });
    }

    /**
     * Continuation run once every observer script has answered.
     */
    interface CompletionCallback {
        void onReady();
    }


    /**
     * Used when the WebView may show new content: any difference from the first state marks it
     * changed.
     */
    void trackWebView(WebView webView) {
        updateWebViewState(webView, false);
    }

    /**
     * Records a fresh WebViewState the first time a WebView is seen; later calls compare with the
     * stored state and only mark it changed, without replacing it. With metricsOnly false any
     * difference counts, with metricsOnly true only metrics are compared.
     */
    void updateWebViewState(WebView webView, boolean metricsOnly) {
        // Comparisons are therefore always against the first snapshot, and a mark lasts until
        // MutationRecheckTask resets the state.
        if (!webViewStates.containsKey(webView)) {
            webViewStates.put(webView, new WebViewState(webView));

        } else {
            WebViewState prev = webViewStates.get(webView);
            WebViewState curr = new WebViewState(webView);

            // When scheduling a page capture, we just check for new content
            if (!metricsOnly) {
                if (!prev.equals(curr)) {
                    prev.markChanged();
                }

            // When checking if user has initiated a gesture or animations are running, we only check for metric changes
            } else {
                if (!prev.hasSameMetrics(curr)) {
                    prev.markChanged();
                }
            }
        }
    }

    /**
     * SelectorResultHandler reads this object's fields directly, so the two share the pending
     * count, states and canvas.
     */
    private ScreenshotCallback createSelectorCallback(Set<String> selectors) {
        return new SelectorResultHandler(this, selectors);
    }

    /**
     * Builds the painter that asks every WebView for the bounds of the selected elements
     * and hands the resulting overlay to the selector callback.
     */
    private Painter createPainter(Set<String> selectors) {
        final ScreenshotCallback screenshotCallback = createSelectorCallback(selectors);

        return new Painter() {

            // Set once and never cleared here, so each painter instance runs its queries on its
            // first paint only.
            private boolean painting = false;

            @Override
            public void paint(Canvas canvas, Painter previousPixelOverlay) {

                // first check if we are not already painting
                if (painting) {
                    return;
                }

                // then check if we are actually good to go for taking a screenshot
                if (canvas == null) {
                    // Without a canvas there is nothing to paint on, so the capture is failed
                    // before any query is sent.
                    reporter.onFailure();
                    return;
                }

                painting = true;

                // Scripts are sent only after the traversal, so every WebView is tracked and
                // webViewsFound is final before the first query adds to pendingCount.
                List<Runnable> queue = new ArrayList<>();
                // iterate over all WebViews of the view hierarchy
                int webViewsFound = 0;

                for (View root : views) {
                    for (final WebView webView : DisplayUtils.findViewsOfType(root, WebView.class)) {
                        trackWebView(webView);
                        webViewsFound++;

                        if (selectors.size() > 0) {
                            // Counts down so that only the query for the last selector gets
                            // lastQuery true; with selectors a, b and c, only the query for c
                            // disconnects the observer.
                            int remaining = selectors.size();
                            for (String selector : selectors) {
                                // the last query on this WebView removes its observer
                                final boolean lastQuery = --remaining == 0;

                                // keep the selector inside the single-quoted JavaScript string literal
                                String escapedSelector = selector.replace("\\", "\\\\").replace("'", "\\'");

                                // Returns [[mutationCount], [[left, top, right, bottom], ...]];
                                // the last query also removes the observer.
                                String script =
                                        "(function() {" +
                                        "    var elements = document.querySelectorAll('" + escapedSelector + "');" +
                                        "    var output = [];" +
                                        "    for (var i=0; i<elements.length; i++) {" +
                                        "        var box = elements[i].getBoundingClientRect();" +
                                        "        var size = [box.left, box.top, box.right, box.bottom];" +
                                        "        output.push(size);" +
                                        "    }" +
                                        "    const body = document.getElementsByTagName('body')[0];" +
                                        "    const count = body._lanviza_mutation_counter;" +
                                        "    const observer = body._lanviza_mutation_observer;" +
                                        "    if (" + lastQuery + ") {" +
                                        "        observer.disconnect();" +
                                        "        delete body._lanviza_mutation_observer;" +
                                        "        delete body._lanviza_mutation_counter;" +
                                        "    }" +
                                        "    return [[count], output];" +
                                        "})();";

                                // Timers stay paused until the reply arrives.
                                webView.pauseTimers();

                                // Turns one query's reply into screen rects and flags mutations;
                                // on the last pending reply it passes the combined mask to
                                // screenshotCallback. Every branch ends by resuming timers.
                                final ValueCallback replyCallback = new ValueCallback<String>() {

                                    /**
                                     * Parses the correct coordinates for non-view based on
                                     * the left, top, right, bottom coordinates in dps.
                                     */
                                    private RectF toRectF(double left, double top, double right, double bottom) {
                                        return new RectF(toPixels(left), toPixels(top), toPixels(right), toPixels(bottom));
                                    }

                                    private float toPixels(double value) {
                                        // Bounds come in CSS pixels. When densityDpi/160 equals
                                        // density, the factor reduces to the WebView scale: with
                                        // densityDpi 320, density 2.0 and scale 1.5, a left of 10
                                        // becomes 10*2*1.5/2 = 15.
                                        DisplayMetrics metrics = root.getContext().getResources().getDisplayMetrics();
                                        return (float) value * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) * webView.getScale() / metrics.density;
                                    }

                                    /**
                                     * Converts a rect based on the translations from WebView
                                     * to the current view and the translation offset of root view.
                                     * Works best when rect hasn't been clipped to a view frame
                                     * @param child view being found when traversing the view hierarchy (WebView in most cases)
                                     * @param parent container of the child view (WebView's possible ancestor)
                                     */
                                    private RectF offsetToScreen(RectF rect, View child, View parent) {
                                        // offset between webview window location and current view one
                                        int[] childOnScreenOffset = new int[] { 0, 0 };
                                        int[] parentOnScreenOffset = new int[] { 0, 0 };
                                        // Both positions are in screen coordinates, so their
                                        // difference is the WebView's offset inside the root view
                                        // being searched.
                                        child.getLocationOnScreen(childOnScreenOffset);
                                        parent.getLocationOnScreen(parentOnScreenOffset);

                                        DisplayMetrics metrics = root.getContext().getResources().getDisplayMetrics();
                                        int containerHeight = root.getRootView().getMeasuredHeight();
                                        // Screen height that the root view does not cover is added
                                        // to the vertical offset; it is zero when the root view is
                                        // as tall as the display.
                                        int heightDiff = Math.max(0, metrics.heightPixels - containerHeight);

                                        // Compute the real screen offset now
                                        int scrollX = webView.getScrollX();
                                        int scrollY = webView.getScrollY();
                                        // Example: a WebView at screen y 200, a root at y 0,
                                        // scrollY 50 and heightDiff 0 give diffY = 200 - 0 - 50 +
                                        // 0 = 150.
                                        int diffX = childOnScreenOffset[0] - parentOnScreenOffset[0] - scrollX;
                                        int diffY = childOnScreenOffset[1] - parentOnScreenOffset[1] - scrollY + heightDiff;

                                        // Widen the rect by the density so rounding leaves no gaps
                                        int offsetBounds = (int) Math.ceil(metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
                                        // offsetBounds is ceil(densityDpi/160), for example 3
                                        // pixels at 420 dpi (2.625 rounded up), added on each
                                        // side.
                                        return new RectF(rect.left + diffX - offsetBounds, rect.top + diffY - offsetBounds,
                                                rect.right + diffX + offsetBounds, rect.bottom + diffY + offsetBounds);
                                    }

                                    /**
                                     * In case the DOM node exceeds from the view boundaries, we clip it to its container.
                                     */
                                    private RectF intersectWithView(RectF rect, View view) {
                                        int[] screenOffset = new int[] { 0, 0 };
                                        view.getLocationOnScreen(screenOffset);

                                        RectF frame = new RectF(
                                                screenOffset[0], screenOffset[1],
                                                screenOffset[0] + view.getWidth(), screenOffset[1] + view.getHeight()
                                        );
                                        // The rect is clipped to the WebView's frame on screen; a
                                        // rect wholly outside it comes back with left greater than
                                        // right or top greater than bottom.
                                        return new RectF(
                                                Math.max(rect.left, frame.left),
                                                Math.max(rect.top, frame.top),
                                                Math.min(rect.right, frame.right),
                                                Math.min(rect.bottom, frame.bottom)
                                        );
                                    }

                                    @Override
                                    public void onReceiveValue(String value) {
                                        // A null value comes from the pre-KitKat path of
                                        // evaluateJavascript.
                                        if (value == null) {
                                            Log.w(SdkInfo.sdkName, "Skipping WebView screenshot due to api level incompatibility");
                                            webView.resumeTimers();
                                            reporter.onFailure();
                                            return;

                                        } else if (value.equals("null")) {
                                            // The string null is what evaluateJavascript returns
                                            // when the script produced no value.
                                            Log.w(SdkInfo.sdkName, "Skipping WebView screenshot due to null response from WebView");
                                            webView.resumeTimers();
                                            reporter.onFailure();
                                            return;
                                        }

                                        // Compares metrics with the first state, so a change since
                                        // tracking marks the WebView changed.
                                        updateWebViewState(webView, true);
                                        Painter maskPainter = null;
                                        try {
                                            JSONArray array = new JSONArray(value);
                                            // Every matching element of this selector is added to
                                            // the rects of this capture.
                                            if (array.length() == 2) {
                                                // String.valueOf turns a missing count array into
                                                // the text null, which also differs from [0] and
                                                // sets mutationSeen.
                                                if (!"[0]".equals(String.valueOf(array.optJSONArray(0)))) {
                                                    mutationSeen = true;
                                                }
                                                // A selector with no matches adds nothing, while a
                                                // malformed entry throws and fails the capture in
                                                // the catch below.
                                                JSONArray rects = array.getJSONArray(1);
                                                // Each entry is [left, top, right, bottom] from
                                                // getBoundingClientRect, which is relative to the
                                                // page viewport.
                                                for (int i = 0; i < rects.length(); i++) {
                                                    JSONArray elementRect = rects.getJSONArray(i);

                                                    // parse the element bounds into Android's RectF
                                                    double left = elementRect.getDouble(0);
                                                    double top = elementRect.getDouble(1);
                                                    double right = elementRect.getDouble(2);
                                                    double bottom = elementRect.getDouble(3);
                                                    RectF rect = toRectF(left, top, right, bottom);

                                                    // The order matters: scale to pixels, shift into the
                                                    // root view's coordinates, then clip to the WebView.
                                                    rect = offsetToScreen(rect, webView, root);
                                                    rect = intersectWithView(rect, webView);

                                                    // maskRects keeps growing across replies, so the
                                                    // final painter holds the rects of every selector on
                                                    // every WebView.
                                                    maskRects.add(rect);
                                                }
                                            }

                                            // Only the reply that brings the count to zero
                                            // reports, with one painter for the rects of all
                                            // replies.
                                            int pending = pendingCount.decrementAndGet();
                                            if (pending == 0 && !maskRects.isEmpty()) {
                                                // A copy is taken so the painter's rects do not
                                                // follow later changes to maskRects.
                                                final List<RectF> finalRects = new ArrayList<>(maskRects);

                                                // Initialize painter with selector bounds
                                                maskPainter = new Painter() {
                                                    @Override
                                                    public void paint(Canvas canvas, Painter previousOverlay) {
                                                        Paint paint = new Paint();
                                                        // Each rect is filled solid black over the
                                                        // screenshot.
                                                        paint.setColor(Color.BLACK);
                                                        for (RectF finalRect : finalRects) {
                                                            canvas.drawRect(finalRect, paint);
                                                        }
                                                    }
                                                };
                                            }
                                            // With pending at zero the handler is called even when
                                            // no element matched, receiving a null painter and
                                            // this last reply's array.
                                            if (pending == 0) {
                                                screenshotCallback.onRectsReceived(maskPainter, array);
                                            }

                                            // resumeTimers, like pauseTimers, applies to all
                                            // WebViews of the process, so the first reply resumes
                                            // the timers paused for every query.
                                            webView.resumeTimers();

                                        } catch (JSONException e) {
                                            Log.e(SdkInfo.sdkName, "Error during receiving selector rect: ", e);
                                            webView.resumeTimers();
                                            reporter.onFailure();
                                        }
                                    }
                                };

                                // Each queued step paints the previous overlay onto the canvas
                                // before sending its query.
                                queue.add(new Runnable() {
                                    @Override
                                    public void run() {
                                        previousPixelOverlay.paint(canvas, null);
                                        evaluateJavascript(webView, script, replyCallback);
                                    }
                                });
                            }

                        } else if (webViewsFound == 1) {
                            // With no selectors no script is pending: the first WebView found
                            // completes the screenshot, once.
                            int pending = pendingCount.get();
                            // If an evaluation is still counted as pending, nothing completes
                            // here, and no query is queued either.
                            if (pending == 0) {
                                doneCallback.onPainterReady(null);
                                reporter.completeScreenshot();
                                reporter.log(Level.I, "Took a screenshot with 0 hidden WebView elements");
                            }
                        }
                    }
                }
                
                // No WebView at all means nothing to mask, so completion happens right after the
                // traversal, before the empty queue runs.
                if (webViewsFound == 0) {
                    doneCallback.onPainterReady(null);
                    reporter.completeScreenshot();
                    reporter.log(Level.I, "Took a screenshot with 0 WebViews");
                }

                for (Runnable r : queue) {
                    r.run();
                }
            }
        };
    }

    /**
     * Creates the task that runs when all observer scripts have answered; a new one is made for
     * every WebView.
     */
    private CompletionCallback createCompletionTask(final List<View> views, final PainterReadyCallback doneCallback) {
        return new VisualStateTask(this, views, doneCallback);
    }

    /**
     * Receives the painter built from the selector bounds together with the raw JavaScript result.
     */
    interface ScreenshotCallback {
        void onRectsReceived(Painter painter, JSONArray result);
    }

    /**
     * webViewStates and pendingCount are reset first, so the new round's evaluations count from
     * zero.
     */
    public void installObservers() {
        // Observers are installed only from API 23 (M); below it, any WebView fails the capture
        // and a screen without WebViews completes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            reporter.log(Level.I, "Installing WebView mutation observers...");

            webViewStates.clear();
            pendingCount.set(0);

            int webViewsFound = 0;

            for (View root : views) {
                for (final WebView webView : DisplayUtils.findViewsOfType(root, WebView.class)) {
                    webViewsFound++;
                    installObserver(webView, doneCallback);
                }
            }

            // With no WebView, no evaluation was sent and no callback would ever finish the round,
            // so it completes here.
            if (webViewsFound == 0) {
                doneCallback.onPainterReady(null);
                reporter.completeScreenshot();
                reporter.log(Level.I, "Took a screenshot with 0 WebViews");
            }

        } else {
            int webViewsFound = 0;
            for (View view : views) {
                for (final WebView webView : DisplayUtils.findViewsOfType(view, WebView.class)) {
                    webViewsFound++;
                }
            }
            if (webViewsFound > 0) {
                reporter.onFailure();
            } else {
                doneCallback.onPainterReady(null);
                reporter.completeScreenshot();
                reporter.log(Level.I, "Took a screenshot with 0 WebViews");
            }
        }
    }
}
