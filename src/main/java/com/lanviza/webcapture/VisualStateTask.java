package com.lanviza.webcapture;

import android.view.View;
import android.webkit.WebView;

import com.lanviza.util.views.DisplayUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs once every mutation observer is installed: asks each WebView for a visual state callback
 * and counts each request as pending; the waiters hand over the painter when the last one answers.
 */
class VisualStateTask implements WebViewPainter.CompletionCallback {

    private static final AtomicLong requestIds = new AtomicLong(0);

    final WebViewPainter webViewPainter;
    final PainterReadyCallback doneCallback;
    private final List<View> views;

    VisualStateTask(WebViewPainter webViewPainter, List<View> views, PainterReadyCallback doneCallback) {
        this.webViewPainter = webViewPainter;
        this.views = views;
        this.doneCallback = doneCallback;
    }

    @Override
    public void onReady() {
        for (View root : views) {
            for (WebView webView : DisplayUtils.findViewsOfType(root, WebView.class)) {
                long requestId = requestIds.incrementAndGet();
                webViewPainter.pendingCount.incrementAndGet();
                webView.postVisualStateCallback(requestId, new VisualStateWaiter(this, webView, requestId));
            }
        }
    }
}
