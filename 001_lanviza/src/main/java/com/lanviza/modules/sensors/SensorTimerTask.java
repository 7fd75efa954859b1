package com.lanviza.modules.sensors;

import android.util.Log;

import com.lanviza.SdkInfo;
import com.lanviza.util.lifecycle.Pausable;
import com.lanviza.util.lifecycle.Stoppable;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ticks every added sensor task on each run, unless paused.
 */
public class SensorTimerTask extends TimerTask implements Pausable, Stoppable {

    private final List<SensorTask> tasks = new CopyOnWriteArrayList<>();
    private volatile boolean paused = false;

    public void add(SensorTask task) {
        tasks.add(task);
    }

    @Override
    public void run() {
        if (paused) {
            return;
        }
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
        cancel();
        tasks.clear();
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
}
