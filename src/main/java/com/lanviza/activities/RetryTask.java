package com.lanviza.activities;

import java.util.TimerTask;

/**
 * Runs one minute after a failure. If an upload is still in progress, it checks again a minute
 * later.
 */
class RetryTask extends TimerTask {
    final ProvideFeedbackActivity.FeedbackUpload uploadCallback;
    final ResendingUploadTask uploader;

    RetryTask(ResendingUploadTask task, ProvideFeedbackActivity.FeedbackUpload callback) {
        this.uploader = task;
        this.uploadCallback = callback;
    }

    @Override
    public void run() {
        if (!this.uploader.isSending()) {
            // Retries only while a failed copy is still cached.
            if (!this.uploader.isPendingEntryMissing()) {
                // the last task of this timer: its thread ends; a new failure starts a new timer
                this.uploader.timer.cancel();
                this.uploader.callback.send(this.uploadCallback);
                return;
            }
            return;
        }
        // Upload still running: check again later with a fresh task
        this.uploader.timer.schedule(new RetryTask(this.uploader, this.uploadCallback), 60000);
    }
}
