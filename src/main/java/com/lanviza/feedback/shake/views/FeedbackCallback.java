package com.lanviza.feedback.shake.views;

import android.view.View;

/**
 * Told about the clicks of the feedback header and the drawing board.
 */
public interface FeedbackCallback {

    void onCloseClicked(View v);

    void onSendClicked(View v);

    void closeDrawingBoard();

    void applyDrawing();

    void discardDrawing();
}
