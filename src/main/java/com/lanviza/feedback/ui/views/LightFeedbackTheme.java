package com.lanviza.feedback.ui.views;

import android.graphics.Color;

import com.lanviza.feedback.ui.FeedbackTheme;

/**
 * Theme used when the device is not in night mode.
 */
public class LightFeedbackTheme implements FeedbackTheme {

    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public int getHeaderBackgroundColor() {
        return 0xFF3F51B5;
    }

    @Override
    public int getHeaderTextColor() {
        return Color.WHITE;
    }
}
