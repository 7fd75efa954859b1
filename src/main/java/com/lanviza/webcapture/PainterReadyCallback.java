package com.lanviza.webcapture;

import com.lanviza.screenshots.webcapture.painting.Painter;

/**
 * Told when the WebViews are ready to be captured; painter paints the selector overlay, null
 * when there is nothing to paint over the views.
 */
public interface PainterReadyCallback {

    void onPainterReady(Painter painter);
}
