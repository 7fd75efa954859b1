package com.lanviza.util.views;

import android.graphics.Rect;
import android.view.View;

/**
 * A view of a known class (ad network) with its screen bounds.
 */
public class ViewInfo {

    private final String network;
    private final View view;
    private final Rect rect;

    public ViewInfo(String network, View view, Rect rect) {
        this.network = network;
        this.view = view;
        this.rect = rect;
    }

    public String getNetwork() {
        return network;
    }

    public View getView() {
        return view;
    }

    public Rect getRect() {
        return rect;
    }

}
