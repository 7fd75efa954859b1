package com.lanviza.feedback.ui.views;

import android.graphics.Color;

import com.lanviza.feedback.ui.FeedbackTheme;

/**
 * Theme used when the device is in night mode.
 */
public class DarkFeedbackTheme implements FeedbackTheme {

    @Override
    public int getBackgroundColor() {
        return 0xFF121212;
    }

    @Override
    public int getHeaderBackgroundColor() {
        return 0xFF2C2C2C;
    }

    @Override
    public int getHeaderTextColor() {
        return Color.WHITE;
    }
}
