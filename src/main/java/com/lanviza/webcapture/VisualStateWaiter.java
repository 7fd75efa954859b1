/*
 * Handles a WebView's visual-state reply: it records or compares the WebView's state, only a reply
 * whose id matches decrements the shared pending count, and the reply that reaches zero hands the
 * selector painter to the done callback.
 */
package com.lanviza.webcapture;

import android.webkit.WebView;

class VisualStateWaiter extends WebView.VisualStateCallback {

    private final long requestId;
    private final WebView webView;
    private final VisualStateTask task;

    VisualStateWaiter(VisualStateTask task, WebView webView, long requestId) {
        this.task = task;
        this.webView = webView;
        this.requestId = requestId;
    }

    @Override
    public void onComplete(long replyId) {
        task.webViewPainter.trackWebView(webView);
        if (requestId == replyId) {
            int pending = task.webViewPainter.pendingCount.decrementAndGet();
            if (pending == 0) {
                task.doneCallback.onPainterReady(task.webViewPainter.getPainter());
                task.webViewPainter.trackWebView(webView);
            }
        }
    }
}
