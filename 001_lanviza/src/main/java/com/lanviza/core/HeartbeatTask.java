package com.lanviza.core;

import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.Pausable;
import com.lanviza.util.lifecycle.Stoppable;

import java.util.TimerTask;

/**
 * Sends the queued events on every tick.
 */
public class HeartbeatTask extends TimerTask implements Pausable, Stoppable {

    private final EventQueue eventQueue;
    private volatile boolean paused = false;

    public HeartbeatTask(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public void run() {
        if (!paused) {
            eventQueue.flush();
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void stop() {
        cancel();
    }
}
