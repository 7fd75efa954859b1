/*
 * Each time an activity resumes during an active session, enqueues a screen event with the
 * activity's class name, skipping repeats of the same screen. onStopping clears the last name, so
 * the first screen after a restart is sent again.
 */
package com.lanviza.modules.sensors;

import android.app.Activity;

import com.lanviza.agent.Agent;
import com.lanviza.events.GenericEvent;
import com.lanviza.lifecycle.ServerCommand;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Sends the name of the screen (activity) the user sees, as event 18, whenever it changes.
 */
public class ScreenTracker extends ServerCommand {

    private final Agent agent;
    private String lastScreen;

    public ScreenTracker(Agent agent) {
        this.agent = agent;
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        String screen = activity.getClass().getName();
        EventQueue queue = agent.getEventQueue();
        // Consecutive resumes of the same class are sent once: resuming A, A, B enqueues A, then
        // B.
        if (queue == null || !agent.hasActiveSession() || Objects.equals(screen, lastScreen)) {
            return;
        }
        lastScreen = screen;
        Map<String, Object> data = new HashMap<>(1);
        data.put("name", screen);
        queue.enqueue(new GenericEvent(18, data));
    }

    @Override
    public synchronized void onStopping() {
        lastScreen = null;
    }
}
