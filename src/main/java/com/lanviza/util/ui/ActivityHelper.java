package com.lanviza.util.ui;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window setup shared by the SDK's activities.
 */
public class ActivityHelper {

    /**
     * The window resizes for the soft keyboard, so a form stays reachable while typing;
     * fullscreen also hides the status bar.
     */
    public static void setup(Activity activity, boolean fullscreen) {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
