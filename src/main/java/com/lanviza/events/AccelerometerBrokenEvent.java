package com.lanviza.events;

/**
 * The accelerometer gives no usable readings (type 10).
 */
public class AccelerometerBrokenEvent extends BaseEvent {

    public AccelerometerBrokenEvent() {
        super(10);
    }
}
