package com.lanviza.session.log;

import com.lanviza.events.Event;

/**
 * Receives log lines of the capture code.
 */
public interface Logger {

    void log(Event.Level level, String message);
}
