package com.lanviza.gestures;

import android.graphics.Rect;

import java.util.function.Consumer;

/**
 * Forwards rectangles fetched after the copy, together with the stored copy result, to drawResult.
 */
class RectsCallback implements Consumer<Rect[]> {
    final CopyFinishedListener listener;
    final int code;

    RectsCallback(CopyFinishedListener listener, int code) {
        this.listener = listener;
        this.code = code;
    }

    @Override
    public void accept(Rect[] rects) {
        // Compares the rectangles from before the copy with the fresh ones.
        listener.drawResult(code, listener.rects, rects);
    }
}
