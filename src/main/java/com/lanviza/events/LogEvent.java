package com.lanviza.events;

/**
 * Log line (type 2); timestamp is the line's time relative to the session start.
 */
public class LogEvent extends BaseEvent {

    public LogEvent(double timestamp, String priority, String tag, String message) {
        super(2);
        putData("timestamp", timestamp);
        putData("priority", priority);
        putData("tag", tag);
        putData("message", message);
    }
}
