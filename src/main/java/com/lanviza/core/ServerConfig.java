/*
 * Holds the endpoint method names as constants, plus one helper that cuts a URL down to what may
 * appear in a log line.
 */
package com.lanviza.core;

/**
 * Names of the server's endpoints, passed as the "method" of each request.
 */
public class ServerConfig {

    public static class EndpointPaths {
        public static final String START_SESSION = "startSession";
        public static final String END_SESSION = "endSession";
        public static final String FEEDBACK = "addUserFeedback";
        public static final String ANONYMOUS_FEEDBACK = "addAnonymousUserFeedback";
        public static final String CRASH_LOG = "addCrash";
        public static final String BUILD_INFO = "addBuildInfo";
        public static final String CHECK_DISTRIBUTION = "checkDistribution";
        public static final String AUDIO_SAMPLE = "addAudioSample";
        public static final String UPLOAD_IMAGE = "addScreenshot";
        public static final String UPLOAD_BINARY = "addEncryptedScreenshot";
        public static final String EVENTS = "addEvents";
        public static final String FILE = "addFile";
        public static final String SESSION_DATA = "addSessionData";
        public static final String SESSION_INFO = "addSessionInfo";
        public static final String RAW = "addRawData";
    }

    /**
     * The URL as shown in log lines: without its query and fragment, so no parameters are logged.
     */
    public static String getDisplayUrl(String url) {
        // Null passes through, so callers can log an unset URL without checking it first.
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = url.indexOf('#');
        // The URL ends at whichever of '?' or '#' comes first. For example, "a/b?x=1#f" cuts at
        // '?' to give "a/b", and "a/b#f?x" cuts at '#'.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }
}
