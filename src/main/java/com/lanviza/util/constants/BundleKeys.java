package com.lanviza.util.constants;

/**
 * Keys of the feedback bundle that ShakeFeedbackManager collects and ProvideFeedbackActivity
 * reads from FeedbackBundleCache; BUNDLE_ID is the intent extra holding the cache id.
 */
public class BundleKeys {
    public static final String BUNDLE_ID = "bundleId";
    public static final String SESSION_TOKEN = "sessionToken";
    public static final String SESSION_KEY = "sessionKey";
    public static final String USE_SESSION = "useSession";
    public static final String API_TOKEN = "apiToken";
    public static final String API_CLIENT = "apiClient";
    public static final String USER_ID = "userId";
    public static final String TESTER_ID = "testerId";
    public static final String SCREEN_NAME = "screenName";
    public static final String TIMESTAMP = "timestamp";
    public static final String UTC_TIMESTAMP = "utcTimestamp";
    public static final String FEEDBACK_OPTIONS = "feedbackOptions";
    public static final String FEEDBACK_VERIFIER = "feedbackVerifier";
    public static final String STATUS_HOLDER = "statusHolder";
    public static final String VIDEO_ENABLED = "videoEnabled";
    public static final String SCREENSHOT = "screenshot";
    public static final String SCREENSHOT_QUALITY = "screenshotQuality";
    public static final String SCREENSHOT_SCALE = "screenshotScale";
    public static final String THEME = "theme";
    public static final String DEVICE_DATA = "deviceData";
    public static final String SESSION_ATTRIBUTES = "sessionAttributes";
    public static final String PLATFORM = "platform";
    public static final String BUNDLE_VERSION = "bundleVersion";
    public static final String BUNDLE_SHORT_VERSION = "bundleShortVersion";
    public static final String BUNDLE_DISPLAY_NAME = "bundleDisplayName";
    public static final String BUNDLE_IDENTIFIER = "bundleIdentifier";
}
