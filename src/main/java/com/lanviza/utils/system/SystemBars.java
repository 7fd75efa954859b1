package com.lanviza.utils.system;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Window;
import android.view.WindowManager;

/**
 * Heights of the system bars, read from the framework's dimensions.
 */
public class SystemBars {

    /**
     * Height of the navigation bar at the bottom of the screen; 0 when the bar sits at the side
     * (phones in landscape) or the framework has no such dimension.
     */
    public static int getNavigationBarHeight(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && configuration.smallestScreenWidthDp < 600) {
            return 0;
        }
        return getFrameworkDimension(context.getResources(), "navigation_bar_height");
    }

    /**
     * Height of the status bar above the window; 0 when the window is fullscreen.
     */
    public static int getStatusBarHeight(Window window) {
        if (window == null) {
            return 0;
        }
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            return 0;
        }
        return getFrameworkDimension(window.getContext().getResources(), "status_bar_height");
    }

    private static int getFrameworkDimension(Resources resources, String name) {
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
