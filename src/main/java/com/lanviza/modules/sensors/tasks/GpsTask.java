/*
 * On each tick, asks every enabled provider for its last known location, keeps the one with the
 * latest time, and queues its latitude, longitude and accuracy as a metrics event only if that
 * time is later than the last one sent.
 */
package com.lanviza.modules.sensors.tasks;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.events.GenericEvent;
import com.lanviza.modules.sensors.SensorTask;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The newest last-known location of the device's providers, sent as a metrics event (17) when a
 * newer fix exists. Without a location permission nothing is read.
 */
public class GpsTask implements SensorTask {

    private final EventQueue queue;
    private final LocationManager manager;
    private long lastFixTime = 0;
    private boolean denied = false;

    public GpsTask(EventQueue queue, LocationManager manager) {
        this.queue = queue;
        this.manager = manager;
    }

    @Override
    public void tick() {
        if (manager == null || denied) {
            return;
        }
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            // Once any provider read throws SecurityException, this flag stays set for the task's
            // life and every later tick returns at once.
            denied = true;
            return;
        }
        // Example: fixes at times 1000 and 1500 give newest 1500; a later tick still seeing 1500
        // sends nothing, and a fix time of 0 never passes the initial lastFixTime.
        if (newest == null || newest.getTime() <= lastFixTime) {
            return;
        }
        lastFixTime = newest.getTime();
        Map<String, Object> data = new HashMap<>(3);
        data.put("latitude", newest.getLatitude());
        data.put("longitude", newest.getLongitude());
        data.put("accuracy", newest.getAccuracy());
        queue.enqueue(new GenericEvent(17, data));
    }
}
