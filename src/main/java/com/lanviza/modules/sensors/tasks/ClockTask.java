package com.lanviza.modules.sensors.tasks;

import android.os.SystemClock;

import com.lanviza.events.GenericEvent;
import com.lanviza.modules.sensors.SensorTask;
import com.lanviza.queue.EventQueue;

import java.util.Collections;

/**
 * Notices when the wall clock is set (it moves apart from the elapsed-time clock) and sends the
 * jump in ms as a metrics event (17).
 */
public class ClockTask implements SensorTask {

    private static final long TOLERANCE_MS = 2000;

    private final EventQueue queue;
    private long offset;

    public ClockTask(EventQueue queue) {
        this.queue = queue;
        this.offset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    @Override
    public void tick() {
        long current = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long jump = current - offset;
        if (Math.abs(jump) > TOLERANCE_MS) {
            offset = current;
            queue.enqueue(new GenericEvent(17, Collections.singletonMap("clockChange", jump)));
        }
    }
}
