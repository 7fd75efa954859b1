package com.lanviza.util.constants;

/**
 * Texts of log lines and toasts.
 */
public class LogMessages {
    public static final String FEEDBACK_SENT = "Feedback sent";
    public static final String FEEDBACK_CANCELLED = "Feedback cancelled";
    public static final String RESENDING_FEEDBACK = "Resending feedback";
    public static final String SHOWING_FEEDBACK_DIALOG = "Showing feedback dialog";
    public static final String OPENING_FEEDBACK = "Opening feedback form";
    public static final String OUT_OF_MEMORY = "Out of memory while taking a screenshot";
    public static final String CAPTURE_FAILED = "Could not capture the screen";
    public static final String SECURITY_ERROR = "Security error while taking a screenshot";
    public static final String GENERAL_ERROR = "Error while taking a screenshot";
    public static final String BLACK_SCREENSHOT = "Screenshot is black, not sending it";
    public static final String ENCRYPTION_FAILED = "Could not encrypt the screenshot";
    public static final String SCREENSHOT_FAILED = "Could not send the screenshot";
}
