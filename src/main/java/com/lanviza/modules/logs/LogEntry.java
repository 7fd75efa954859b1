/*
 * Holds a log line's tag, trimmed and never null, together with its message as given.
 */
package com.lanviza.modules.logs;

public class LogEntry {

    public final String tag;
    public final String message;

    public LogEntry(String tag, String message) {
        this.tag = tag != null ? tag.trim() : "";
        this.message = message;
    }
}
