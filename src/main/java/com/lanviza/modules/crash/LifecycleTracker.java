/*
 * Keeps a bounded history of activity lifecycle callbacks, one "ClassName step" line each. On a
 * crash it posts the history as one error-level event and flushes the queue. Recording and reading
 * both lock the instance, because callbacks and crash handling can arrive on different threads.
 */
package com.lanviza.modules.crash;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lanviza.agent.Agent;
import com.lanviza.events.Event;
import com.lanviza.lifecycle.ServerCommand;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.views.Screenshot;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Remembers the last activity lifecycle steps and sends them with a crash.
 */
public class LifecycleTracker extends ServerCommand {

    /**
     * Only the newest 20 steps are kept.
     */
    private static final int MAX_STEPS = 20;

    private final Agent agent;
    private final Deque<String> steps = new ArrayDeque<>(MAX_STEPS);

    public LifecycleTracker(Agent agent) {
        this.agent = agent;
    }

    private synchronized void record(Activity activity, String step) {
        // At MAX_STEPS the oldest entry is removed before the new one is added, so the deque never
        // holds more than 20.
        if (steps.size() == MAX_STEPS) {
            steps.removeFirst();
        }
        steps.addLast(activity.getClass().getName() + " " + step);
    }

    @Override
    public void onCrash(Context context, Screenshot screenshot) {
        EventQueue queue = agent.getEventQueue();
        if (queue == null) {
            return;
        }
        String trail;
        // The trail is joined under the lock, so a callback arriving during crash handling cannot
        // change the deque while it is being iterated.
        synchronized (this) {
            if (steps.isEmpty()) {
                return;
            }
            trail = String.join("\n", steps);
        }
        queue.enqueue(new Event(Event.Level.E, "Activity lifecycle before the crash:\n" + trail));
        // flushNow follows the enqueue directly, so the trail is sent at once rather than waiting
        // for a later flush.
        queue.flushNow();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        record(activity, "created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        record(activity, "started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        record(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        record(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        record(activity, "stopped");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        record(activity, "destroyed");
    }
}
