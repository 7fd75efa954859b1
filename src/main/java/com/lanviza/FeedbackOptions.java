/*
 * Carries the feedback form's settings in final fields copied from a Builder, so an options object
 * does not change after build(). Builder defaults are an empty default text, all three visibility
 * flags true, email not mandatory, and no URL, callback or interceptor. The constructor swaps a
 * null callback for a shared no-op, so getCallback never returns null, while getInterceptor and
 * getFeedbackUrl can. ProvideFeedbackActivity builds default options when none arrive in its
 * bundle, and it and DefaultFeedbackVerifier read the callback, interceptor and email-mandatory
 * flag while sending.
 */
package com.lanviza;

/**
 * Settings of the feedback form, made with {@link Builder}.
 */
public class FeedbackOptions {

    /**
     * Told how the feedback form ended.
     */
    public interface Callback {
        void onFeedbackSent(FeedbackContent content);

        /**
         * ProvideFeedbackActivity's upload handler passes code 1 from its onFailure, so each retry
         * that fails reports again.
         */
        void onFeedbackFailed(int code, FeedbackContent content);

        void onFeedbackCancelled();
    }

    /**
     * May change the content before it is verified and sent.
     */
    public interface Interceptor {
        /**
         * ProvideFeedbackActivity calls this after reading the form and before verification. A
         * null result becomes empty content, and the returned text and email are sanitized.
         */
        FeedbackContent intercept(FeedbackContent content);
    }

    /**
     * Shared no-op, so the activity can call the callback without null checks.
     */
    private static final Callback NO_CALLBACK = new Callback() {
        @Override
        public void onFeedbackSent(FeedbackContent content) {
        }

        @Override
        public void onFeedbackFailed(int code, FeedbackContent content) {
        }

        @Override
        public void onFeedbackCancelled() {
        }
    };

    private final String feedbackUrl;
    private final String defaultText;
    private final boolean emailFieldVisible;
    private final boolean emailMandatory;
    private final boolean recordingButtonVisible;
    private final boolean screenshotButtonVisible;
    private final Callback callback;
    private final Interceptor interceptor;

    private FeedbackOptions(Builder builder) {
        this.feedbackUrl = builder.feedbackUrl;
        this.defaultText = builder.defaultText;
        this.emailFieldVisible = builder.emailFieldVisible;
        this.emailMandatory = builder.emailMandatory;
        this.recordingButtonVisible = builder.recordingButtonVisible;
        this.screenshotButtonVisible = builder.screenshotButtonVisible;
        this.callback = builder.callback == null ? NO_CALLBACK : builder.callback;
        this.interceptor = builder.interceptor;
    }

    /**
     * A URL opened instead of the feedback form, or null for the form.
     */
    public String getFeedbackUrl() {
        return feedbackUrl;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public boolean isEmailFieldVisible() {
        return emailFieldVisible;
    }

    public boolean isEmailMandatory() {
        return emailMandatory;
    }

    public boolean isTakeRecordingButtonVisible() {
        return recordingButtonVisible;
    }

    public boolean isTakeScreenshotButtonVisible() {
        return screenshotButtonVisible;
    }

    public Callback getCallback() {
        return callback;
    }

    public Interceptor getInterceptor() {
        return interceptor;
    }

    public static class Builder {
        private String feedbackUrl;
        /**
         * Starts empty rather than null, so an unset default text is still a string.
         */
        private String defaultText = "";
        private boolean emailFieldVisible = true;
        private boolean emailMandatory = false;
        private boolean recordingButtonVisible = true;
        private boolean screenshotButtonVisible = true;
        private Callback callback;
        private Interceptor interceptor;

        public Builder setFeedbackUrl(String feedbackUrl) {
            this.feedbackUrl = feedbackUrl;
            return this;
        }

        public Builder setDefaultText(String defaultText) {
            this.defaultText = defaultText;
            return this;
        }

        public Builder setEmailFieldVisible(boolean visible) {
            this.emailFieldVisible = visible;
            return this;
        }

        public Builder setEmailMandatory(boolean mandatory) {
            this.emailMandatory = mandatory;
            return this;
        }

        public Builder setTakeRecordingButtonVisible(boolean visible) {
            this.recordingButtonVisible = visible;
            return this;
        }

        public Builder setTakeScreenshotButtonVisible(boolean visible) {
            this.screenshotButtonVisible = visible;
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setInterceptor(Interceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        /**
         * Copies the Builder's current values, so later setter calls do not affect options already
         * built, and one Builder can build several.
         */
        public FeedbackOptions build() {
            return new FeedbackOptions(this);
        }
    }
}
