package com.lanviza.events;

import com.lanviza.screenshot.SequenceCounter;

/**
 * Timed event (type 6): a named occurrence with its own time, a code and the current sequence
 * number of the captures.
 */
public class TimedEvent extends BaseEvent {

    public TimedEvent(String name, String detail, long time, int code, SequenceCounter sequence) {
        super(6);
        putData("name", name);
        putData("detail", detail);
        putData("time", time);
        putData("code", code);
        putData("seq", sequence.get());
    }
}
