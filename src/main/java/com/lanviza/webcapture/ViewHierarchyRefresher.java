package com.lanviza.webcapture;

import android.view.View;

import com.lanviza.screenshot.CaptureOptions;

/**
 * Refreshes the views under a root before a capture.
 */
public interface ViewHierarchyRefresher {

    void refresh(View rootView, CaptureOptions options);
}
