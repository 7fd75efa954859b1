/*
 * Runs after a view's first draw and picks the copy source. It copies a single SurfaceView when it
 * is the only one in the view tree and it either has a Flutter view class or covers at least the
 * configured share of the screen. Otherwise it copies the whole window.
 */
package com.lanviza.gestures;

import android.util.Log;
import android.view.SurfaceView;
import android.view.Window;

import com.lanviza.SdkInfo;
import com.lanviza.util.views.DisplayUtils;

import java.util.List;

class CopyTask implements Runnable {
    final DrawTrigger trigger;

    CopyTask(DrawTrigger trigger) {
        this.trigger = trigger;
    }

    @Override
    public void run() {
        final Window window = trigger.windowRef.get();
        // A failed trigger, a collected window or a missing decor view cannot be copied, so the
        // view only counts as finished.
        if (!trigger.failed && window != null && window.peekDecorView() != null) {
            try {
                List<SurfaceView> surfaces = DisplayUtils.findViewsOfType(trigger.view, SurfaceView.class);
                // For example, with 0 or 2 SurfaceViews the window is copied; with exactly 1
                // covering less than the threshold and not a Flutter class, the window is copied
                // too.
                boolean shouldCopySurface =
                        surfaces.size() == 1 && (surfaces.get(0).getClass().getName().startsWith(PixelCopyCapture.FLUTTER_VIEW_PREFIX) || DisplayUtils.getScreenCoverage(surfaces.get(0)) >= trigger.capture.settings.getSurfaceAreaThreshold());
                if (shouldCopySurface) {
                    trigger.capture.copySurfaceView(surfaces.get(0), trigger.bitmap, trigger.hiddenViews, trigger.timeStarted);
                } else {
                    trigger.capture.copyWindow(window, trigger.bitmap, trigger.hiddenViews, trigger.timeStarted);
                }
            } catch (IllegalArgumentException iae) {
                // PixelCopy.request can throw IllegalArgumentException; the view is still counted
                // so the total can complete.
                if (trigger.capture.finishedCount.incrementAndGet() >= trigger.capture.views.size()) {
                    Log.d(SdkInfo.sdkName, "Illegal pixel copy request", iae);
                    trigger.capture.callback.onFailure();
                }
            }
        } else {
            if (trigger.capture.finishedCount.incrementAndGet() >= trigger.capture.views.size()) {
                Log.d(SdkInfo.sdkName, "Window is not ready for pixel copy");
                trigger.capture.callback.onFailure();
            }
        }
    }
}
