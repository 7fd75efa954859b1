package com.lanviza.feedback.shake;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

/**
 * Accelerometer listener that ShakeFeedbackManager registers while shake detection is on.
 */
public abstract class ShakeDetector implements SensorEventListener {

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
