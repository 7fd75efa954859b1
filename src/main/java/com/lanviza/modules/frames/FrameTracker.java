/*
 * Measures frame intervals with a Choreographer callback that re-posts itself each frame while an
 * activity is resumed in an active session. onActivityResumed resets the counters and starts the
 * loop, and doFrame classifies each interval. onActivityPaused stops the loop and enqueues a
 * warning only when at least one frame was slow or frozen. The running flag blocks a second start
 * and ignores a callback that fires after removal.
 */
package com.lanviza.modules.frames;

import android.app.Activity;
import android.view.Choreographer;

import com.lanviza.agent.Agent;
import com.lanviza.events.Event;
import com.lanviza.lifecycle.ServerCommand;
import com.lanviza.queue.EventQueue;

/**
 * Counts slow (over 3 frame periods) and frozen (over 700 ms) frames while an activity is resumed
 * and reports them as an SDK message when it pauses. Activity callbacks run on the main thread.
 */
public class FrameTracker extends ServerCommand implements Choreographer.FrameCallback {

    /**
     * One 60 Hz frame period in nanoseconds, so SLOW_NANOS comes to 50 ms.
     */
    private static final long FRAME_NANOS = 16_666_667L;
    private static final long SLOW_NANOS = 3 * FRAME_NANOS;
    private static final long FROZEN_NANOS = 700_000_000L;

    private final Agent agent;
    private boolean running = false;
    private long lastFrame = 0;
    private int frames;
    private int slowFrames;
    private int frozenFrames;

    public FrameTracker(Agent agent) {
        this.agent = agent;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (running || !agent.hasActiveSession()) {
            return;
        }
        running = true;
        lastFrame = 0;
        frames = 0;
        slowFrames = 0;
        frozenFrames = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!running) {
            return;
        }
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        EventQueue queue = agent.getEventQueue();
        if (queue != null && (slowFrames > 0 || frozenFrames > 0)) {
            queue.enqueue(new Event(Event.Level.W, activity.getClass().getName() + ": " + slowFrames
                    + " slow and " + frozenFrames + " frozen of " + frames + " frames"));
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) {
            return;
        }
        // The first callback has no earlier timestamp and only sets lastFrame, so frames counts
        // intervals, not callbacks.
        if (lastFrame != 0) {
            long duration = frameTimeNanos - lastFrame;
            frames++;
            // A frozen frame is not also counted as slow: an 800 ms gap adds only to frozenFrames,
            // and a 60 ms gap only to slowFrames.
            if (duration > FROZEN_NANOS) {
                frozenFrames++;
            } else if (duration > SLOW_NANOS) {
                slowFrames++;
            }
        }
        lastFrame = frameTimeNanos;
        // A frame callback fires once, so the next frame needs a fresh post.
        Choreographer.getInstance().postFrameCallback(this);
    }
}
