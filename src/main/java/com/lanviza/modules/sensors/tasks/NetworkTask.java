/*
 * Keeps the app's uid traffic counters from the previous tick, computes the bytes received and
 * sent since then, and queues both as a metrics event when either is positive and the agent has an
 * active session.
 */
package com.lanviza.modules.sensors.tasks;

import android.net.TrafficStats;
import android.os.Process;

import com.lanviza.agent.Agent;
import com.lanviza.events.GenericEvent;
import com.lanviza.modules.sensors.SensorTask;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Bytes the app received and sent since the last tick, sent as a metrics event (17) during an
 * active session.
 */
public class NetworkTask implements SensorTask {

    private final EventQueue queue;
    private final Agent agent;
    private final int uid = Process.myUid();
    private long lastRx;
    private long lastTx;

    public NetworkTask(EventQueue queue, Agent agent) {
        this.queue = queue;
        this.agent = agent;
        this.lastRx = TrafficStats.getUidRxBytes(uid);
        this.lastTx = TrafficStats.getUidTxBytes(uid);
    }

    @Override
    public void tick() {
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        // TrafficStats returns UNSUPPORTED when counters aren't available; returning here leaves
        // the baselines untouched.
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
            return;
        }
        long received = rx - lastRx;
        long sent = tx - lastTx;
        // Baselines move on even when no event is queued, so traffic outside a session is dropped
        // rather than carried over; rx going from 1000 to 1500 gives received 500.
        lastRx = rx;
        lastTx = tx;
        if ((received > 0 || sent > 0) && agent.hasActiveSession()) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("rxBytes", received);
            data.put("txBytes", sent);
            queue.enqueue(new GenericEvent(17, data));
        }
    }
}
