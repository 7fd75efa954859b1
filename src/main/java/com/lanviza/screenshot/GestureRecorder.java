/*
 * Groups the scroll steps of one touch gesture and reports them, with the fling velocity if there
 * is one, through GestureCallback. onDown starts a gesture keyed by the MotionEvent down time and
 * onScroll appends distances. onFling, a new onDown, a down-time mismatch or stop ends the gesture
 * through dispatchGesture, which reports only when a view, a non-zero down time and at least one
 * distance are present, then resets. All the public methods are synchronized, so the shared
 * gesture state is only touched under the instance lock.
 */
package com.lanviza.screenshot;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lanviza.SdkInfo;
import com.lanviza.events.ViewInteractionEvent.ScrollDistance;
import com.lanviza.events.ViewInteractionEvent.VelocityData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GestureRecorder {

    private final GestureCallback callback;

    private boolean stopped = false;
    private View targetView = null;
    private long eventTime = 0;
    private long downTime = 0;
    private List<ScrollDistance> scrollDistances = new LinkedList<>();

    public interface GestureCallback {
        void onGestureRecorded(View targetView, List<ScrollDistance> scrollDistances, VelocityData velocity, long eventTime);
    }

    public GestureRecorder(GestureCallback callback) {
        this.callback = callback;
    }

    private void dispatchGesture(VelocityData velocity) {
        if (stopped) {
            return;
        }

        // Example: a down with down time 1000, scrolls (3,4) and (5,6), then a fling whose down
        // time is 1000 reports the view, both distances and the velocity. A null view leaves
        // downTime at 0, so nothing is reported.
        if (targetView != null && downTime != 0 && scrollDistances.size() > 0) {
            // The list is copied because it is cleared right after the callback returns.
            List<ScrollDistance> copy = new ArrayList<>(this.scrollDistances);
            if (callback != null) {
                callback.onGestureRecorded(targetView, copy, velocity, eventTime);
            }
        }

        this.targetView = null;
        this.downTime = 0;
        this.scrollDistances.clear();
    }

    public synchronized void onDown(View targetView, MotionEvent motionEvent, long eventTime) {
        try {
            dispatchGesture(null);
            this.targetView = targetView;
            this.downTime = targetView == null ? 0 : motionEvent.getDownTime();
            this.eventTime = eventTime;
        } catch (Throwable t) {
            Log.w(SdkInfo.sdkName, "onDown", t);
        }
    }

    public synchronized void onScroll(MotionEvent motionEvent, float dx, float dy) {
        try {
            // A null event, or a down time other than the one stored by onDown, flushes the
            // pending gesture before the distance is added.
            if (motionEvent == null || (motionEvent.getDownTime() != this.downTime)) {
                dispatchGesture(null);
            }
            this.scrollDistances.add(new ScrollDistance(dx, dy));
        } catch (Throwable t) {
            Log.w(SdkInfo.sdkName, "onScroll", t);
        }
    }

    public synchronized void onFling(MotionEvent motionEvent, float velocityX, float velocityY) {
        try {
            if (motionEvent != null && (motionEvent.getDownTime() == this.downTime)) {
                dispatchGesture(new VelocityData(velocityX, velocityY));
                return;
            }

            dispatchGesture(null);
        } catch (Throwable t) {
            Log.w(SdkInfo.sdkName, "onFling", t);
        }
    }

    public synchronized void stop() {
        // The pending gesture is flushed before stopped is set, because once stopped is true
        // dispatchGesture returns early without reporting or clearing.
        dispatchGesture(null);
        stopped = true;
    }
}
