/*
 * On each tick, reads the active network through the ConnectivityManager and queues a metrics
 * event only when its type name differs from the one last sent, so a steady connection yields a
 * single event.
 */
package com.lanviza.modules.sensors.tasks;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.events.GenericEvent;
import com.lanviza.modules.sensors.SensorTask;
import com.lanviza.queue.EventQueue;

import java.util.Collections;
import java.util.Objects;

/**
 * The active network type ("WIFI", "MOBILE", ... or "NONE"), sent as a metrics event (17) when
 * it changes.
 */
public class ConnectivityTask implements SensorTask {

    private final EventQueue queue;
    private final ConnectivityManager manager;
    private String lastType;

    public ConnectivityTask(EventQueue queue, ConnectivityManager manager) {
        this.queue = queue;
        this.manager = manager;
    }

    @Override
    public void tick() {
        if (manager == null) {
            return;
        }
        String type;
        try {
            NetworkInfo info = manager.getActiveNetworkInfo();
            type = info != null && info.isConnected() ? info.getTypeName() : "NONE";
        } catch (SecurityException e) {
            return;
        }
        // lastType starts null, so the first successful read always sends; a SecurityException
        // returns before this point and leaves lastType as it was, so the next tick simply tries
        // again.
        if (!Objects.equals(type, lastType)) {
            lastType = type;
            queue.enqueue(new GenericEvent(17, Collections.singletonMap("connectivity", type)));
        }
    }
}
