package com.lanviza.activities;

import android.text.format.DateUtils;

import java.util.TimerTask;

/**
 * Runs one minute after a failure. If an upload is still in progress, it checks again a minute
 * later.
 */
class RetryTask extends TimerTask {
    final ProvideFeedbackActivity.FeedbackUpload upload;
    final ResendingUploadTask resendUpload;

    RetryTask(ResendingUploadTask resendUpload, ProvideFeedbackActivity.FeedbackUpload upload) {
        this.resendUpload = resendUpload;
        this.upload = upload;
    }

    @Override
    public void run() {
        if (!this.resendUpload.isSending()) {
            // Retries only while a failed copy is still cached.
            if (!this.resendUpload.isPendingEntryMissing()) {
                // the last task of this timer: its thread ends; a new failure starts a new timer
                this.resendUpload.timer.cancel();
                this.resendUpload.callback.send(this.upload);
                return;
            }
            return;
        }
        // Upload still running: check again later with a fresh task
        this.resendUpload.timer.schedule(new RetryTask(this.resendUpload, this.upload), DateUtils.MINUTE_IN_MILLIS);
    }
}
