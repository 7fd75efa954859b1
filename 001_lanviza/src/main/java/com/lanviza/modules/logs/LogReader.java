package com.lanviza.modules.logs;

import com.lanviza.util.lifecycle.Pausable;
import com.lanviza.util.lifecycle.Stoppable;

/**
 * Reads this process's log lines on its own thread and hands them to the sink. Lines read while
 * paused are dropped.
 */
public abstract class LogReader implements Pausable, Stoppable {

    protected final LogEventSink sink;
    protected volatile boolean stopped = false;
    private volatile boolean paused = false;

    protected LogReader(LogEventSink sink) {
        this.sink = sink;
    }

    public abstract void start();

    @Override
    public abstract void stop();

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

    protected void deliver(long time, String priority, String tag, String message) {
        if (!paused && !stopped) {
            sink.log(time, priority, tag, message);
        }
    }
}
