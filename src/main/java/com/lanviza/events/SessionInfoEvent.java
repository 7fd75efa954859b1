package com.lanviza.events;

/**
 * Session info (type 7); the event itself is the information and carries no data.
 */
public class SessionInfoEvent extends BaseEvent {

    public SessionInfoEvent() {
        super(7);
    }
}
