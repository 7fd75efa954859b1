package com.lanviza.core;

import android.os.Process;

import com.lanviza.events.GenericEvent;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.Pausable;
import com.lanviza.util.lifecycle.Stoppable;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Queues a metrics event (type 17) per tick: the CPU time the process used and its thread count.
 */
public class LogCollector extends TimerTask implements Pausable, Stoppable {

    private final EventQueue eventQueue;
    private volatile boolean paused = false;

    public LogCollector(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public void run() {
        if (paused) {
            return;
        }
        Map<String, String> data = new HashMap<>(2);
        data.put("cpuTime", String.valueOf(Process.getElapsedCpuTime()));
        data.put("threads", String.valueOf(Thread.activeCount()));
        eventQueue.enqueue(new GenericEvent(17, data));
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
