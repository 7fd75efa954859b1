package com.lanviza.activities;

import android.text.format.DateUtils;

import java.util.TimerTask;

/*package*/
class ResendTask extends TimerTask {
    final ResendUpload resendUpload;
    final ProvideFeedbackActivity.FeedbackUpload upload;

    ResendTask(ResendUpload resendUpload, ProvideFeedbackActivity.FeedbackUpload feedbackUpload) {
        this.resendUpload = resendUpload;
        this.upload = feedbackUpload;
    }

    @Override
    public void run() {
        // A TimerTask cannot be scheduled twice, so a fresh task checks again one minute later
        // while a send is still in progress.
        if (resendUpload.isSending()) {
            resendUpload.timer.schedule(new ResendTask(resendUpload, upload), DateUtils.MINUTE_IN_MILLIS);
        } else {
            // Skips the resend once a successful send has removed the stored entry.
            if (!resendUpload.isPendingEntryMissing()) {
                // the last task of this timer: its thread ends; a new failure starts a new timer
                resendUpload.timer.cancel();
                resendUpload.callback.send(upload);
            }
        }
    }
}
