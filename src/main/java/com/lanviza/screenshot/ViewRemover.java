/*
 * Detaches the wrapped view from its parent, cast to ViewGroup, when remove() is called.
 */
package com.lanviza.screenshot;

import android.view.View;
import android.view.ViewGroup;

public class ViewRemover implements Removable {

    private View view;

    public ViewRemover(View view) {
        this.view = view;
    }

    @Override
    public void remove() {
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
    }
}
