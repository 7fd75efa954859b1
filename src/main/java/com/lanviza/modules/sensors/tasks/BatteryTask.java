/*
 * On each tick, reads the first line of the battery capacity and status files. It enqueues a
 * metrics event when either value differs from the last one sent. A missing or unreadable capacity
 * file means no event at all, while a missing status only leaves out batteryStatus.
 */
package com.lanviza.modules.sensors.tasks;

import com.lanviza.events.GenericEvent;
import com.lanviza.modules.sensors.SensorTask;
import com.lanviza.queue.EventQueue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Battery level (percent) and charging state from the power supply class, sent as a metrics
 * event (17) when they change.
 */
public class BatteryTask implements SensorTask {

    private static final String CAPACITY = "/sys/class/power_supply/battery/capacity";
    private static final String STATUS = "/sys/class/power_supply/battery/status";

    private final EventQueue queue;
    private String lastLevel;
    private String lastStatus;

    public BatteryTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void tick() {
        String level = readLine(CAPACITY);
        String status = readLine(STATUS);
        // String.valueOf turns null into "null", so a missing status equals a previous missing
        // one; level 80 with status null on two ticks sends one event.
        if (level == null || (level.equals(lastLevel) && String.valueOf(status).equals(String.valueOf(lastStatus)))) {
            return;
        }
        lastLevel = level;
        lastStatus = status;
        Map<String, Object> data = new HashMap<>(2);
        data.put("battery", level);
        if (status != null) {
            data.put("batteryStatus", status);
        }
        queue.enqueue(new GenericEvent(17, data));
    }

    private static String readLine(String path) {
        // Only the first line is read and trimmed; an empty file gives null.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            return line != null ? line.trim() : null;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
