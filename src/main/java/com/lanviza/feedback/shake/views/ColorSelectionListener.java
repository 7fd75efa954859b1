package com.lanviza.feedback.shake.views;

/**
 * Told when a ColorButton is chosen.
 */
public interface ColorSelectionListener {

    void onColorSelected(ColorButton button, int color);
}
