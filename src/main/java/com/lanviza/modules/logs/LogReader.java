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
    private final String threadName;
    private Thread thread;

    protected LogReader(LogEventSink sink, String threadName) {
        this.sink = sink;
        this.threadName = threadName;
    }

    /**
     * Starts reading on a daemon thread; a second call does nothing.
     */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads lines until stopped or the source ends.
     */
    protected abstract void read();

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
