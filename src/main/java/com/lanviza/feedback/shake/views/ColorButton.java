package com.lanviza.feedback.shake.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.Button;

/**
 * Button with color.
 *
 */
@SuppressWarnings("deprecation")
public class ColorButton extends Button {

    private final ColorSelectionListener listener;
    private final int color;
    private boolean selectable;
    private GradientDrawable background = null;
    private final static int strokeWidth = 8;

    public ColorButton(final Context context, final int color, final boolean selected, ColorSelectionListener listener) {
        super(context);
        this.listener = listener;
        this.selectable = selected;
        this.color = color;
        // Used both as the corner radius and the intrinsic size. A radius this large rounds the
        // rectangle into a pill or circle shape.
        final int size = 500;

        // The custom background and stroke handling exist only on API 16 and above. Below that,
        // the button keeps the default background and toggleSelected() does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setCornerRadius(size);
            background.setColor(color);
            background.setSize(size, size);
            background.setStroke(strokeWidth, Color.GREEN);
            setBackground(background);
            toggleSelected();
        }
    }

    private boolean isSelectable() {
        return selectable;
    }

    /**
     * The listener fires on press, not on release, and only while the selectable flag is true.
     */
    @Override
    public void setPressed(final boolean pressed) {
        super.setPressed(pressed);

        if (!pressed) return;

        if (selectable) {
            listener.onColorSelected(this, color);
        }
    }

    /**
     * Flips the selectable flag and updates the green stroke width to match. On API below 16,
     * neither the flag nor the stroke changes.
     */
    public void toggleSelected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // toggle selectable property
            if (isSelectable()) {
                // disable
                selectable = false;
                background.setStroke(strokeWidth, Color.GREEN);
            } else {
                // enable
                selectable = true;
                background.setStroke(0, Color.GREEN);
            }
        }
    }
}
