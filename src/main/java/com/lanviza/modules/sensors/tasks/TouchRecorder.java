package com.lanviza.modules.sensors.tasks;

import com.lanviza.events.GenericEvent;
import com.lanviza.modules.sensors.SensorTask;
import com.lanviza.queue.EventQueue;

import java.util.Collections;

/**
 * Sums the bytes of the uploaded screenshots and sends the sum of each tick as a metrics event
 * (17).
 */
public class TouchRecorder implements SensorTask {

    private final EventQueue queue;
    private long bytes = 0;

    public TouchRecorder(EventQueue queue) {
        this.queue = queue;
    }

    /**
     * @param kind  the upload kind (0 = screenshot)
     * @param bytes the uploaded size
     */
    public synchronized void addUploadedBytes(int kind, int bytes) {
        this.bytes += bytes;
    }

    @Override
    public void tick() {
        long sum;
        synchronized (this) {
            sum = bytes;
            bytes = 0;
        }
        if (sum > 0) {
            queue.enqueue(new GenericEvent(17, Collections.singletonMap("uploadedBytes", sum)));
        }
    }
}
