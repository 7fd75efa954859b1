/*
 * A periodic task whose tick samples process memory and storage and queues them as one event. It
 * sends nothing itself; the queue's flush does that.
 */
package com.lanviza.core;

import android.os.Environment;

import com.lanviza.events.GenericEvent;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.PeriodicTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Queues a health event (type 14) per tick: the process memory in use, its limit and the free
 * storage.
 */
public class HealthCheckTask extends PeriodicTask {

    private final EventQueue eventQueue;

    public HealthCheckTask(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    protected void tick() {
        Runtime runtime = Runtime.getRuntime();
        Map<String, String> data = new HashMap<>(3);
        // Heap in use is the allocated total minus its free part. For example, 48 MB allocated
        // with 16 MB free gives 32 MB.
        data.put("memoryUsed", String.valueOf(runtime.totalMemory() - runtime.freeMemory()));
        data.put("memoryMax", String.valueOf(runtime.maxMemory()));
        // Usable bytes on the data partition. All three values go as decimal strings.
        data.put("freeStorage", String.valueOf(Environment.getDataDirectory().getUsableSpace()));
        eventQueue.enqueue(new GenericEvent(14, data));
    }
}
