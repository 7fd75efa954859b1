package com.lanviza.util.window;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Finds the root views of the app's windows and the window a view belongs to.
 */
public class ViewUtils {

    /**
     * Root views of every window of the process, in the order the windows were added (top-most
     * last); empty when the window manager cannot be read.
     */
    public static View[] getRootViews() {
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field viewsField = globalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Object views = viewsField.get(global);
            if (views instanceof List) {
                return ((List<?>) views).toArray(new View[0]);
            }
            if (views instanceof View[]) {
                return ((View[]) views).clone();
            }
        } catch (Throwable ignored) {
        }
        return new View[0];
    }

    /**
     * The top-most root view that is shown, or null.
     */
    public static View getRootView() {
        View[] roots = getRootViews();
        for (int i = roots.length - 1; i >= 0; i--) {
            if (roots[i] != null && roots[i].isShown()) {
                return roots[i];
            }
        }
        return null;
    }

    /**
     * The window whose decor view is the view's root; with useActivity, when the decor view does
     * not tell, the window of the Activity of the view's context if the view is in it.
     */
    public static Window findWindow(View view, boolean useActivity) {
        if (view == null) {
            return null;
        }
        View root = view.getRootView();

        try {
            for (Class<?> c = root.getClass(); c != null && c != View.class; c = c.getSuperclass()) {
                try {
                    Field windowField = c.getDeclaredField("mWindow");
                    windowField.setAccessible(true);
                    Object window = windowField.get(root);
                    if (window instanceof Window) {
                        return (Window) window;
                    }
                    break;
                } catch (NoSuchFieldException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        if (useActivity) {
            Context context = view.getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    Window window = ((Activity) context).getWindow();
                    if (window != null && window.peekDecorView() == root) {
                        return window;
                    }
                    return null;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }

        return null;
    }
}
