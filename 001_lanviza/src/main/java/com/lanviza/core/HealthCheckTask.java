package com.lanviza.core;

import android.os.Environment;

import com.lanviza.events.GenericEvent;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.Pausable;
import com.lanviza.util.lifecycle.Stoppable;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Queues a health event (type 14) per tick: the process memory in use, its limit and the free
 * storage.
 */
public class HealthCheckTask extends TimerTask implements Pausable, Stoppable {

    private final EventQueue eventQueue;
    private volatile boolean paused = false;

    public HealthCheckTask(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public void run() {
        if (paused) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        Map<String, String> data = new HashMap<>(3);
        data.put("memoryUsed", String.valueOf(runtime.totalMemory() - runtime.freeMemory()));
        data.put("memoryMax", String.valueOf(runtime.maxMemory()));
        data.put("freeStorage", String.valueOf(Environment.getDataDirectory().getUsableSpace()));
        eventQueue.enqueue(new GenericEvent(14, data));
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
