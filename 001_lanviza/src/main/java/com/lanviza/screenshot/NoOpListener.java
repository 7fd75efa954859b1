package com.lanviza.screenshot;

/**
 * Upload callback that ignores every event and never reports itself busy.
 */
public class NoOpListener implements ScreenshotUploader.UploadCallback {
    @Override
    public void onStarted() {

    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onResumed() {

    }

    @Override
    public void onScreenshot(ScreenshotData screenshotData) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onCleared() {

    }
}
