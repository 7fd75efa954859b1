/*
 * Shows a long toast saying feedback is being resent, using the weakly held application context;
 * any failure, including a cleared context, is ignored.
 */
package com.lanviza.activities;

import android.widget.Toast;

import com.lanviza.util.constants.LogMessages;

/*package*/
class ResendToast implements Runnable {
    final ResendUpload resendUpload;

    ResendToast(ResendUpload resendUpload) {
        this.resendUpload = resendUpload;
    }

    @Override
    public void run() {
        try {
            Toast.makeText(resendUpload.contextRef.get(), LogMessages.RESENDING_FEEDBACK, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
        }
    }
}
