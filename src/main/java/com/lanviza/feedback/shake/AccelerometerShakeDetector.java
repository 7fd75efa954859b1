package com.lanviza.feedback.shake;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Reads accelerometer events as a total acceleration in g (1 at rest).
 */
public class AccelerometerShakeDetector {

    public float magnitude(SensorEvent event) {
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
}
