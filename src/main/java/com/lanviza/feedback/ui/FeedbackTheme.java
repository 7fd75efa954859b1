package com.lanviza.feedback.ui;

/**
 * Colours of the feedback screen. The header colours also serve the form's buttons and the
 * drawing tools.
 */
public interface FeedbackTheme {

    int getBackgroundColor();

    int getHeaderBackgroundColor();

    int getHeaderTextColor();
}
