/*
 * Takes the place of a window's Window.Callback and forwards calls to the callback it replaced.
 * Meanwhile it turns touches, selected key presses, gestures and EditText focus changes into
 * events on an EventQueue. attach installs at most one monitor per window and posts init, which
 * builds the GestureDetector; until init runs, only raw touches are recorded. Each touch goes
 * first through handleTouch as a raw coordinate event, then through the detector, whose
 * TouchGestureListener times long presses, reports taps as view events, and feeds scrolls and
 * flings to a GestureRecorder. pause and destroy stop recording but not forwarding; destroy also
 * hands the original callback back to the window and unregisters it.
 */
package com.lanviza.screenshot;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanviza.SdkInfo;
import com.lanviza.config.SessionConfiguration;
import com.lanviza.events.GenericEvent;
import com.lanviza.events.ViewInteractionEvent;
import com.lanviza.events.ViewInteractionEvent.PressType;
import com.lanviza.events.ViewInteractionEvent.ScrollDistance;
import com.lanviza.events.ViewInteractionEvent.VelocityData;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.DelayedRunnable;
import com.lanviza.util.lifecycle.Destroyable;
import com.lanviza.util.lifecycle.Pausable;
import com.lanviza.util.views.DisplayUtils;
import com.lanviza.util.view.IgnoredViews;
import com.lanviza.util.window.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class TouchMonitor implements Window.Callback, ViewTreeObserver.OnGlobalFocusChangeListener, Pausable, Destroyable {

    /**
     * Keyed by window, so at most one monitor wraps each window; weak keys let the maps drop
     * windows that are collected.
     */
    // Values are held weakly too: the view and the monitor reach the window, which would keep
    // its key from ever being cleared.
    private static final WeakHashMap<Window, WeakReference<View>> decorViews = new WeakHashMap<>();
    private static final WeakHashMap<Window, WeakReference<TouchMonitor>> monitors = new WeakHashMap<>();
    /**
     * Used as the delegate when the window has no callback, so forwarding never dereferences null.
     * Each method returns false or null, or does nothing, which leaves the event unhandled.
     */
    private static final Window.Callback emptyCallback = new Window.Callback() {
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return false;
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return false;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return false;
        }

        @Nullable
        @Override
        public View onCreatePanelView(int featureId) {
            return null;
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, @NonNull Menu menu) {
            return false;
        }

        @Override
        public boolean onPreparePanel(int featureId, @Nullable View view, @NonNull Menu menu) {
            return false;
        }

        @Override
        public boolean onMenuOpened(int featureId, @NonNull Menu menu) {
            return false;
        }

        @Override
        public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item) {
            return false;
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {

        }

        @Override
        public void onContentChanged() {

        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {

        }

        @Override
        public void onAttachedToWindow() {

        }

        @Override
        public void onDetachedFromWindow() {

        }

        @Override
        public void onPanelClosed(int featureId, @NonNull Menu menu) {

        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return false;
        }

        @Nullable
        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return null;
        }

        @Nullable
        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return null;
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {

        }

        @Override
        public void onActionModeFinished(ActionMode mode) {

        }
    };


    /**
     * Held weakly so that the monitor alone does not keep the window reachable. destroy uses it to
     * give the window its original callback back.
     */
    private WeakReference<Window> windowRef;
    private SessionConfiguration config;
    private EventQueue eventSink;
    /**
     * The callback this monitor replaced. Calls are forwarded here and their results returned, so
     * the monitor itself never consumes an event.
     */
    private Window.Callback delegate;
    private HiddenViewRegistry hiddenViews;
    /**
     * Null until init runs from the task that attach posts, so the touch and generic-motion paths
     * check it before use.
     */
    private GestureDetector gestureDetector;
    /**
     * While either flag is set, the dispatch, focus and gesture-listener paths skip recording and
     * only forward to delegate.
     */
    private boolean paused = false;
    private boolean destroyed = false;

    /**
     * Static nested, so it reaches the monitor's private fields through touchMonitor. targetView,
     * downTime and longPressed describe the current press: onDown sets them, the tap callbacks
     * read them, and cancelLongPress resets all but downTime.
     */
    static class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Sets longPressed if it runs before being cancelled. cancel only flips a flag, so the
         * posted message stays in the Handler queue and later runs as a no-op.
         */
        class LongPressTask implements CancelableRunnable {

            final TouchGestureListener owner;
            private boolean cancelled;

            LongPressTask(TouchGestureListener owner) {
                this.owner = owner;
                this.cancelled = false;
            }

            @Override
            public void run() {
                if (!cancelled) {
                    this.owner.longPressed = true;
                }
            }

            @Override
            public void cancel() {
                this.cancelled = true;
            }
        }

        private final int longPressTimeout;
        final TouchMonitor touchMonitor;
        private CancelableRunnable pendingTimer;
        private View targetView;
        private long downTime;
        boolean longPressed;

        TouchGestureListener(TouchMonitor touchMonitor) {
            // The system long-press delay in milliseconds, read once when the listener is built.
            this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
            this.longPressed = false;
            this.touchMonitor = touchMonitor;
        }

        /**
         * Example: with a 500 ms timeout, a single tap confirmed 600 ms after the down finds that
         * the task has already run and is reported as LONG; a tap confirmed after 300 ms is
         * reported as SHORT.
         */
        private void startLongPress(MotionEvent e) {
            targetView = touchMonitor.findViewAt(e);
            // Wall-clock milliseconds, used as the timestamp for taps and gestures. This is a
            // different clock from MotionEvent.getDownTime, which the recorder uses for matching.
            downTime = System.currentTimeMillis();
            pendingTimer = new LongPressTask(this);
            // new Handler() binds to the calling thread's Looper, so the task runs on the thread
            // that delivered the down event, and that thread must have a Looper.
            new Handler().postDelayed(pendingTimer, this.longPressTimeout);
        }

        /**
         * Stops the timer and clears the press state but leaves downTime untouched.
         */
        private void cancelLongPress() {
            if (pendingTimer != null) {
                pendingTimer.cancel();
                pendingTimer = null;
            }

            longPressed = false;
            targetView = null;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Even when nothing is recorded, the timer is cancelled and the press state cleared.
            if (touchMonitor.paused || touchMonitor.destroyed) {
                cancelLongPress();
                return true;
            }

            if (touchMonitor.config.isGestureTrackingEnabled()) {
                // e1 is the gesture's down event, so its down time matches the one the recorder
                // stored in onDown and the fling closes that gesture with a velocity.
                touchMonitor.gestureRecorder.onFling(e1, velocityX, velocityY);
            }

            cancelLongPress();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (touchMonitor.paused || touchMonitor.destroyed) {
                cancelLongPress();
                return true;
            }

            if (touchMonitor.config.isGestureTrackingEnabled()) {
                // record a series of scroll distances
                touchMonitor.gestureRecorder.onScroll(e1, distanceX, distanceY);
            }

            // Scrolling stops the timer and clears longPressed, so a moving finger never leaves a
            // long-press mark for a later tap.
            cancelLongPress();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (touchMonitor.paused || touchMonitor.destroyed) {
                cancelLongPress();
                return true;
            }

            // The old timer is cancelled before a new one starts, so a timer left from the
            // previous press cannot set longPressed for this one.
            cancelLongPress();
            startLongPress(e);

            if (touchMonitor.config.isGestureTrackingEnabled()) {
                int x = (int) e.getRawX();
                int y = (int) e.getRawY();
                // The search starts from the deepest view that startLongPress just found at the
                // touch point, so startLongPress must run first. A null result makes the recorder
                // ignore this gesture.
                View view = DisplayUtils.findScrollableAt(targetView, x, y);
                // The wall-clock downTime goes in as the event timestamp, while the recorder keys
                // later scrolls and flings to e's own down time.
                touchMonitor.gestureRecorder.onDown(view, e, downTime);
            }

            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Runs for events inside a double tap and only cancels the timer, so it needs no pause
            // check.
            cancelLongPress();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (touchMonitor.paused || touchMonitor.destroyed) {
                cancelLongPress();
                return true;
            }

            PressType type = PressType.DOUBLE;
            // Reports the view and time stored by the latest startLongPress. If cancelLongPress
            // has cleared targetView since then, handleTouch finds no view and records nothing.
            touchMonitor.handleTouch(e, new TapInfo(type, targetView, downTime));

            cancelLongPress();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (touchMonitor.paused || touchMonitor.destroyed) {
                cancelLongPress();
                return true;
            }

            PressType type = longPressed ? PressType.LONG : PressType.SHORT;
            // handleTouch must run before cancelLongPress below, which would otherwise clear
            // targetView and longPressed before they are read.
            touchMonitor.handleTouch(e, new TapInfo(type, targetView, downTime));

            cancelLongPress();
            return true;
        }
    }

    private interface CancelableRunnable extends Runnable {
        void cancel();
    }

    /**
     * Carries a press found by the gesture listener into handleTouch; passing null there selects
     * the raw touch path instead.
     */
    private static class TapInfo {
        private ViewInteractionEvent.PressType type;
        private View view;
        private long time;

        public TapInfo(ViewInteractionEvent.PressType type, View view, long time) {
            this.type = type;
            this.view = view;
            this.time = time;
        }

        public ViewInteractionEvent.PressType getType() {
            return type;
        }

        public View getView() {
            return view;
        }

        public long getTime() {
            return time;
        }
    }


    /**
     * Declared above gestureRecorder because field initializers run in order; placed below it, the
     * recorder would receive null and drop every gesture. The config is checked when a gesture
     * ends, so a gesture that finishes after tracking is switched off is dropped.
     */
    private GestureRecorder.GestureCallback recorderCallback = new GestureRecorder.GestureCallback() {
        @Override
        public void onGestureRecorded(View targetView, List<ScrollDistance> scrollDistances, VelocityData velocity, long eventTime) {
            if (config.isGestureTrackingEnabled() && config.isViewTrackingEnabled() && !IgnoredViews.isIgnored(targetView)) {
                ViewInteractionEvent viewInteractionEvent = new ViewInteractionEvent(targetView, scrollDistances, velocity, hiddenViews.isViewHidden(targetView), config.isViewDetailsEnabled());
                // Timestamped with the wall-clock time of the down that started the gesture, not
                // the time it ended.
                eventSink.addWithTimestamp(viewInteractionEvent, eventTime);
            }
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new TouchGestureListener(this);
    private GestureRecorder gestureRecorder = new GestureRecorder(this.recorderCallback);

    private static <T> T referent(WeakReference<T> reference) {
        return reference == null ? null : reference.get();
    }

    public static TouchMonitor attach(View view, EventQueue sink, SessionConfiguration config, HiddenViewRegistry hiddenViews) {
        // Returns the existing monitor when the window is already wrapped. WeakHashMap allows a
        // null key, so a view with no window gets null, as does a window whose monitor has been
        // collected.
        Window window = ViewUtils.findWindow(view, true);
        if (window == null || decorViews.containsKey(window)) {
            return referent(monitors.get(window));
        }

        WeakReference<Window> windowRef = new WeakReference<>(window);
        // The anonymous subclass supplies getRootView from the view stored for this window in
        // decorViews.
        TouchMonitor monitor = new TouchMonitor(sink, config, windowRef, window.getCallback(), hiddenViews) {
            @Override
            protected View getRootView() {
                Window window = windowRef.get();
                if (window != null) {
                    View decor = referent(decorViews.get(window));
                    if (decor != null) {
                        // Each call posts two DelayedRunnable tasks, one holding the view and one
                        // holding the window, to run on the view's queue after 2000 ms.
                        decor.postDelayed(new DelayedRunnable<>(decor), 2000);
                        decor.postDelayed(new DelayedRunnable<>(window), 2000);
                        return decor;
                    }
                }
                return null;
            }
        };

        // Stores the view that was passed in, which need not be the decor view. getRootView
        // searches under it, and destroy unregisters the focus listener from it.
        decorViews.put(window, new WeakReference<>(view));
        monitors.put(window, new WeakReference<>(monitor));
        // Swapped in only after both maps are filled, so getRootView can find the view as soon as
        // events start arriving through this monitor.
        window.setCallback(monitor);
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnGlobalFocusChangeListener(monitor);
        // init runs on a later turn of the view's message queue. Touches that arrive before then
        // are forwarded and sent as raw events, but no taps or gestures are detected.
        view.post(new Runnable() {
            @Override
            public void run() {
                monitor.init(window.getContext().getApplicationContext());
            }
        });

        return monitor;
    }

    protected abstract View getRootView();

    public TouchMonitor(EventQueue eventSink, SessionConfiguration config, WeakReference<Window> windowRef, Window.Callback callback, HiddenViewRegistry hiddenViews) {
        this.eventSink = eventSink;
        this.config = config;
        // Falls back to emptyCallback, so forwarding never needs a null check.
        this.delegate = callback != null ? callback : emptyCallback;
        this.hiddenViews = hiddenViews;
        this.windowRef = windowRef;
    }

    public void init(Context context) {
        this.gestureDetector = new GestureDetector(context.getApplicationContext(), this.gestureListener);
        this.gestureDetector.setOnDoubleTapListener(this.gestureListener);
        // The detector's own long press is switched off; TouchGestureListener times holds with its
        // LongPressTask instead.
        this.gestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Uses raw screen coordinates truncated to ints and searches under getRootView, which is null
     * once the window or its stored view has been collected.
     */
    private View findViewAt(MotionEvent e) {
        int x = (int) e.getRawX();
        int y = (int) e.getRawY();
        return DisplayUtils.findDeepestViewAt(getRootView(), x, y);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (paused || destroyed) {
            return delegate.dispatchKeyEvent(event);
        }

        // only these ones
        int[] filter = new int[]{
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_HOME,
                KeyEvent.KEYCODE_MOVE_HOME,
                KeyEvent.KEYCODE_APP_SWITCH,
                KeyEvent.KEYCODE_SEARCH,
                KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_MUTE,
                KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_ALL_APPS,
        };

        boolean matched = false;
        for (int code : filter) {
            if (code == event.getKeyCode()) {
                matched = true;
                break;
            }
        }

        // Both the down and the up of a matching key are sent, told apart by act; for volume up,
        // that is kc 24 with act 0 and then act 1. Failures while sending are swallowed so the key
        // still reaches the delegate.
        if (matched) {
            try {
                Map<String, Integer> map = new HashMap<>(4);
                map.put("t", 1);
                map.put("act", event.getAction());
                map.put("kc", event.getKeyCode());
                sendEvent(map);
            } catch (Exception ignored) { }
        }

        return delegate.dispatchKeyEvent(event);
    }

    private void sendEvent(Map<String, Integer> map) {
        GenericEvent event = new GenericEvent(3, map);
        eventSink.enqueue(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return delegate.dispatchKeyShortcutEvent(event);
    }

    /**
     * Has two modes. With info from the gesture listener, it records a view interaction of the
     * tap's type at the press time. With null info, it finds the view under the finger and records
     * the raw action with scaled coordinates. An ignored view turns a tap into the raw form, a tap
     * records nothing while view tracking is off, and no view records nothing in either mode.
     */
    final void handleTouch(MotionEvent e, TapInfo info) {
        try {
            View view = null;
            if (info != null) {
                view = info.getView();
            } else {
                view = findViewAt(e);
            }

            if (view == null) {
                return;
            }

            if (IgnoredViews.isIgnored(view)) {
                // View has been explicitly ignored in the code
                info = null;
            }

            if (info != null && config.isViewTrackingEnabled()) {
                eventSink.addWithTimestamp(new ViewInteractionEvent(view, info.getType(), hiddenViews.isViewHidden(view), config.isViewDetailsEnabled()), info.getTime());
                return;
            }

            if (info == null) {
                float x = e.getRawX();
                float y = e.getRawY();

                // Example: raw (540.7, 1200.2) with screen scale 0.5 becomes (270, 600); the int
                // cast truncates toward zero.
                int rx = (int) (x * config.getScreenScale());
                int ry = (int) (y * config.getScreenScale());

                Map<String, Integer> map = new HashMap<>(4);
                map.put("t", 0);
                map.put("act", e.getAction());
                map.put("x", rx);
                map.put("y", ry);
                sendEvent(map);
            }
        } catch (Throwable t) {
            Log.w(SdkInfo.sdkName, "TouchListener Exception: ", t);
        }
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (paused || destroyed) {
            return;
        }

        // Lost is queued before gained, so moving focus between two fields yields the old field's
        // event first. Both are queued without an explicit timestamp, unlike taps.
        if (oldFocus instanceof EditText) {
            eventSink.enqueue(new ViewInteractionEvent((EditText) oldFocus, ViewInteractionEvent.FocusChange.FOCUS_LOST, hiddenViews.isViewHidden(oldFocus), config.isViewDetailsEnabled()));
        }

        if (newFocus instanceof EditText) {
            eventSink.enqueue(new ViewInteractionEvent((EditText) newFocus, ViewInteractionEvent.FocusChange.FOCUS_GAINED, hiddenViews.isViewHidden(newFocus), config.isViewDetailsEnabled()));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (paused || destroyed) {
            return delegate.dispatchTouchEvent(ev);
        }

        try {
            // The raw event goes first and the detector second, so for each touch the raw event is
            // queued before anything the detector reports while handling it.
            handleTouch(ev, null);
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(ev);
            }
        } catch (Throwable e) {
            Log.e(SdkInfo.sdkName, "Exception during TouchListener dispatch", e);
        }

        // The result always comes from the delegate, even when recording throws.
        return delegate.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return delegate.dispatchTrackballEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if (paused || destroyed) {
            return delegate.dispatchGenericMotionEvent(ev);
        }

        if (gestureDetector != null) {
            // GestureDetector.onGenericMotionEvent exists only from API 23, so older releases skip
            // the detector here.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                gestureDetector.onGenericMotionEvent(ev);
            }
        }

        return delegate.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Nullable
    @Override
    public View onCreatePanelView(int featureId) {
        return delegate.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, @NonNull Menu menu) {
        return delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, @Nullable View view, @NonNull Menu menu) {
        return delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, @NonNull Menu menu) {
        return delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item) {
        return delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        delegate.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        delegate.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        delegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        delegate.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, @NonNull Menu menu) {
        delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        // These version guards call delegate methods only on releases that define them; older
        // releases get false, null or nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return delegate.onSearchRequested(searchEvent);
        }
        return false;
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return delegate.onWindowStartingActionMode(callback, type);
        }
        return null;
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return delegate.onWindowStartingActionMode(callback);
        }

        return null;
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, @Nullable Menu menu, int deviceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            delegate.onProvideKeyboardShortcuts(data, menu, deviceId);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            delegate.onPointerCaptureChanged(hasCapture);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            delegate.onActionModeStarted(mode);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            delegate.onActionModeFinished(mode);
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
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
    public void destroy() {
        // Set first, so events that arrive during teardown go straight to the delegate.
        destroyed = true;

        Window window = windowRef.get();
        if (window != null) {
            // Gives the window back the callback this monitor replaced. If the window had none, it
            // receives emptyCallback rather than null.
            window.setCallback(delegate);
            View view = referent(decorViews.get(window));
            if (view != null) {
                view.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
            }
            // Removing both entries lets a later attach wrap this window again.
            decorViews.remove(window);
            monitors.remove(window);
        }

        if (gestureRecorder != null) {
            // Flushes any pending gesture through recorderCallback, which checks only the config,
            // then stops the recorder for good.
            gestureRecorder.stop();
        }

        if (gestureDetector != null) {
            // Detaches the listener so the detector no longer calls back into this monitor.
            gestureDetector.setOnDoubleTapListener(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gestureDetector.setContextClickListener(null);
            }
        }
    }
}
