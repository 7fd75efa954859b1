package com.lanviza.screenshot;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread safe running number for captures, uploads and their log lines.
 */
public class SequenceCounter {

    private final AtomicInteger value = new AtomicInteger(0);

    public int next() {
        return value.incrementAndGet();
    }

    public int get() {
        return value.get();
    }

    public void reset() {
        value.set(0);
    }

}
