/*
 * Wraps a window's Window.Callback so user input is recorded while events are forwarded to the
 * window's previous callback. attach() finds the window for a view and installs one listener per
 * decor view in two static weak maps. It keeps the old callback as the delegate and posts
 * startListening() so the GestureDetector is built on the view's Handler thread.
 * dispatchTouchEvent() sends each touch as a raw scaled record and feeds the detector. Its
 * GestureDetectorListener turns taps and double taps into ViewInteractionEvents through
 * handleTouch(), and hands downs, scrolls and flings to a GestureRecorder that reports back
 * through recorderCallback. Selected keys and EditText focus changes are recorded too, and pause()
 * or destroy() reduce the hooks to plain forwarding.
 */
package com.lanviza.gestures;

import android.content.Context;
import android.os.Build;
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

import com.lanviza.queue.EventQueue;
import com.lanviza.events.ViewInteractionEvent;
import com.lanviza.events.GenericEvent;
import com.lanviza.config.SessionConfiguration;
import com.lanviza.util.lifecycle.DelayedRunnable;
import com.lanviza.util.lifecycle.Destroyable;
import com.lanviza.util.lifecycle.Pausable;
import com.lanviza.util.view.IgnoredViews;
import com.lanviza.util.views.DisplayUtils;
import com.lanviza.util.window.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.lanviza.SdkInfo;
import com.lanviza.screenshot.GestureRecorder;
import com.lanviza.screenshot.HiddenViewRegistry;

