/*
 * Turns each location passed to updateLocation into a metrics event with latitude, longitude and
 * accuracy, unless the recorder is paused or stopped; pause and resume toggle one flag, stop sets
 * another.
 */
package com.lanviza.modules.sensors.tasks;

import android.location.Location;

import com.lanviza.events.GenericEvent;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.Pausable;
import com.lanviza.util.lifecycle.Stoppable;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the locations the app hands over with setLocation, as metrics events (17), while the
 * session runs.
 */
public class LocationRecorder implements Pausable, Stoppable {

    private final EventQueue queue;
    /**
     * Volatile so a flag set by a lifecycle call on one thread is seen by updateLocation running
     * on another.
     */
    private volatile boolean paused = false;
    private volatile boolean stopped = false;

    public LocationRecorder(EventQueue queue) {
        this.queue = queue;
    }

    public void updateLocation(Location location) {
        if (location == null || paused || stopped) {
            return;
        }
        Map<String, Object> data = new HashMap<>(3);
        data.put("latitude", location.getLatitude());
        data.put("longitude", location.getLongitude());
        data.put("accuracy", location.getAccuracy());
        queue.enqueue(new GenericEvent(17, data));
    }

    @Override
    public void stop() {
        // resume clears only paused, so after stop no location is ever sent again by this
        // recorder.
        stopped = true;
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
}
