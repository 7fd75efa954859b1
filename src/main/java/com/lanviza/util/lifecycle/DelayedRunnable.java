package com.lanviza.util.lifecycle;

/**
 * Keeps a strong reference to its object until it runs, so a posted instance keeps the object
 * alive for the delay.
 */
public class DelayedRunnable<T> implements Runnable {

    private T object;

    public DelayedRunnable(T object) {
        this.object = object;
    }

    @Override
    public void run() {
        object = null;
    }
}
