package com.lanviza.screenshot;

import android.util.Log;

import com.lanviza.SdkInfo;

/**
 * Fires when no draw arrived in time and removes the draw listener; the awaitingDraw flag,
 * checked under the watcher lock, ensures only one of timeout or draw proceeds.
 */
class TimeoutRunnable implements Runnable {

    final ViewDrawWatcher watcher;

    TimeoutRunnable(ViewDrawWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        synchronized (watcher.listener) {
            if (!watcher.awaitingDraw) {
                return;
            }

            watcher.awaitingDraw = false;
            new RemoveListenerRunnable(watcher).run();
            if (watcher.owner.completedCopies.incrementAndGet() >= watcher.owner.views.size()) {
                Log.d(SdkInfo.sdkName, "Pixel copy timeout");
                watcher.owner.callback.onFailure();
            }
        }
    }
}
