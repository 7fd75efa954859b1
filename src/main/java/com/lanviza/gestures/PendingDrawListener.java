package com.lanviza.gestures;

import android.annotation.SuppressLint;
import android.view.ViewTreeObserver;

@SuppressLint("NewApi")
abstract class PendingDrawListener implements ViewTreeObserver.OnDrawListener {
    /**
     * Starts the fallback timeout that applies if no draw arrives.
     */
    public abstract void schedule();
}
