package com.lanviza.screenshot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.lanviza.screenshots.webcapture.painting.Painter;
import com.lanviza.util.views.DisplayUtils;
import com.lanviza.util.views.ViewInfo;
import com.lanviza.webcapture.PainterReadyCallback;

import java.util.List;

/**
 * Draws the root views into the canvas, each at its screen offset, and paints the hidden views
 * black; a WebView selector painter, when given, paints over the result. Runs on the main thread.
 */
public class CanvasCapture implements PainterReadyCallback {

    private final Canvas canvas;
    private final List<View> views;
    private final List<ViewInfo> viewInfos;
    private final HiddenViewRegistry hiddenViews;
    private final CaptureOptions options;

    /**
     * Repaints the views; handed to the selector painter as the overlay below its own.
     */
    private final Painter viewsPainter = new Painter() {
        @Override
        public void paint(Canvas canvas, Painter previousOverlay) {
            drawViews(canvas);
        }
    };

    public CanvasCapture(Canvas canvas, List<View> views, List<ViewInfo> viewInfos, HiddenViewRegistry hiddenViews, CaptureOptions options) {
        this.canvas = canvas;
        this.views = views;
        this.viewInfos = viewInfos;
        this.hiddenViews = hiddenViews;
        this.options = options;
    }

    @Override
    public void onPainterReady(Painter painter) {
        drawViews(canvas);

        for (View root : views) {
            viewInfos.addAll(DisplayUtils.collectViewInfos(root));
        }

        if (painter != null) {
            painter.paint(canvas, viewsPainter);
        }
    }

    /**
     * Roots are drawn in list order, so a later window covers an earlier one together with its
     * masks.
     */
    private void drawViews(Canvas canvas) {
        Paint black = new Paint();
        black.setColor(Color.BLACK);

        for (View root : views) {
            int[] location = new int[2];
            root.getLocationOnScreen(location);

            int saved = canvas.save();
            canvas.translate(location[0], location[1]);
            root.draw(canvas);
            canvas.restoreToCount(saved);

            maskHiddenViews(canvas, root, black);
        }
    }

    /**
     * A hidden view is covered as a whole, so its children are not visited.
     */
    private void maskHiddenViews(Canvas canvas, View view, Paint black) {
        if (hiddenViews.isViewHidden(view)) {
            if (!options.maskVisibleOnly() || view.isShown()) {
                canvas.drawRect(DisplayUtils.getScreenBounds(view), black);
            }
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                maskHiddenViews(canvas, group.getChildAt(i), black);
            }
        }
    }
}
