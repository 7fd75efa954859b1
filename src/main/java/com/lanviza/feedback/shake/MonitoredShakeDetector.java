/*
 * Each reading passes three gates in order: the broken check, the magnitude threshold from
 * AccelerometerShakeDetector, and the one-second gap since the last reported shake. The broken
 * flag, the last reading and the last shake time persist from one reading to the next.
 */
package com.lanviza.feedback.shake;

import android.hardware.SensorEvent;

import java.util.Arrays;

/**
 * Reports a shake when the acceleration exceeds the threshold (in g), at most once per second.
 * It also watches the sensor: a NaN reading or a long run of identical readings (a working
 * accelerometer always jitters) marks it broken, after which no shake is reported.
 */
public class MonitoredShakeDetector extends ShakeDetector {

    public interface BrokenSensorListener {
        void onSensorBroken();
    }

    private static final long MIN_SHAKE_INTERVAL_MS = 1000;
    private static final int MAX_IDENTICAL_READINGS = 500;

    private final AccelerometerShakeDetector accelerometer;
    private final float threshold;
    private final BrokenSensorListener brokenSensorListener;
    private ShakeListener shakeListener;

    private float[] lastValues;
    private int identicalReadings = 0;
    private long lastShakeTime = 0;
    private boolean broken = false;

    public MonitoredShakeDetector(AccelerometerShakeDetector accelerometer, float threshold, BrokenSensorListener brokenSensorListener) {
        this.accelerometer = accelerometer;
        this.threshold = threshold;
        this.brokenSensorListener = brokenSensorListener;
    }

    public void setShakeListener(ShakeListener shakeListener) {
        this.shakeListener = shakeListener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // broken is never cleared, so one bad run disables this detector for good.
        if (broken) {
            return;
        }

        // Runs before the threshold check, so a NaN reading never reaches magnitude.
        if (isBroken(event.values)) {
            broken = true;
            if (brokenSensorListener != null) {
                brokenSensorListener.onSensorBroken();
            }
            return;
        }

        if (accelerometer.magnitude(event) < threshold) {
            return;
        }

        long now = System.currentTimeMillis();
        // Example: shakes at 1000 ms and 1800 ms give one report, since 800 is below 1000; the
        // time is stored even when no shake listener is set.
        if (now - lastShakeTime < MIN_SHAKE_INTERVAL_MS) {
            return;
        }
        lastShakeTime = now;

        if (shakeListener != null) {
            shakeListener.onShake();
        }
    }

    private boolean isBroken(float[] values) {
        for (int i = 0; i < 3; i++) {
            if (Float.isNaN(values[i])) {
                return true;
            }
        }

        // The first reading only stores a copy, each exact repeat of the whole array adds one, and
        // any change resets the count to zero and stores a fresh copy; breakage therefore needs
        // 500 repeats after the first reading.
        if (lastValues != null && Arrays.equals(lastValues, values)) {
            identicalReadings++;
        } else {
            identicalReadings = 0;
            // Copied so that later writes to the event's array cannot alter the stored reading.
            lastValues = values.clone();
        }
        return identicalReadings >= MAX_IDENTICAL_READINGS;
    }
}
