/*
 * Holds the mutable state of one session through its lifecycle. reset() clears it before a start.
 * initialize() makes it active with the server's token, a new client and a new timer. close()
 * flushes and stops everything. In between, pauseTimer() and startTimer() mark background time and
 * pause or resume the registered tasks. Lifecycle methods lock the instance, while plain fields
 * are volatile so getters can read them from any thread.
 */
package com.lanviza.core;

import android.text.format.DateUtils;

import com.lanviza.config.SessionConfiguration;
import com.lanviza.network.ApiClient;
import com.lanviza.network.ApiClientFactory;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.Pausable;
import com.lanviza.util.lifecycle.Stoppable;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * One recording session: its token, the client for its endpoint, its timer and the tasks that run
 * on that timer.
 */
public class Session {

    /**
     * One minute unless setBackgroundTimeout changes it; the copy constructor carries the value
     * over.
     */
    private static final long DEFAULT_BACKGROUND_TIMEOUT_MS = DateUtils.MINUTE_IN_MILLIS;

    private volatile String token;
    private volatile ApiClient restClient;
    private Timer timer;
    private volatile boolean active = false;
    private volatile long startTime = 0;
    private volatile String sessionUrl;
    private long backgroundTimeout = DEFAULT_BACKGROUND_TIMEOUT_MS;
    /**
     * Wall-clock time of the pause, with 0 meaning not paused. getPausedDuration and
     * isInBackground both read it.
     */
    private volatile long pausedAt = 0;
    private volatile boolean dataAvailable = true;
    private EventQueue eventQueue;
    private SessionConfiguration configuration;
    private final List<Stoppable> stoppables = new ArrayList<>();
    private final List<Pausable> pausables = new ArrayList<>();

    public Session() {
    }

    /**
     * A fresh session that keeps the start time and background timeout of the old one.
     */
    public Session(Session old) {
        // Everything else keeps its defaults: no token, no timer, not active and no registered
        // tasks.
        this.startTime = old.startTime;
        this.backgroundTimeout = old.backgroundTimeout;
    }

    /**
     * Prepares a new start: the session begins now and has no token until the server replies.
     */
    public synchronized void reset() {
        token = null;
        restClient = null;
        sessionUrl = null;
        active = false;
        pausedAt = 0;
        dataAvailable = true;
        // The start time is set only here, so a copied session keeps the old start time until
        // reset() is called.
        startTime = System.currentTimeMillis();
    }

    /**
     * Called with the server's start reply; the session is active from here on.
     */
    public synchronized void initialize(String token, ApiClientFactory factory, String endpoint) {
        this.token = token;
        this.restClient = factory.createClient(endpoint);
        // A timer left from an earlier initialize is cancelled first, so its tasks do not keep
        // running beside the new session's tasks.
        if (timer != null) {
            timer.cancel();
        }
        this.timer = new Timer("lanviza-session-timer");
        this.active = true;
    }

    /**
     * Sends what is queued, stops every registered task and cancels the timer.
     */
    public synchronized void close() {
        // Flushes only a session that was active, so a second close(), or a close() before
        // initialize(), sends nothing.
        if (active && eventQueue != null) {
            eventQueue.flush();
        }
        active = false;

        // Walks a copy, so a stop() that calls removeStoppable does not change the list being
        // iterated. The lock is reentrant, so that call from the same thread does not block.
        for (Stoppable stoppable : new ArrayList<>(stoppables)) {
            stoppable.stop();
        }
        stoppables.clear();
        // Pausables are dropped without being resumed or stopped.
        pausables.clear();

        // A cancelled Timer discards its scheduled tasks and throws IllegalStateException on any
        // later schedule, which InactivityTimer catches.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public boolean isActive() {
        return active;
    }

    public String getSessionId() {
        return token;
    }

    public ApiClient getRestClient() {
        return restClient;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getSessionUrl() {
        return sessionUrl;
    }

    public void setSessionUrl(String sessionUrl) {
        this.sessionUrl = sessionUrl;
    }

    public long getBackgroundTimeout() {
        return backgroundTimeout;
    }

    public void setBackgroundTimeout(long backgroundTimeout) {
        this.backgroundTimeout = backgroundTimeout;
    }

    /**
     * Milliseconds since the timer was paused; 0 while it runs.
     */
    public long getPausedDuration() {
        long paused = pausedAt;
        // Reads the field once, so a startTimer() in between cannot turn the result into the
        // current time. For example, paused at 1000 and now 4000 gives 3000.
        return paused == 0 ? 0 : System.currentTimeMillis() - paused;
    }

    public synchronized void pauseTimer() {
        // A second pause keeps the first time, so the duration counts from the first pause; the
        // pausables are still told again.
        if (pausedAt == 0) {
            pausedAt = System.currentTimeMillis();
        }
        for (Pausable pausable : pausables) {
            pausable.pause();
        }
    }

    public synchronized void startTimer() {
        // Resuming zeroes the mark first, so isInBackground is already false while the pausables
        // resume.
        pausedAt = 0;
        for (Pausable pausable : pausables) {
            pausable.resume();
        }
    }

    public boolean isInBackground() {
        return pausedAt != 0;
    }

    /**
     * Null while there is no session.
     */
    public synchronized Timer getTimer() {
        // Returns null while inactive even if a timer object is still held, e.g. after reset() and
        // before initialize().
        return active ? timer : null;
    }

    public void setEventQueue(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    public void setConfiguration(SessionConfiguration configuration) {
        this.configuration = configuration;
    }

    public boolean isDataAvailable() {
        return dataAvailable;
    }

    public void setDataAvailable(boolean dataAvailable) {
        this.dataAvailable = dataAvailable;
    }

    public synchronized void addStoppable(Stoppable stoppable) {
        stoppables.add(stoppable);
    }

    public synchronized void removeStoppable(Stoppable stoppable) {
        stoppables.remove(stoppable);
    }

    public synchronized void addPausable(Pausable pausable) {
        pausables.add(pausable);
    }

    public synchronized void removePausable(Pausable pausable) {
        pausables.remove(pausable);
    }
}
