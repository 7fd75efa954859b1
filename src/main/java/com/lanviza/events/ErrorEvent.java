package com.lanviza.events;

/**
 * Error (type 9) with its code, for example 29 for an encryption failure.
 */
public class ErrorEvent extends BaseEvent {

    public ErrorEvent(int code) {
        super(9);
        putData("code", code);
    }
}
