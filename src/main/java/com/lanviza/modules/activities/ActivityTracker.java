/*
 * Records elapsedRealtime when each activity is created. On its next resume it queues an info
 * event with the elapsed milliseconds, but only when the agent has an event queue and an active
 * session.
 */
package com.lanviza.modules.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

import com.lanviza.agent.Agent;
import com.lanviza.events.Event;
import com.lanviza.lifecycle.ServerCommand;
import com.lanviza.queue.EventQueue;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Measures how long each activity takes from creation to its first resume and sends it as an SDK
 * message during a session.
 */
public class ActivityTracker extends ServerCommand {

    private final Agent agent;
    /**
     * Weak keys let activities be collected even if they are never resumed or destroyed.
     */
    private final Map<Activity, Long> created = new WeakHashMap<>();

    public ActivityTracker(Agent agent) {
        this.agent = agent;
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        created.put(activity, SystemClock.elapsedRealtime());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Long start;
        synchronized (this) {
            // Removing the entry means only the first resume after creation is measured; the lock
            // covers just the map.
            start = created.remove(activity);
        }
        EventQueue queue = agent.getEventQueue();
        if (start == null || queue == null || !agent.hasActiveSession()) {
            return;
        }
        // Created at 1000 and resumed at 1350 gives took 350, sent as the class name followed by
        // displayed in 350 ms.
        long took = SystemClock.elapsedRealtime() - start;
        queue.enqueue(new Event(Event.Level.I, activity.getClass().getName() + " displayed in " + took + " ms"));
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        created.remove(activity);
    }
}
