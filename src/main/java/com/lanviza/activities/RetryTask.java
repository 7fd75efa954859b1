package com.lanviza.activities;

import java.util.TimerTask;

/**
 * Runs one minute after a failure. If an upload is still in progress, it checks again a minute
 * later.
 */
class RetryTask extends TimerTask {
    final ProvideFeedbackActivity.FeedbackUpload upload;
    final ResendingUploadTask uploader;

    RetryTask(ResendingUploadTask uploader, ProvideFeedbackActivity.FeedbackUpload upload) {
        this.uploader = uploader;
        this.upload = upload;
    }

    @Override
    public void run() {
        if (!this.uploader.isSending()) {
            // Retries only while a failed copy is still cached.
            if (!this.uploader.isPendingEntryMissing()) {
                // the last task of this timer: its thread ends; a new failure starts a new timer
                this.uploader.timer.cancel();
                this.uploader.callback.send(this.upload);
                return;
            }
            return;
        }
        // Upload still running: check again later with a fresh task
        this.uploader.timer.schedule(new RetryTask(this.uploader, this.upload), 60000);
    }
}
