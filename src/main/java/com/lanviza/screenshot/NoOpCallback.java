package com.lanviza.screenshot;

/**
 * Control callback whose methods all do nothing.
 */
public class NoOpCallback implements ScreenshotTask.ControlCallback {
    @Override
    public void onTimeout(long interval) {

    }

    @Override
    public void start() {

    }

    @Override
    public void setMode(int mode) {
    }
}
