package com.lanviza.screenshot;

import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import com.lanviza.util.views.DisplayUtils;

import java.lang.ref.WeakReference;

/**
 * A hidden view found for one capture, with the rect to black out.
 */
public class ViewRecord {

    private final WeakReference<View> viewRef;
    // Screen bounds at construction; a record whose view moved since is no longer captured.
    private final Rect initialRect;
    public Rect rect;

    public ViewRecord(View view) {
        this.viewRef = new WeakReference<>(view);
        this.rect = DisplayUtils.getScreenBounds(view);
        this.initialRect = new Rect(rect);
    }

    public boolean isVisible() {
        final View view = viewRef.get();
        return view != null && view.isShown();
    }

    public boolean isCaptured() {
        final View view = viewRef.get();
        return view != null && view.getWindowToken() != null && initialRect.equals(DisplayUtils.getScreenBounds(view));
    }

    /**
     * Window bounds moved by the window's offset, or screen bounds when there is no window.
     */
    public void updateRect(Window window, int offsetX, int offsetY) {
        final View view = viewRef.get();
        if (view == null) {
            return;
        }
        if (window == null) {
            rect = DisplayUtils.getScreenBounds(view);
        } else {
            Rect bounds = DisplayUtils.getWindowBounds(view);
            bounds.offset(offsetX, offsetY);
            rect = bounds;
        }
    }

}
