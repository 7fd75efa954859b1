/*
 * Called by MonitoredShakeDetector once for each shake it reports.
 */
package com.lanviza.feedback.shake;

public interface ShakeListener {
    void onShake();
}
