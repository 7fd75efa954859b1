package com.lanviza.gestures;

import android.util.Log;

import com.lanviza.SdkInfo;

/**
 * Counts the view as finished when no draw came within the timeout, and removes its draw listener.
 */
class TimeoutTask implements Runnable {
    final DrawTrigger trigger;

    TimeoutTask(DrawTrigger trigger) {
        this.trigger = trigger;
    }

    @Override
    public void run() {
        synchronized (trigger.listener) {
            // A draw that already happened clears pendingDraw, so this does nothing in that case.
            if (trigger.pendingDraw) {
                trigger.pendingDraw = false;
                new FallbackTask(trigger).run();
                if (trigger.capture.finishedCount.incrementAndGet() >= trigger.capture.views.size()) {
                    Log.d(SdkInfo.sdkName, "Pixel copy timeout");
                    trigger.capture.callback.onFailure();
                }
            }
        }
    }
}
