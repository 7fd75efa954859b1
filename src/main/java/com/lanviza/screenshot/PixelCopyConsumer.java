package com.lanviza.screenshot;

import android.graphics.Rect;

import java.util.function.Consumer;

/**
 * Passes the stored copy result on together with the rects taken before the copy and the new
 * external rects.
 */
class PixelCopyConsumer implements Consumer<Rect[]> {

    final PixelCopyListener listener;

    final int value;

    PixelCopyConsumer(PixelCopyListener listener, int value) {
        this.listener = listener;
        this.value = value;
    }

    @Override
    public void accept(Rect[] rects) {
        listener.onCopyResult(value, this.listener.rects, rects);
    }

}
