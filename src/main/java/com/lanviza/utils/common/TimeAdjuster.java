package com.lanviza.utils.common;

/**
 * Turns a log line's time into seconds since the session start.
 */
public class TimeAdjuster {

    /**
     * A time of 0 (no session) or before the start gives 0.
     */
    public double adjust(long time, long startTime) {
        if (time <= 0 || time < startTime) {
            return 0;
        }
        return (time - startTime) / 1000.0;
    }
}
