/*
 * Schedules a retry of a feedback upload one minute later on a fresh named timer, replacing any
 * earlier timer, then posts a resend toast and logs it; the scheduled RetryTask hands this object
 * back to the callback once no send is in progress.
 */
package com.lanviza.activities;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import com.lanviza.SdkInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

class ResendingUploadTask extends ResendUpload {
    WeakReference<Context> appContextRef;
    final ProvideFeedbackActivity.UploadCallback callback;
    final ProvideFeedbackActivity owner;
    Timer timer;
    private TimerTask retryTask;

    ResendingUploadTask(ProvideFeedbackActivity activity, HashMap<String, String> fields, byte[] screenshotBytes, ProvideFeedbackActivity.UploadCallback retryCallback) {
        super(activity, fields, screenshotBytes, retryCallback);
        this.owner = activity;
        this.callback = retryCallback;
        this.appContextRef = new WeakReference<>(this.owner.getApplicationContext());
    }

    @Override
    public void retry() {
        // Cancelling the earlier timer stops its thread, so only one retry cycle is pending at a
        // time.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
        }
        this.timer = new Timer("lanviza-feedback-uploader");
        // This object is passed twice: as the state RetryTask checks and as the upload it resends.
        this.retryTask = new RetryTask(this, this);
        this.timer.schedule(this.retryTask, DateUtils.MINUTE_IN_MILLIS);
        try {
            // new Handler() throws on a thread without a Looper; catching it keeps the scheduled
            // retry in place.
            new Handler().post(new ResendToast(this));
        } catch (Throwable ignored) {
        }
        Log.d(SdkInfo.sdkName, "Resending feedback");
    }
}
