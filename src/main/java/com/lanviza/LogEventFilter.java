package com.lanviza;

/**
 * Decides whether a log line is sent; false drops it.
 */
public interface LogEventFilter {

    boolean accept(String priority, String tag, String message);
}
