/*
 * Holds at most one proximity listener and one broadcast receiver. Each register call first
 * removes the previous one, and stop() removes both. The proximity listener enqueues an event only
 * when the near/far state changes, and the receiver turns the four screen and power broadcasts
 * into info-level messages. The fields remember the manager and context each was registered with,
 * so the same objects can be unregistered, and every public method locks the instance.
 */
package com.lanviza.modules.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lanviza.events.Event;
import com.lanviza.events.GenericEvent;
import com.lanviza.queue.EventQueue;

import java.util.Collections;

/**
 * Sensor and broadcast listeners of a session: the proximity sensor (near/far, as a metrics event
 * 17) and screen on/off and power plug changes (as SDK messages). stop() removes them.
 */
public class SensorsMonitor {

    private Context context;
    private SensorManager sensorManager;
    private SensorEventListener proximityListener;
    private BroadcastReceiver receiver;

    public synchronized void registerSensors(Context context, final EventQueue queue) {
        // Removing the old listener first keeps a repeated call from leaving an earlier listener
        // registered.
        unregisterSensors();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        final Sensor proximity = manager != null ? manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
        // Without a proximity sensor nothing is registered, and the fields stay null from the
        // unregister above.
        if (proximity == null) {
            return;
        }
        proximityListener = new SensorEventListener() {
            // lastNear is null until the first reading, so the first value is always sent.
            private Boolean lastNear;

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Near means the reading is below the sensor's maximum range: with a maximum of 5,
                // a reading of 0 is near and 5 is far.
                boolean near = event.values.length > 0 && event.values[0] < proximity.getMaximumRange();
                // The null check comes first, so the unboxing in lastNear != near never meets
                // null.
                if (lastNear == null || lastNear != near) {
                    lastNear = near;
                    queue.enqueue(new GenericEvent(17, Collections.singletonMap("proximity", near ? "near" : "far")));
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // The manager is stored only after the listener exists, so unregisterSensors finds both
        // set or neither.
        sensorManager = manager;
        manager.registerListener(proximityListener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public synchronized void registerReceivers(Context context, final EventQueue queue) {
        unregisterReceivers();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    queue.enqueue(new Event(Event.Level.I, "Screen on"));
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    queue.enqueue(new Event(Event.Level.I, "Screen off"));
                } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                    queue.enqueue(new Event(Event.Level.I, "Power connected"));
                } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    queue.enqueue(new Event(Event.Level.I, "Power disconnected"));
                }
            }
        };
        // The application context is used when there is one, and the same context is kept so the
        // receiver is unregistered from where it was registered.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.context.registerReceiver(receiver, filter);
    }

    public synchronized void stop() {
        unregisterSensors();
        unregisterReceivers();
    }

    private void unregisterSensors() {
        if (sensorManager != null && proximityListener != null) {
            sensorManager.unregisterListener(proximityListener);
        }
        sensorManager = null;
        proximityListener = null;
    }

    private void unregisterReceivers() {
        if (context != null && receiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver it does not
                // know; the exception is ignored so the fields are still cleared.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // not registered
            }
        }
        // The fields are cleared in every case, so a second stop() does nothing.
        context = null;
        receiver = null;
    }
}
