/*
 * Builds a vertical panel of two rows, with the actions above the colours, and forwards each click
 * to the DrawingToolListener. The colour choice is tracked in currentButton: the first button is
 * created selected and stored there. The shared selection listener toggles the old and new buttons
 * before it reports the colour, so the ring follows the last choice.
 */
package com.lanviza.feedback.shake.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.feedback.ui.FeedbackTheme;
import com.lanviza.localization.text.Localizer;
import com.lanviza.util.views.DisplayUtils;

/**
 * Tool panel of the drawing board: close, discard and apply, and a row of colour buttons. Black,
 * the sketch's starting colour, comes first and is the current one.
 */
public class DrawingToolPanel extends LinearLayout {

    /**
     * Button order follows this array, and only the entry at index 0 starts selected.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.BLUE, Color.YELLOW, Color.WHITE};

    /**
     * Set in the constructor's loop before any button can be pressed, so the selection listener
     * always finds it non-null.
     */
    private ColorButton currentButton;

    public DrawingToolPanel(Activity context, Localizer localizer, FeedbackTheme theme, final DrawingToolListener listener) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(theme.getHeaderBackgroundColor());

        // close, then discard and apply at the right
        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);

        // Labels come from the Localizer by their English key, and each action only forwards its
        // click to the listener.
        actions.addView(createAction(context, localizer.getString("Close"), theme, new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose();
            }
        }));

        View spacer = new View(context);
        // Zero size with weight 1 takes all spare width in the row, which pushes the actions after
        // it to the right edge.
        actions.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1f));

        actions.addView(createAction(context, localizer.getString("Discard"), theme, new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDiscard();
            }
        }));

        actions.addView(createAction(context, localizer.getString("Apply"), theme, new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onApply();
            }
        }));

        addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // colour buttons
        LinearLayout colors = new LinearLayout(context);
        colors.setOrientation(LinearLayout.HORIZONTAL);
        colors.setGravity(Gravity.CENTER);

        ColorSelectionListener selectionListener = new ColorSelectionListener() {
            @Override
            public void onColorSelected(ColorButton button, int color) {
                // The ring moves from the current button to the chosen one, which then ignores
                // presses until another colour is chosen.
                currentButton.toggleSelected();
                // Both toggles happen before currentButton moves, so the old button loses its ring
                // and the new one gains it before the colour is reported.
                button.toggleSelected();
                currentButton = button;
                listener.onColorSelected(color);
            }
        };

        // The button side and margin are taken from DisplayUtils.dpToPx of 32 and 8, and every
        // button gets the same square params.
        int size = (int) DisplayUtils.dpToPx(context, 32);
        int margin = (int) DisplayUtils.dpToPx(context, 8);
        for (int i = 0; i < COLORS.length; i++) {
            // Passing true only for index 0 matches currentButton being set to that same button.
            ColorButton button = new ColorButton(context, COLORS[i], i == 0, selectionListener);
            if (i == 0) {
                currentButton = button;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            colors.addView(button, params);
        }

        // The colour row goes below the actions because it is added to the vertical panel second.
        addView(colors, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Each action is a clickable bold TextView of 16 sp in the header text colour, padded on all
     * sides by DisplayUtils.dpToPx of 12.
     */
    private static TextView createAction(Activity context, String text, FeedbackTheme theme, OnClickListener onClick) {
        TextView action = new TextView(context);
        action.setText(text);
        action.setTextSize(16);
        action.setTypeface(Typeface.DEFAULT_BOLD);
        action.setTextColor(theme.getHeaderTextColor());
        int padding = (int) DisplayUtils.dpToPx(context, 12);
        action.setPadding(padding, padding, padding, padding);
        action.setClickable(true);
        action.setOnClickListener(onClick);
        return action;
    }
}
