package com.lanviza.features.privacy;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanviza.util.window.ViewUtils;

/**
 * Tells whether a window on screen asked not to be captured (FLAG_SECURE).
 */
public class SecureScreenDetector {

    public static boolean isSecureScreen() {
        final View[] roots = ViewUtils.getRootViews();
        if (roots == null) {
            return false;
        }
        for (View root : roots) {
            // Root views carry their window's layout params.
            ViewGroup.LayoutParams params = root.getLayoutParams();
            if (params instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                return true;
            }
        }
        return false;
    }

}
