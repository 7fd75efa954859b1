package com.lanviza.modules.sensors;

/**
 * One reading taken on each tick of the SensorTimerTask.
 */
public interface SensorTask {

    void tick();
}
