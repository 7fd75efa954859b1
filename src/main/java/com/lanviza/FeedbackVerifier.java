package com.lanviza;

/**
 * Checks the feedback before it is sent. When the check fails, the form stays open and shows
 * {@link #getVerificationFailedMessage()} (a generic message when that is null).
 */
public interface FeedbackVerifier {

    boolean verifyFeedback(FeedbackContent content);

    String getVerificationFailedMessage();
}
