package com.lanviza.core;

import com.lanviza.queue.EventQueue;

/**
 * Sends the queued events on every tick.
 */
public class HeartbeatTask extends PeriodicTask {

    private final EventQueue eventQueue;

    public HeartbeatTask(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    void tick() {
        eventQueue.flush();
    }
}
