package com.lanviza.activities;

import android.text.TextUtils;
import android.util.Patterns;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;

/**
 * Used when no custom verifier is set: the text must not be empty, and the email must be a valid
 * address when the options make it mandatory. Its message is null, so the form shows its own.
 */
class DefaultFeedbackVerifier implements FeedbackVerifier {

    private final FeedbackOptions options;

    DefaultFeedbackVerifier(FeedbackOptions options) {
        this.options = options;
    }

    @Override
    public boolean verifyFeedback(FeedbackContent content) {
        if (content == null || TextUtils.isEmpty(content.getText())) {
            return false;
        }

        if (options != null && options.isEmailMandatory()) {
            String email = content.getEmail();
            return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }

        return true;
    }

    @Override
    public String getVerificationFailedMessage() {
        return null;
    }
}
