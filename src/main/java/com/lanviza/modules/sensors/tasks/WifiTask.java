/*
 * On each tick, reads the current Wi-Fi connection, maps its RSSI to a level from 0 to 4, and
 * queues that level as a metrics event when it differs from the one last sent.
 */
package com.lanviza.modules.sensors.tasks;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.events.GenericEvent;
import com.lanviza.modules.sensors.SensorTask;
import com.lanviza.queue.EventQueue;

import java.util.Collections;

/**
 * Wi-Fi signal level (0-4), sent as a metrics event (17) when it changes. Needs ACCESS_WIFI_STATE
 * (checked by the caller).
 */
public class WifiTask implements SensorTask {

    private static final int LEVELS = 5;

    private final EventQueue queue;
    private final WifiManager manager;
    private int lastLevel = -1;

    public WifiTask(EventQueue queue, WifiManager manager) {
        this.queue = queue;
        this.manager = manager;
    }

    @Override
    public void tick() {
        if (manager == null) {
            return;
        }
        int level;
        try {
            WifiInfo info = manager.getConnectionInfo();
            // A network id of -1 means no connected network; returning here leaves lastLevel
            // unchanged, so reconnecting at the same level sends nothing.
            if (info == null || info.getNetworkId() == -1) {
                return;
            }
            level = WifiManager.calculateSignalLevel(info.getRssi(), LEVELS);
        } catch (SecurityException e) {
            return;
        }
        if (level != lastLevel) {
            lastLevel = level;
            queue.enqueue(new GenericEvent(17, Collections.singletonMap("wifiSignal", level)));
        }
    }
}
