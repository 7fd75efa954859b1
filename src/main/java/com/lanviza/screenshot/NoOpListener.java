/*
 * Every upload event here is an empty method and shouldWait always answers false, so it serves
 * wherever an UploadCallback must be given but no reaction to uploads is wanted.
 */
package com.lanviza.screenshot;

/**
 * Upload callback that ignores every event and never reports itself busy.
 */
public class NoOpListener implements ScreenshotUploader.UploadCallback {
    @Override
    public void onUploadSucceeded() {

    }

    @Override
    public boolean shouldWait() {
        return false;
    }

    @Override
    public void onPixelsEmpty() {

    }

    @Override
    public void onBitmapEmpty() {

    }

    @Override
    public void onSameScreenshot() {

    }

    @Override
    public void onUploadPending(Upload upload) {

    }

    @Override
    public void onBlackScreenshot() {

    }

    @Override
    public void onSkippedForSafety() {

    }
}
