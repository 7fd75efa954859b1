/*
 * Detaches a watcher's draw listener from its view's tree observer. The removed flag makes a
 * second run of the same instance do nothing.
 */
package com.lanviza.screenshot;

import android.annotation.SuppressLint;
import android.os.Build;

class RemoveListenerRunnable implements Runnable {

    final ViewDrawWatcher watcher;

    private boolean removed;

    RemoveListenerRunnable(ViewDrawWatcher watcher) {
        this.watcher = watcher;
        removed = false;
    }

    @SuppressLint("NewApi")
    @Override
    public synchronized void run() {
        if (removed) {
            return;
        }
        // A null observer leaves removed false, so a later run of this instance can still try.
        if (watcher.view.getViewTreeObserver() == null) {
            return;
        }
        removed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            watcher.view.getViewTreeObserver().removeOnDrawListener(watcher.listener);
        }
    }
}
