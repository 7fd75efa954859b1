/*
 * On each tick, reads the carrier name and data state from the TelephonyManager and queues both as
 * one metrics event when either differs from the pair last sent.
 */
package com.lanviza.modules.sensors.tasks;

import android.telephony.TelephonyManager;

import com.lanviza.events.GenericEvent;
import com.lanviza.modules.sensors.SensorTask;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Carrier and mobile data state, sent as a metrics event (17) when they change. Needs
 * READ_PHONE_STATE (checked by the caller).
 */
public class PhoneStateTask implements SensorTask {

    private final EventQueue queue;
    private final TelephonyManager manager;
    private String lastOperator;
    /**
     * Starts at -1 with lastOperator null, so the first successful read sends unless it returns
     * exactly that pair.
     */
    private int lastDataState = -1;

    public PhoneStateTask(EventQueue queue, TelephonyManager manager) {
        this.queue = queue;
        this.manager = manager;
    }

    @Override
    public void tick() {
        if (manager == null) {
            return;
        }
        String operator;
        int dataState;
        try {
            operator = manager.getNetworkOperatorName();
            dataState = manager.getDataState();
        } catch (SecurityException e) {
            return;
        }
        // A change in only one of the two still sends both values together.
        if (Objects.equals(operator, lastOperator) && dataState == lastDataState) {
            return;
        }
        lastOperator = operator;
        lastDataState = dataState;
        Map<String, Object> data = new HashMap<>(2);
        data.put("carrier", operator);
        data.put("dataState", dataState);
        queue.enqueue(new GenericEvent(17, data));
    }
}
