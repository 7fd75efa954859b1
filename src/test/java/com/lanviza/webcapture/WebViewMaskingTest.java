package com.lanviza.webcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lanviza.SdkHarness;
import com.lanviza.core.ServerConfig.EndpointPaths;
import com.lanviza.stubs.Received;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * setServerUrl(selector) masks the matching WebView elements: the selector reaches the page (quotes escaped once)
 * and the capture waits for its answer. Robolectric runs no JavaScript: the page's answers are given here.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels
public class WebViewMaskingTest extends SdkHarness {

    @Override
    protected String serverOptions() {
        return "screenshot";
    }

    @After
    public void stopCapturing() {
        sdk.resumeRecording(); // ends the session and its screenshot task
    }

    /** A WebView whose page has one element matching the selector, at CSS px (10, 10)-(50, 40), and no mutations. */
    static class PageWebView extends WebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        PageWebView(Context context) {
            super(context);
        }

        boolean observing;

        /** The page's answer: installing the observer, or the bounds of the elements the selector matches. */
        String answer(String script) {
            return script.contains("querySelectorAll") ? "[[0],[[10,10,50,40]]]" : "{}";
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            boolean query = script.contains("querySelectorAll");
            // as the page does: a query without an observer fails in the script, which answers "null"
            String answer = query && !observing ? "null" : answer(script);
            observing = query ? observing && !script.contains("if (true)") : true;
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
        }

        @Override
        public void postVisualStateCallback(long requestId, VisualStateCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        }

        @Override
        public float getScale() {
            return 1f;
        }
    }

    @Test
    public void selectorReachesThePageAndItsElementsAreMasked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        PageWebView webView = new PageWebView(activity);
        root.addView(webView, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(root);
        sdk.setServerUrl("input[name='pin']");
        idleFor(100);
        webView.setRight(200);
        webView.setBottom(200); // Robolectric's WebView keeps no frame of its own

        startSession();
        Received shot = await(EndpointPaths.UPLOAD_IMAGE, r -> true);
        assertNotNull(shot);
        assertTrue(webView.scripts.toString(), webView.scripts.stream().anyMatch(s -> s.contains("querySelectorAll('input[name=\\'pin\\']')")));
        // the capture went the WebView way and counted the element the page reported
        assertNotNull(awaitEvents("Took a screenshot with 1 hidden web elements"));
        Bitmap jpeg = BitmapFactory.decodeByteArray(shot.body, 0, shot.body.length);
        int[] xy = new int[2];
        webView.getLocationOnScreen(xy);
        assertTrue(Color.red(jpeg.getPixel(xy[0] + 30, xy[1] + 25)) < 40); // the element at CSS px (10, 10)-(50, 40)
        assertTrue(Color.red(jpeg.getPixel(xy[0] + 100, xy[1] + 100)) > 200);
    }

    @Test
    public void everyElementOfEverySelectorInEveryWebViewIsMaskedOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        PageWebView[] webViews = new PageWebView[2];
        for (int i = 0; i < 2; i++) {
            webViews[i] = new PageWebView(activity) {
                @Override
                String answer(String script) {
                    if (script.contains("'#cards'")) {
                        return "[[0],[[10,10,50,40],[60,10,100,40]]]";
                    }
                    return script.contains("'#pin'") ? "[[0],[[10,60,50,90]]]" : "{}";
                }
            };
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120, 100);
            params.leftMargin = 130 * i;
            root.addView(webViews[i], params);
        }
        activity.setContentView(root);
        sdk.setServerUrl("#cards");
        sdk.setServerUrl("#pin");
        idleFor(100);
        for (int i = 0; i < 2; i++) {
            webViews[i].setLeft(130 * i);
            webViews[i].setRight(130 * i + 120);
            webViews[i].setBottom(100);
        }

        startSession();
        Received shot = await(EndpointPaths.UPLOAD_IMAGE, r -> true);
        assertNotNull(shot);
        assertNotNull(awaitEvents("Took a screenshot with 2 hidden web elements"));
        Bitmap jpeg = BitmapFactory.decodeByteArray(shot.body, 0, shot.body.length);
        for (PageWebView webView : webViews) {
            int[] xy = new int[2];
            webView.getLocationOnScreen(xy);
            for (int[] element : new int[][] {{30, 25}, {80, 25}, {30, 75}}) {
                assertTrue(Color.red(jpeg.getPixel(xy[0] + element[0], xy[1] + element[1])) < 40);
            }
            assertTrue(Color.red(jpeg.getPixel(xy[0] + 80, xy[1] + 75)) > 200);
        }
        // each capture is decided once: one "Took a screenshot" after each "Installing" (log lines in seq order)
        TreeMap<Integer, String> lines = new TreeMap<>();
        for (JSONObject log : sentEvents(5)) {
            String message = log.optString("message");
            if (message.contains(" seq: ")) {
                lines.put(Integer.parseInt(message.substring(message.lastIndexOf(' ') + 1)), message);
            }
        }
        int decided = 0;
        for (String line : lines.values()) {
            decided = line.startsWith("Installing WebView") ? 0 : decided + (line.startsWith("Took a screenshot") ? 1 : 0);
            assertTrue(lines.values().toString(), decided <= 1);
        }
    }
}
