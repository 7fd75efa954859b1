package com.lanviza.webcapture;

import android.view.View;

import com.lanviza.screenshot.CaptureOptions;
import com.lanviza.util.views.DisplayUtils;

import java.lang.reflect.Method;

/**
 * Calls requestLayout() on every ConstraintLayout found in the view hierarchy.
 * ConstraintLayout is looked up by reflection, so nothing happens when it is not on the classpath.
 */
public class LayoutRequester implements ViewHierarchyRefresher {

    private Class constraintLayoutClass = null;
    private Method requestLayoutMethod = null;

    /**
     * Any failure leaves both fields null, which disables refresh instead of throwing.
     */
    public LayoutRequester() {
        try {
            constraintLayoutClass = Class.forName("androidx.constraintlayout.widget.ConstraintLayout");
            requestLayoutMethod = constraintLayoutClass.getMethod("requestLayout");
        } catch (Throwable ignored) { }
    }

    private void requestLayoutOn(View layout) {
        try {
            requestLayoutMethod.invoke(layout);
        } catch (Throwable ignored) { }
    }

    @Override
    public void refresh(View rootView, CaptureOptions options) {
        // Only refresh when the options ask for it and if reflection succeeded
        if (options.isRelayoutEnabled() && constraintLayoutClass != null && requestLayoutMethod != null) {
            // Matches by runtime class, so only views of the loaded ConstraintLayout class are
            // relaid out.
            for (Object layout : DisplayUtils.findViewsOfType(rootView, constraintLayoutClass)) {
                requestLayoutOn((View) layout);
            }
        }
    }
}
