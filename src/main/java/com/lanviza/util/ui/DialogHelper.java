package com.lanviza.util.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.widget.Button;

/**
 * Builds, themes and closes the SDK's dialogs.
 */
public class DialogHelper {

    public static AlertDialog.Builder newBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static ProgressDialog newProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    public static void dismiss(DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Gives the buttons of a shown dialog the accent colour of its theme.
     */
    public static void applyTheme(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        TypedArray attributes = dialog.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            if (!attributes.hasValue(0)) {
                return;
            }
            int color = attributes.getColor(0, 0);
            int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            for (int which : buttons) {
                Button button = dialog.getButton(which);
                if (button != null) {
                    button.setTextColor(color);
                }
            }
        } finally {
            attributes.recycle();
        }
    }
}
