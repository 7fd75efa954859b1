package com.lanviza.core;

import android.util.Log;

import com.lanviza.SdkInfo;
import com.lanviza.SessionStateListener;
import com.lanviza.config.SessionConfiguration;
import com.lanviza.queue.EventQueue;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Ends the session when the configured inactivity timeout passes on the session timer.
 */
public class InactivityTimer {

    public interface Listener {
        void onInactive();
    }

    private final EventQueue eventQueue;
    private final SessionConfiguration configuration;
    private final Timer timer;
    private final List<SessionStateListener> sessionListeners;
    private final Listener listener;
    private TimerTask task;

    public InactivityTimer(EventQueue eventQueue, SessionConfiguration configuration, Timer timer,
                           List<SessionStateListener> sessionListeners, Listener listener) {
        this.eventQueue = eventQueue;
        this.configuration = configuration;
        this.timer = timer;
        this.sessionListeners = sessionListeners;
        this.listener = listener;
    }

    public synchronized void schedule() {
        cancel();
        task = new TimerTask() {
            @Override
            public void run() {
                Log.i(SdkInfo.sdkName, "Stopping session after " + configuration.getInactivityTimeout() + " ms of inactivity");
                // What is queued goes out before the session ends.
                eventQueue.flush();
                listener.onInactive();
            }
        };
        try {
            timer.schedule(task, configuration.getInactivityTimeout());
        } catch (IllegalStateException e) {
            // the session timer was cancelled with its session
            task = null;
        }
    }

    public synchronized void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Starts the full timeout again and returns the timer that now counts.
     */
    public InactivityTimer reschedule() {
        cancel();
        InactivityTimer next = new InactivityTimer(eventQueue, configuration, timer, sessionListeners, listener);
        next.schedule();
        return next;
    }
}
