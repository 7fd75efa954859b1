package com.lanviza.modules.logs;

/**
 * Drops lines that are not the app's own output: empty ones and logd's "chatty" summaries.
 */
public class TagFilter {

    private static final String CHATTY_TAG = "chatty";

    public boolean accept(String priority, String tag, String message) {
        if (message == null || message.isEmpty()) {
            return false;
        }
        return !CHATTY_TAG.equals(tag);
    }
}
