/*
 * Forwards rectangles from an external capture to a pixel copy listener, together with the stored
 * copy result and the listener's own rectangles.
 */
package com.lanviza.screenshot;

import android.graphics.Rect;

import java.util.function.Consumer;

class PixelCopyConsumer implements Consumer<Rect[]> {

    final PixelCopyListener listener;

    final int copyResult;

    PixelCopyConsumer(PixelCopyListener listener, int copyResult) {
        this.listener = listener;
        this.copyResult = copyResult;
    }

    @Override
    public void accept(Rect[] rects) {
        listener.onCopyResult(copyResult, this.listener.rects, rects);
    }

}
