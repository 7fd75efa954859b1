package com.lanviza.gestures;

import android.annotation.SuppressLint;

/**
 * Removes the trigger's draw listener from its view, once, whichever path posts it first.
 */
class FallbackTask implements Runnable {
    final DrawTrigger trigger;
    private boolean removed = false;

    FallbackTask(DrawTrigger trigger) {
        this.trigger = trigger;
    }

    @SuppressLint("NewApi")
    @Override
    public synchronized void run() {
        if (removed || trigger.view.getViewTreeObserver() == null) {
            return;
        }
        removed = true;
        trigger.view.getViewTreeObserver().removeOnDrawListener(trigger.listener);
    }
}
