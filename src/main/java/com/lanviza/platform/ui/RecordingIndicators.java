/*
 * show builds a red oval view, blinking when the style asks for it, wraps it in an OverlayDialog
 * at the top end of the activity and records it in a static field; hide and
 * RecordingIndicator.stop release dialogs and clear that field. The field is read and written only
 * under the class lock, while hide releases the dialog outside it. Only one indicator is tracked:
 * a show that finds a live activity first hides the one before.
 */
package com.lanviza.platform.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.lanviza.SdkInfo;
import com.lanviza.ui.OverlayDialog;

/**
 * The dot that tells the user the session is being recorded, shown in an OverlayDialog over the
 * current activity.
 */
public class RecordingIndicators {

    public enum IndicatorStyle {
        BLINKING_DOT
    }

    private static final int DOT_SIZE_DP = 12;
    private static final int BLINK_MS = 600;

    private static RecordingIndicator current;

    /**
     * A shown indicator; stop() removes it.
     */
    public static class RecordingIndicator {

        private final OverlayDialog dialog;

        RecordingIndicator(OverlayDialog dialog) {
            this.dialog = dialog;
        }

        public void stop() {
            dialog.release();
            synchronized (RecordingIndicators.class) {
                // An older indicator stopped after a newer one was shown releases only its own
                // dialog and leaves current pointing at the newer one.
                if (current == this) {
                    current = null;
                }
            }
        }
    }

    /**
     * Shows the indicator over the activity of the given view, replacing any shown one. Returns
     * null when the view has no activity. Call on the main thread.
     */
    public static RecordingIndicator show(View view, IndicatorStyle style, final Runnable onTap) {
        Activity activity = view != null ? findActivity(view.getContext()) : null;
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        // The previous indicator is removed before the new dialog is shown, so if showing then
        // fails no indicator remains.
        hide();

        // Converts 12 dp to pixels and truncates the result: at density 2.0 that is 24 px, at 1.5
        // it is 18.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DOT_SIZE_DP,
                activity.getResources().getDisplayMetrics());

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.RED);

        View dot = new View(activity);
        dot.setBackground(shape);
        dot.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        dot.setMinimumWidth(size);
        dot.setMinimumHeight(size);

        if (style == IndicatorStyle.BLINKING_DOT) {
            // Fades between full and 20% opacity over 600 ms each way, so one full blink takes
            // 1200 ms and repeats until the view goes; a null style gives a steady dot.
            AlphaAnimation blink = new AlphaAnimation(1.0f, 0.2f);
            blink.setDuration(BLINK_MS);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            dot.startAnimation(blink);
        }

        if (onTap != null) {
            dot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTap.run();
                }
            });
        }

        OverlayDialog dialog = new OverlayDialog(activity, dot, Gravity.TOP | Gravity.END);
        try {
            dialog.show();
        } catch (RuntimeException e) {
            Log.w(SdkInfo.sdkName, "Could not show the recording indicator", e);
            return null;
        }

        RecordingIndicator indicator = new RecordingIndicator(dialog);
        synchronized (RecordingIndicators.class) {
            current = indicator;
        }
        return indicator;
    }

    /**
     * Removes the shown indicator, if any.
     */
    public static void hide() {
        RecordingIndicator shown;
        synchronized (RecordingIndicators.class) {
            shown = current;
            current = null;
        }
        if (shown != null) {
            shown.dialog.release();
        }
    }

    private static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers until one is an Activity; reaching a base context that is
        // not a ContextWrapper ends the search with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
