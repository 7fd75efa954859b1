/*
 * Handles a failed upload: each failure cancels any earlier timer, starts a new one and schedules
 * a ResendTask a minute later. That task repeats the original request through the stored
 * UploadCallback, using this same object, so the cycle repeats until a send succeeds.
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

/*package*/
class ResendUpload extends ProvideFeedbackActivity.FeedbackUpload {
    WeakReference<Context> contextRef;
    final ProvideFeedbackActivity activity;
    final ProvideFeedbackActivity.UploadCallback callback;
    Timer timer;
    private TimerTask timerTask;

    ResendUpload(ProvideFeedbackActivity provideFeedbackActivity, HashMap fields, byte[] screenshotBytes, ProvideFeedbackActivity.UploadCallback uploadCallback) {
        provideFeedbackActivity.super(fields, screenshotBytes);

        this.activity = provideFeedbackActivity;
        this.callback = uploadCallback;
        this.contextRef = new WeakReference<Context>(this.activity.getApplicationContext());
    }

    @Override
    public void retry() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // A new timer is created on every retry, because ResendTask cancels the timer before it
        // resends.
        timer = new Timer("lanviza-feedback-uploader");

        timerTask = new ResendTask(this, this);
        timer.schedule(timerTask, DateUtils.MINUTE_IN_MILLIS);
        try {
            // new Handler() binds to the calling thread's Looper and throws on a thread without
            // one; the catch keeps the scheduled resend in place.
            new Handler().post(new ResendToast(this));
        } catch (Throwable ignored) {
        }
        Log.d(SdkInfo.sdkName, "Resending feedback");
    }
}
