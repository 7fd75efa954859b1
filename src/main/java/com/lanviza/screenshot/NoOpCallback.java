/*
 * Ignores every control event: timeout, network loss and sent-screenshot notices all have empty
 * bodies.
 */
package com.lanviza.screenshot;

public class NoOpCallback implements ScreenshotTask.ControlCallback {
    @Override
    public void onTimeout(long after) {

    }

    @Override
    public void onNetworkUnavailable() {

    }

    @Override
    public void onScreenshotSent(int size) {
    }
}
