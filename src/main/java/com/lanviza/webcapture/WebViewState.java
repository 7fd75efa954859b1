/*
 * Captures a WebView's content and geometry at construction. Two snapshots are equal only when
 * every captured value matches, while hasSameMetrics compares only the geometry, so a caller can
 * tell a layout change from a content change. The changed flag is outside equals and hashCode and
 * moves only through markChanged and reset.
 */
package com.lanviza.webcapture;

import android.webkit.WebView;

import java.util.Objects;

/**
 * Snapshot of a WebView's content (url, title, content height, progress) and metrics (scroll,
 * size, scale, screen location), plus a flag set when a later snapshot differed.
 */
class WebViewState {

    private final String url;
    private final String title;
    private final int contentHeight;
    private final int progress;

    private final int scrollX;
    private final int scrollY;
    private final int width;
    private final int height;
    private final float scale;
    private final int screenX;
    private final int screenY;

    private boolean changed = false;

    /**
     * getUrl and getTitle may return null, which equals handles through Objects.equals.
     */
    WebViewState(WebView webView) {
        this.url = webView.getUrl();
        this.title = webView.getTitle();
        this.contentHeight = webView.getContentHeight();
        this.progress = webView.getProgress();

        this.scrollX = webView.getScrollX();
        this.scrollY = webView.getScrollY();
        this.width = webView.getWidth();
        this.height = webView.getHeight();
        this.scale = webView.getScale();
        int[] location = new int[2];
        // getLocationOnScreen gives the top-left corner in screen coordinates, so moving the
        // WebView within its parent changes screenX and screenY even when its own scroll stays the
        // same.
        webView.getLocationOnScreen(location);
        this.screenX = location[0];
        this.screenY = location[1];
    }

    boolean hasSameMetrics(WebViewState other) {
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the boxed Float that hashCode passes to Objects.hash.
        return scrollX == other.scrollX
                && scrollY == other.scrollY
                && width == other.width
                && height == other.height
                && Float.compare(scale, other.scale) == 0
                && screenX == other.screenX
                && screenY == other.screenY;
    }

    void markChanged() {
        changed = true;
    }

    /**
     * True from construction, and again after reset, until markChanged is called.
     */
    boolean isUnchanged() {
        return !changed;
    }

    void reset() {
        changed = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WebViewState)) {
            return false;
        }
        WebViewState other = (WebViewState) o;
        return Objects.equals(url, other.url)
                && Objects.equals(title, other.title)
                && contentHeight == other.contentHeight
                && progress == other.progress
                && hasSameMetrics(other);
    }

    @Override
    public int hashCode() {
        // hashCode covers the same fields as equals and leaves out changed, so toggling the flag
        // does not move a snapshot between hash buckets.
        return Objects.hash(url, title, contentHeight, progress, scrollX, scrollY, width, height, scale, screenX, screenY);
    }
}
