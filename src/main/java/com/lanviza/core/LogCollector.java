package com.lanviza.core;

import android.os.Process;

import com.lanviza.events.GenericEvent;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.PeriodicTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Queues a metrics event (type 17) per tick: the CPU time the process used and its thread count.
 */
public class LogCollector extends PeriodicTask {

    private final EventQueue eventQueue;

    public LogCollector(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    protected void tick() {
        Map<String, String> data = new HashMap<>(2);
        data.put("cpuTime", String.valueOf(Process.getElapsedCpuTime()));
        data.put("threads", String.valueOf(Thread.activeCount()));
        eventQueue.enqueue(new GenericEvent(17, data));
    }
}
