package com.lanviza.modules.logs;

/**
 * Receives the lines a LogReader reads.
 */
public interface LogEventSink {

    /**
     * @param time     epoch ms of the line
     * @param priority one of V, D, I, W, E, F, A
     */
    void log(long time, String priority, String tag, String message);

    /**
     * The reader could not read (more) lines.
     */
    void onFailure();
}
