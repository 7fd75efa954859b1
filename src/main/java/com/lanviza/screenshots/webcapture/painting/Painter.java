package com.lanviza.screenshots.webcapture.painting;

import android.graphics.Canvas;

/**
 * Paints one layer of a screenshot onto a canvas; previousOverlay is the layer painted before it,
 * which the painter may repaint first (null when there is none).
 */
public interface Painter {

    void paint(Canvas canvas, Painter previousOverlay);
}