public abstract class GestureListener
        implements Window.Callback, ViewTreeObserver.OnGlobalFocusChangeListener, Pausable, Destroyable {

    /**
     * Both maps are keyed by decor view and weakly held, so a window whose decor view is collected
     * drops out without destroy(). viewByDecor keeps the view that attach() was called with, which
     * is used later to find views and post work.
     */
    private static final Map<View, View> viewByDecor = new WeakHashMap<>();
    private static final Map<View, GestureListener> listenerByDecor = new WeakHashMap<>();

    /**
     * No-op delegate used when the window had no callback: each method does nothing and reports
     * false or null, so the forwarding methods below can call delegate without null checks.
     */
    private static final Window.Callback EMPTY_CALLBACK = new Window.Callback() {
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

        @Override
        @Nullable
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

        @Override
        @Nullable
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return null;
        }

        @Override
        @Nullable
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
     * When set by pause(), events are forwarded to the delegate without being recorded. Unlike
     * destroyed, it can be cleared by resume().
     */
    private boolean paused = false;
    /**
     * Queried at each event rather than copied at construction, so tracking switches are read
     * again for every touch, key or gesture.
     */
    private SessionConfiguration config;
    private EventQueue eventSink;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    /**
     * Null until the posted startListening() runs; until then touches are recorded only as raw
     * records and no taps, scrolls or flings are detected.
     */
    private GestureDetector gestureDetector;
    /**
     * The window's callback from before attach(), never null after the constructor. The dispatch
     * methods return its result unchanged, so recording never consumes an event.
     */
    private Window.Callback delegate;
    /**
     * Held weakly so the listener does not keep the window alive; destroy() can only restore the
     * callback and clear the maps while the window is still reachable.
     */
    private WeakReference<Window> windowRef;
    private HiddenViewRegistry hiddenViewRegistry;

    private GestureRecorder.GestureCallback recorderCallback;
    /**
     * Receives down, scroll and fling events from GestureDetectorListener and reports recorded
     * gestures through recorderCallback.
     */
    private GestureRecorder gestureRecorder;


    /**
     * Set only by destroy() and never cleared. Once set, every dispatch path just forwards to the
     * delegate.
     */
    private boolean destroyed = false;

    private void sendEvent(final Map<String, Integer> touchData)  {
        // Raw touch and key records go out as GenericEvent type 3. The "t" entry tells them apart: 0
        // for a touch and 1 for a key.
        eventSink.enqueue(new GenericEvent(3, touchData));
    }

    /**
     * Returns the listener for the view's window, installing one on the first call, or null if no
     * window is found. A repeat call for a window already in viewByDecor returns the existing
     * listener and changes nothing.
     */
    @Nullable
    public static GestureListener attach(View anyViewFromWindow, EventQueue events, SessionConfiguration config, HiddenViewRegistry hiddenViewRegistry) {
        Window window = ViewUtils.findWindow(anyViewFromWindow, true);
        {
            if (window != null) {
                if (viewByDecor.containsKey(window.getDecorView())) {
                    return listenerByDecor.get(window.getDecorView());
                } else {
                    // The view has no Handler yet, so nothing is installed. The lookup returns
                    // null here, because both maps are filled and cleared together and viewByDecor
                    // has no entry for this decor view.
                    if (anyViewFromWindow.getHandler() == null) {
                        return listenerByDecor.get(window.getDecorView());
                    } else {
                        final WeakReference<Window> ref = new WeakReference<Window>(window);
                        // The anonymous subclass resolves findAttachedView() through the weak
                        // window reference and viewByDecor, so it never holds the found view
                        // strongly.
                        final GestureListener listener = new GestureListener(events, config, ref, window.getCallback(), hiddenViewRegistry) {
                            @Override
                            protected View findAttachedView() {
                                Window window = ref.get();
                                if (window != null) {
                                    View decorView = window.getDecorView();
                                    View anyView = viewByDecor.get(decorView);
                                    if (anyView != null && anyView.getHandler() != null) {
                                        // Each lookup posts two DelayedRunnable tasks at 2000 ms,
                                        // one for the view and one for the window. They run only
                                        // if the view still has a Handler.
                                        anyView.postDelayed(new DelayedRunnable<View>(anyView), 2000);
                                        anyView.postDelayed(new DelayedRunnable<Window>(window), 2000);
                                    }

                                    return anyView;
                                } else {
                                    return null;
                                }
                            }
                        };

                        // Registering here makes any later attach() for this window return this
                        // listener instead of wrapping the callback a second time.
                        viewByDecor.put(window.getDecorView(), anyViewFromWindow);
                        listenerByDecor.put(window.getDecorView(), listener);

                        // The window's previous callback was captured as the delegate in the
                        // constructor above. destroy() puts it back.
                        window.setCallback(listener);
                        // Focus is watched on the tree of the view passed in; destroy() removes
                        // the listener from that same view, looked up again through viewByDecor.
                        anyViewFromWindow
                                .getViewTreeObserver()
                                .addOnGlobalFocusChangeListener(listener);

                        try {
                            if (anyViewFromWindow.getHandler() != null) {
                                // startListening() is posted to the view's Handler so the
                                // GestureDetector is created on that Handler's thread. Touches
                                // that arrive before it runs are still recorded raw.
                                anyViewFromWindow.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.startListening(window.getContext().getApplicationContext());
                                    }
                                });
                            } else {
                                Log.w(SdkInfo.sdkName, "Can't listen gestures due to handler being not ready yet on window: " + window.toString());
                            }
                        } catch (Throwable t) {
                            // A failure here leaves the callback and maps installed, but with no
                            // detector only raw touches, keys and focus changes are recorded.
                            Log.w(SdkInfo.sdkName, "Can't listen gestures for window: " + window.toString());
                        }

                        return listener;
                    }
                }
            }
        }

        return null;
    }

    /*
     * Creates a gesture listener.
     */
    public GestureListener(
            EventQueue eventSink,
            SessionConfiguration config,
            WeakReference<Window> windowRef,
            Window.Callback delegate,
            HiddenViewRegistry hiddenViewRegistry) {
        
        // Called by the GestureRecorder with a finished scroll or fling. The event is queued only
        // when gesture and view tracking are both on and the view is not ignored. It is stamped
        // with the recorder's time at rather than the time of queuing.
        this.recorderCallback = new GestureRecorder.GestureCallback() {
            @Override
            public void onGestureRecorded(View view, List<ViewInteractionEvent.ScrollDistance> pointers, ViewInteractionEvent.VelocityData velocity, long at) {
                if (GestureListener.this.config.isGestureTrackingEnabled() && GestureListener.this.config.isViewTrackingEnabled() && !IgnoredViews.isIgnored(view)) {
                    GestureListener.this.eventSink.addWithTimestamp(
                            new ViewInteractionEvent(
                                    view,
                                    pointers,
                                    velocity,
                                    GestureListener.this.hiddenViewRegistry.isViewHidden(view),
                                    GestureListener.this.config.isViewDetailsEnabled())
                                    ,
                            at
                    );
                }
            }
        };

        this.gestureRecorder = new GestureRecorder(recorderCallback);
        // The detector listener gets this instance so it can read paused, destroyed, config and
        // gestureRecorder and call findViewAt() and handleTouch().
        this.gestureListener = new GestureDetectorListener(this);
        this.eventSink = eventSink;
        this.config = config;
        // A window with no callback gets EMPTY_CALLBACK as its delegate.
        this.delegate = delegate != null ? delegate : EMPTY_CALLBACK;
        this.hiddenViewRegistry = hiddenViewRegistry;
        this.windowRef = windowRef;
    }

    private View findViewAt(MotionEvent event) {
        // Raw screen coordinates are truncated to int pixels before the hit test against the view
        // that attach() was called with.
        int x = (int)event.getRawX();
        int y = (int)event.getRawY();
        return DisplayUtils.findDeepestViewAt(findAttachedView(), x, y);
    }

    /**
     * A null pending means a raw touch: it is sent as a scaled GenericEvent. A non-null pending is a
     * tap: it is sent as a ViewInteractionEvent at the time of the down event. If the hit view is
     * filtered, a tap falls back to a raw touch. Any Throwable is logged and never reaches
     * dispatch.
     */
    final void handleTouch(MotionEvent event, PendingTouch pending) {
        try {
            // A tap reuses the view found at its down event; a raw touch hit-tests the current
            // event.
            View view = pending != null ? pending.getView() : findViewAt(event);

            // If no view is hit, nothing is sent at all, not even the raw record.
            if (view != null) {
                if (IgnoredViews.isIgnored(view)) {
                    pending = null;
                }

                // A tap while view tracking is off matches neither branch and is dropped.
                if (pending != null && this.config.isViewTrackingEnabled()) {
                    this.eventSink.addWithTimestamp(new ViewInteractionEvent(
                                    view,
                                    pending.getEventType(),
                                    hiddenViewRegistry.isViewHidden(view),
                                    this.config.isViewDetailsEnabled()
                            ),
                            pending.getTime()
                    );
                } else if (pending == null) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    // Coordinates are scaled before truncation, e.g. rawX 1079.6 at scale 0.5
                    // gives (int) 539.8 = 539.
                    int scaledX = (int) (rawX * this.config.getScreenScale());
                    int scaledY = (int) (rawY * this.config.getScreenScale());

                    Map<String, Integer> touchData = new HashMap<>(4);
                    touchData.put("t", 0);
                    // act is the full getAction() value, so for multi-touch it also carries the
                    // pointer index bits.
                    touchData.put("act", event.getAction());
                    touchData.put("x", scaledX);
                    touchData.put("y", scaledY);

                    sendEvent(touchData);
                }
            }
        } catch (Throwable t) {
            Log.w(SdkInfo.sdkName, "TouchListener Exception: ", t);
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * Only recording stops; the callback stays installed and every event keeps reaching the
     * delegate.
     */
    @Override
    public void pause() {
        this.paused = true;
    }

    @Override
    public void resume() {
        this.paused = false;
    }

    @Override
    public void destroy() {
        // Set first so any event dispatched from here on is only forwarded.
        destroyed = true;
        // If the window was already collected, the callback cannot be restored and the map entries
        // are left to drop out with the weakly held decor view.
        Window window = windowRef.get();
        if (window != null) {
            // Restores the callback captured at attach(), which is EMPTY_CALLBACK if the window
            // had none.
            window.setCallback(delegate);
            View anyView = viewByDecor.get(window.getDecorView());
            if (anyView != null) {
                anyView.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
            }
            viewByDecor.remove(window.getDecorView());
            listenerByDecor.remove(window.getDecorView());
        }

        if (gestureRecorder != null) {
            gestureRecorder.stop();
        }

        // The detector object is kept and only its listeners are detached; the dispatch methods no
        // longer feed it because destroyed is set.
        if (gestureDetector != null) {
            gestureDetector.setOnDoubleTapListener(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gestureDetector.setContextClickListener(null);
            }
        }
    }

    /**
     * In the subclass built by attach(), returns the view attach() was called with, or null once
     * the window is gone; it is the root for every hit test.
     */
    protected abstract View findAttachedView();

    /**
     * @param context Use app context!
     */
    public void startListening(final Context context) {
        // GestureDetector needs a Looper on the calling thread for its delayed tap messages;
        // attach() meets this by posting the call to the view's Handler. An application context is
        // used even if another is passed.
        final GestureDetector detector = new GestureDetector(context.getApplicationContext(), gestureListener);
        gestureDetector = detector;

        // The same listener receives double-tap callbacks, which gives onSingleTapConfirmed and
        // onDoubleTap. With long press off, a held press is classified by PressTimer's
        // elapsed-time check rather than onLongPress.
        detector.setOnDoubleTapListener(gestureListener);

        /* disable the long press listener */
        detector.setIsLongpressEnabled(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (paused || destroyed) {
            return delegate.dispatchKeyEvent(event);
        }

        // Only these key codes are recorded; every other key is forwarded untouched. Down and up
        // become separate records because act carries the action.
        final int[] ALLOWED_KEYS = new int[]{
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_HOME,
                KeyEvent.KEYCODE_MOVE_HOME,
                KeyEvent.KEYCODE_APP_SWITCH,
                KeyEvent.KEYCODE_SEARCH,
                KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_MUTE,
                KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_ALL_APPS
        };

        for (int i = 0; i < ALLOWED_KEYS.length; i++) {
            if (ALLOWED_KEYS[i] == event.getKeyCode()) {
                // A failure while building or queuing the record is swallowed so the key still
                // reaches the delegate.
                try {
                    Map<String, Integer> touchData = new HashMap<>(4);
                    touchData.put("t", 1);
                    touchData.put("act", event.getAction());
                    touchData.put("kc", event.getKeyCode());

                    sendEvent(touchData);
                } catch (Exception e) {
                }
                // The codes in the array are distinct, so at most one record is sent per key
                // event.
                break;
            }
        }
        return delegate.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // Focus changes are dropped, not queued for later, while paused or destroyed.
        if (paused || destroyed) {
            return;
        }

        // Only EditText focus moves are recorded. A lost event is queued before the gained one,
        // both through enqueue without an explicit timestamp.
        if (oldFocus instanceof EditText) {
            eventSink.enqueue(new ViewInteractionEvent((EditText) oldFocus,
                    ViewInteractionEvent.FocusChange.FOCUS_LOST, hiddenViewRegistry.isViewHidden(oldFocus), config.isViewDetailsEnabled()));
        }

        if (newFocus instanceof EditText) {
            eventSink.enqueue(new ViewInteractionEvent((EditText) newFocus,
                    ViewInteractionEvent.FocusChange.FOCUS_GAINED, hiddenViewRegistry.isViewHidden(newFocus), config.isViewDetailsEnabled()));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (paused || destroyed) {
            return delegate.dispatchTouchEvent(event);
        }

        // Failures in recording or detection are logged and the event still reaches the delegate.
        // The raw record is sent before the detector sees the event.
        try {
            // unconditionally notify with raw, standard values
            handleTouch(event, null);

            // now, notify for long-press and multi-tap events
            GestureDetector detector = gestureDetector;
            if (detector != null) {
                detector.onTouchEvent(event);
            }
        } catch (Throwable t) {
            Log.e(SdkInfo.sdkName, "Exception during TouchListener dispatch", t);
        }

        return delegate.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return delegate.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (paused || destroyed) {
            return delegate.dispatchGenericMotionEvent(event);
        }

        GestureDetector detector = this.gestureDetector;
        if (detector != null) {
            // onGenericMotionEvent exists on GestureDetector only from API 23. Nothing is recorded
            // directly for generic motion.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                /* Only API Level >= 23 */
                detector.onGenericMotionEvent(event);
            }
        }

        return delegate.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return delegate.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
        return delegate.onMenuItemSelected(featureId, menuItem);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
        delegate.onWindowAttributesChanged(layoutParams);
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
    public void onPanelClosed(int featureId, Menu menu) {
        delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        // Below API 23 the delegate is not asked and the search is reported as not handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return delegate.onSearchRequested(searchEvent);
        } else {
            return false;
        }
    }

    @Override
    public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
        // Below API 23 no action mode is returned for the typed variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return delegate.onWindowStartingActionMode(callback, type);
        } else {
            return null;
        }
    }

    @Override
    public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return delegate.onWindowStartingActionMode(callback);
        } else {
            return null;
        }
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        // Shortcut and pointer-capture callbacks reach the delegate only on the API levels that
        // added them, 24 and 26.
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

    /**
     * Snapshot of a confirmed tap for handleTouch(): its press type, the view hit at the down
     * event, and the down time used as the event's timestamp.
     */
    private static class PendingTouch {
        private ViewInteractionEvent.PressType eventType;
        private View view;
        private long time;
        private float x;
        private float y;

        public PendingTouch(ViewInteractionEvent.PressType eventType, View view, long time, float x, float y) {
            this.eventType = eventType;
            this.view = view;
            this.time = time;
            this.x = x;
            this.y = y;
        }

        public ViewInteractionEvent.PressType getEventType() {
            return eventType;
        }

        public View getView() {
            return view;
        }

        public long getTime() {
            return time;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    /**
     * A Runnable that can be disarmed: after cancel() its run() does nothing.
     */
    private interface Cancelable extends Runnable {
        void cancel();
    }

    /**
     * Holds the state of one gesture. press() fills it at each down, and reset() clears it at the
     * end of every callback, so a later gesture never reuses an earlier view or timer.
     */
    private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {

        private long downTime;
        private View targetView;

        private Cancelable pendingTimer;

        /**
         * Platform long-press timeout in milliseconds, read once when the listener is built.
         */
        final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
        /**
         * Set by PressTimer when the press lasted at least LONG_PRESS_TIMEOUT; it turns a
         * confirmed single tap into a LONG press.
         */
        boolean longPressed = false;

        final GestureListener outer;

        GestureDetectorListener(GestureListener listener) {
            outer = listener;
        }

        private void press(MotionEvent event) {
            // The hit view and time are fixed at the down event and later used for the tap.
            this.targetView = this.outer.findViewAt(event);
            this.downTime = System.currentTimeMillis();

            // the timer is not scheduled; it is run when the single tap gets confirmed
            this.pendingTimer = new PressTimer(this, this.downTime);
        }

        private void reset() {
            // After reset, onSingleTapConfirmed finds no timer, so longPressed stays false until a
            // new press creates one.
            if (this.pendingTimer != null) {
                this.pendingTimer.cancel();
                this.pendingTimer = null;
            }

            this.longPressed = false;
            this.targetView = null;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Returning true while paused keeps the detector's state consistent. The return
            // value does not affect dispatch, since the outer listener ignores it.
            if (outer.paused || outer.destroyed) {
                reset();
                return true;
            }

            if (outer.config.isGestureTrackingEnabled()) {
                // Only event1, the down event that started the fling, and the velocities are
                // passed to the recorder.
                outer.gestureRecorder.onFling(event1, velocityX, velocityY);
            }

            reset();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            if (outer.paused || outer.destroyed) {
                reset();
                return true;
            }

            if (outer.config.isGestureTrackingEnabled()) {
                // Called repeatedly while the finger moves, each time with the starting down event
                // and the distance since the previous call. Each call also resets tap state, so a
                // scroll cannot later be reported as a tap.
                outer.gestureRecorder.onScroll(event1, distanceX, distanceY);
            }

            reset();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            if (outer.paused || outer.destroyed) {
                reset();
                return true;
            }

            // Clears anything left by an unfinished gesture before recording the new press.
            reset();
            press(event);

            if (outer.config.isGestureTrackingEnabled()) {
                int x = (int)event.getRawX();
                int y = (int)event.getRawY();
                // press() must run first because the search for the scrollable view starts from
                // targetView. The recorder gets the same downTime that a tap from this press would
                // carry.
                View scrollableView = DisplayUtils.findScrollableAt(targetView, x, y);
                outer.gestureRecorder.onDown(scrollableView, event, downTime);
            }

            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            // Fires for the down, moves and up of a second tap, and each call clears per-gesture
            // state, so nothing from a double tap carries into the next gesture.
            reset();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (outer.paused || outer.destroyed) {
                reset();
                return true;
            }

            // The detector calls this on the second tap's down before onDown runs for it, so
            // targetView and downTime still come from the first tap. A null targetView makes
            // handleTouch() send nothing.
            outer.handleTouch(event, new PendingTouch(
                    ViewInteractionEvent.PressType.DOUBLE,
                    this.targetView,
                    this.downTime,
                    event.getRawX(),
                    event.getRawY()
            ));

            reset();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (outer.paused || outer.destroyed) {
                reset();
                return true;
            }

            // The timer was never scheduled, so running it now measures the time since the down
            // event. E.g. with a 500 ms timeout, a down at t=1000 confirmed at t=1650 gives 650 ≥
            // 500 and a LONG press, while t=1400 gives 400 and a SHORT one.
            if (this.pendingTimer != null) {
                this.pendingTimer.run(); // run NOW to see how this went
            }

            outer.handleTouch(event, new PendingTouch(
                    longPressed ? ViewInteractionEvent.PressType.LONG : ViewInteractionEvent.PressType.SHORT,
                    this.targetView,
                    this.downTime,
                    event.getRawX(),
                    event.getRawY()
            ));
            reset();
            return true;
        }

        /**
         * Run directly by onSingleTapConfirmed rather than posted; it compares the time elapsed
         * since startTime with the owner's LONG_PRESS_TIMEOUT.
         */
        private class PressTimer implements Cancelable {

            final long startTime;
            private boolean cancelled;
            final GestureDetectorListener owner;

            PressTimer(GestureDetectorListener owner, long startTime) {
                this.owner = owner;
                this.startTime = startTime;
                this.cancelled = false;
            }

            @Override
            public void run() {
                if (cancelled) {
                    return;
                }

                // The OR keeps a long press already detected, and the comparison is inclusive, so
                // lasting exactly the timeout counts as long.
                owner.longPressed = owner.longPressed || ((System.currentTimeMillis() - startTime) >= owner.LONG_PRESS_TIMEOUT);
            }

            @Override
            public void cancel() {
                this.cancelled = true;
            }
        }
    }
}
