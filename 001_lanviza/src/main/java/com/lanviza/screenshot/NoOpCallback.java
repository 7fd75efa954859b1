package com.lanviza.screenshot;

/**
 * Control callback whose methods all do nothing.
 */
public class NoOpCallback implements CaptureScheduler.ControlCallback {
    @Override
    public void setInterval(long interval) {

    }

    @Override
    public void start() {

    }

    @Override
    public void setMode(int mode) {
    }
}
