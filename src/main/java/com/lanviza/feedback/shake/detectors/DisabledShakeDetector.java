package com.lanviza.feedback.shake.detectors;

import android.hardware.SensorEvent;

import com.lanviza.feedback.shake.ShakeDetector;

/**
 * Stands in when the accelerometer is known to be broken: readings are ignored.
 */
public class DisabledShakeDetector extends ShakeDetector {

    @Override
    public void onSensorChanged(SensorEvent event) {
    }
}
