package com.lanviza.events;

/**
 * Shake detection was turned off (type 11).
 */
public class ShakeDisabledEvent extends BaseEvent {

    public ShakeDisabledEvent() {
        super(11);
    }
}
