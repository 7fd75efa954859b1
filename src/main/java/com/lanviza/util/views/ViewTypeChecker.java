package com.lanviza.util.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

public class ViewTypeChecker {

    /**
     * True for a ScrollView, ListView or RecyclerView; all of them are ViewGroups.
     */
    public static boolean isScrollable(View view) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        return view instanceof ScrollView || view instanceof ListView || DisplayUtils.isRecyclerView(view);
    }
}
