package com.lanviza.events;

/**
 * Session restart (type 8) with the code of the reply that caused it.
 */
public class SessionRestartEvent extends BaseEvent {

    public SessionRestartEvent(int code) {
        super(8);
        putData("code", code);
    }
}
