/*
 * Runs as a TimerTask: each tick on the timer thread checks the pause, stop and session state and
 * posts attachRunnable to the main looper, where attachMonitors collects the TouchMonitors of the
 * current root views into a shared list. That list is guarded by the object's lock and is touched
 * by attachMonitors, pause, resume and the cleanup that stop posts to the main thread. paused and
 * stopped are volatile, so the timer thread sees changes made on other threads.
 */
package com.lanviza.core;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lanviza.config.SessionConfiguration;
import com.lanviza.queue.EventQueue;
import com.lanviza.screenshot.HiddenViewRegistry;
import com.lanviza.screenshot.TouchMonitor;
import com.lanviza.util.lifecycle.Pausable;
import com.lanviza.util.lifecycle.Stoppable;
import com.lanviza.util.window.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Each tick attaches a TouchMonitor to every root view that has none yet, on the main thread.
 */
public class ViewMonitor extends TimerTask implements Pausable, Stoppable {

    private final Session session;
    private final EventQueue eventQueue;
    private final SessionConfiguration configuration;
    private final HiddenViewRegistry hiddenViews;
    /**
     * Bound to the main looper, so attach and destroy work runs on the UI thread whatever thread
     * calls run or stop.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<TouchMonitor> monitors = new ArrayList<>();
    private volatile boolean paused = false;
    private volatile boolean stopped = false;

    /**
     * One shared instance, so stop can drop any post still queued with removeCallbacks.
     */
    private final Runnable attachRunnable = new Runnable() {
        @Override
        public void run() {
            attachMonitors();
        }
    };

    public ViewMonitor(Session session, EventQueue eventQueue, SessionConfiguration configuration, HiddenViewRegistry hiddenViews) {
        this.session = session;
        this.eventQueue = eventQueue;
        this.configuration = configuration;
        this.hiddenViews = hiddenViews;
    }

    @Override
    public void run() {
        // Read without the lock; a tick that races with pause may still post, and attachMonitors
        // then pauses what it adds.
        if (paused || stopped || !session.isActive()) {
            return;
        }
        mainHandler.post(attachRunnable);
    }

    private synchronized void attachMonitors() {
        // Checked again on the main thread because stop may have run between the post and this
        // call.
        if (stopped) {
            return;
        }
        View[] roots = ViewUtils.getRootViews();
        if (roots == null) {
            return;
        }
        for (View root : roots) {
            TouchMonitor monitor = TouchMonitor.attach(root, eventQueue, configuration, hiddenViews);
            // A null result, or a monitor equal to one already listed, is not added.
            if (monitor != null && !monitors.contains(monitor)) {
                // Brings a newly found monitor in line with a pause that is already in effect.
                if (paused) {
                    monitor.pause();
                }
                monitors.add(monitor);
            }
        }
    }

    @Override
    public synchronized void pause() {
        paused = true;
        for (TouchMonitor monitor : monitors) {
            monitor.pause();
        }
    }

    @Override
    public synchronized void resume() {
        paused = false;
        for (TouchMonitor monitor : monitors) {
            monitor.resume();
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * Destroying a monitor gives its window back its old callback; that happens on the main thread.
     */
    @Override
    public void stop() {
        // Set first, so an attach that is already queued or running returns without adding
        // monitors.
        stopped = true;
        cancel();
        mainHandler.removeCallbacks(attachRunnable);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ViewMonitor.this) {
                    for (TouchMonitor monitor : monitors) {
                        monitor.destroy();
                    }
                    monitors.clear();
                }
            }
        });
    }
}
