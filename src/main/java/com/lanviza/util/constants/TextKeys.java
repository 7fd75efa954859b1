package com.lanviza.util.constants;

/**
 * Keys of the feedback preferences read and written through LocalizationUtils: the stored form
 * drafts and session token, and the texts of the feedback screens that may be stored there.
 */
public class TextKeys {
    public static final String EMAIL = "feedbackEmail";
    public static final String FEEDBACK_TEXT = "feedbackText";
    public static final String SESSION_TOKEN = "feedbackSessionToken";

    public static final String FEEDBACK = "textFeedback";
    public static final String CLOSE = "textClose";
    public static final String SEND = "textSend";
    public static final String CANCEL = "textCancel";
    public static final String THANK_YOU = "textThankYou";
    public static final String FILL_IN_FORM = "textFillInForm";
    public static final String SENDING = "textSending";
    public static final String RECORDING_TITLE = "textRecordingTitle";
    public static final String RECORDING_MESSAGE = "textRecordingMessage";
    public static final String START_NOW = "textStartNow";
}
