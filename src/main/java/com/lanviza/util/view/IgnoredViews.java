package com.lanviza.util.view;

import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Views whose touches are not recorded as view interactions; held weakly.
 */
public class IgnoredViews {

    private static final Set<View> views = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<View, Boolean>()));

    public static boolean isIgnored(View view) {
        return views.contains(view);
    }
}
