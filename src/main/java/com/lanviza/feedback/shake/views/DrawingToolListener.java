package com.lanviza.feedback.shake.views;

/**
 * Told about the choices made on the drawing tool panel.
 */
public interface DrawingToolListener {

    void onColorSelected(int color);

    void onApply();

    void onDiscard();

    void onClose();
}
