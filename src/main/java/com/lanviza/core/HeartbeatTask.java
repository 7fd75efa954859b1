/*
 * A periodic task that flushes the shared event queue on each tick, so events queued between ticks
 * are sent together.
 */
package com.lanviza.core;

import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.PeriodicTask;

/**
 * Sends the queued events on every tick.
 */
public class HeartbeatTask extends PeriodicTask {

    private final EventQueue eventQueue;

    public HeartbeatTask(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    protected void tick() {
        eventQueue.flush();
    }
}
