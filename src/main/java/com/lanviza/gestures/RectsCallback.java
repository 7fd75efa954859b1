/*
 * Carries the saved copy result until the rects provider answers, then calls drawResult with the
 * before-copy rects and the fresh rects, so a change between the two makes the screenshot invalid.
 */
package com.lanviza.gestures;

import android.graphics.Rect;

import java.util.function.Consumer;

class RectsCallback implements Consumer<Rect[]> {
    final CopyFinishedListener listener;
    final int copyResult;

    RectsCallback(CopyFinishedListener listener, int copyResult) {
        this.listener = listener;
        this.copyResult = copyResult;
    }

    @Override
    public void accept(Rect[] rects) {
        listener.drawResult(copyResult, listener.rects, rects);
    }
}
