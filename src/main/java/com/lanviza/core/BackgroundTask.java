/*
 * A one-shot timer task that ends the session when it fires. It cancels the inactivity countdown,
 * queues code 19 only if the session was still active, closes the session, then cancels the timer
 * it ran on.
 */
package com.lanviza.core;

import com.lanviza.queue.EventQueue;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ends the session when the app stayed in the background for the session's background timeout.
 */
public class BackgroundTask extends TimerTask {

    private final Session session;
    private final Timer timer;
    private final EventQueue eventQueue;
    private final InactivityTimer inactivityTimer;

    public BackgroundTask(Session session, Timer timer, EventQueue eventQueue, InactivityTimer inactivityTimer) {
        this.session = session;
        this.timer = timer;
        this.eventQueue = eventQueue;
        this.inactivityTimer = inactivityTimer;
    }

    @Override
    public void run() {
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
        }
        // Checked before close(), which clears the active flag, so the code is queued only for a
        // session that had not already ended.
        if (session.isActive()) {
            eventQueue.addCode(19);
        }
        session.close();
        timer.cancel();
    }

    /**
     * Cancels the task and its timer together, so the timer's thread does not outlive a withdrawn
     * task.
     */
    public void stop() {
        cancel();
        timer.cancel();
    }
}
