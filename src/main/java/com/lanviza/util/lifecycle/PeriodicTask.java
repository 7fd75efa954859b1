package com.lanviza.util.lifecycle;

import java.util.TimerTask;

/**
 * A periodic task on the session's timer: a paused task skips its ticks, a stopped one is cancelled.
 */
public abstract class PeriodicTask extends TimerTask implements Pausable, Stoppable {

    private volatile boolean paused = false;

    /**
     * The work of one tick.
     */
    protected abstract void tick();

    @Override
    public void run() {
        if (!paused) {
            tick();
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
