package com.lanviza.modules.sensors;

import android.util.Log;

import com.lanviza.SdkInfo;
import com.lanviza.util.lifecycle.PeriodicTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ticks every added sensor task on each run, unless paused.
 */
public class SensorTimerTask extends PeriodicTask {

    private final List<SensorTask> tasks = new CopyOnWriteArrayList<>();

    public void add(SensorTask task) {
        tasks.add(task);
    }

    @Override
    protected void tick() {
        for (SensorTask task : tasks) {
            try {
                task.tick();
            } catch (RuntimeException e) {
                // one failing reading must not stop the others
                Log.d(SdkInfo.sdkName, "Sensor task failed: " + task, e);
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        tasks.clear();
    }
}
