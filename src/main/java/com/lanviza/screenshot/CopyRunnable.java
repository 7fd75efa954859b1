/*
 * Runs the delayed pixel copy for one root view after its draw watcher has seen a draw. It picks
 * the copy source: a lone SurfaceView child is copied directly when it is a Flutter view or its
 * screen coverage reaches the configured threshold; otherwise the whole window is copied. Each
 * early exit counts as one finished copy on the owner's shared counter. The owner reports failure
 * when an increment brings that counter to the number of root views.
 */
package com.lanviza.screenshot;

import android.util.Log;
import android.view.SurfaceView;
import android.view.Window;

import com.lanviza.SdkInfo;
import com.lanviza.util.views.DisplayUtils;

import java.util.List;

class CopyRunnable implements Runnable {

    final ViewDrawWatcher watcher;

    CopyRunnable(ViewDrawWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        Window window = watcher.windowRef.get();
        // failed is set when the fallback posting on the main looper threw. The window is held
        // weakly, so it may already be gone by the time this runs.
        if (watcher.failed || window == null || window.peekDecorView() == null) {
            if (watcher.owner.completedCopies.incrementAndGet() >= watcher.owner.views.size()) {
                Log.d(SdkInfo.sdkName, "Window is not ready for pixel copy");
                watcher.owner.callback.onFailure();
            }
            return;
        }

        try {
            List<SurfaceView> children = DisplayUtils.findViewsOfType(watcher.view, SurfaceView.class);
            boolean fullScreen = false;

            // Only exactly one SurfaceView qualifies; zero or several children always fall back to
            // the window copy.
            if (children.size() == 1) {
                SurfaceView surface = children.get(0);
                String name = surface.getClass().getName();

                if (name.startsWith(PixelCopyScreenshotCapturer.FLUTTER_VIEW_PREFIX)) {
                    fullScreen = true;
                } else {
                    float area = DisplayUtils.getScreenCoverage(surface);
                    if (area >= watcher.owner.options.getSurfaceAreaThreshold()) {
                        fullScreen = true;
                    }
                }
            }

            if (fullScreen) {
                // get(0) is the surface checked above, since fullScreen is only set when the list
                // holds one item.
                watcher.owner.copyFromSurfaceView(children.get(0), watcher.bitmap, watcher.viewRecords, watcher.timestamp);
            } else {
                watcher.owner.copyFromWindow(window, watcher.bitmap, watcher.viewRecords, watcher.timestamp);
            }
        } catch (IllegalArgumentException e) {
            // invalid/unusable target
            if (watcher.owner.completedCopies.incrementAndGet() >= watcher.owner.views.size()) {
                Log.d(SdkInfo.sdkName, "Illegal pixel copy request", e);
                watcher.owner.callback.onFailure();
            }
        }
    }
}
