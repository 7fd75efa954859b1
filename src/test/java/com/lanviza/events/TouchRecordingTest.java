/*
 * Runs sessions with the viewMonitor and viewTracking options over activities with real views. The
 * tests wait until the session has wrapped the window's callback, then dispatch a tap, a key and
 * focus changes. They check the type 26 interactions and type 3 raw input events sent, that the
 * app's own callback still receives every event, and that the window gets that callback back when
 * the session ends. The last test logs interactions by hand, checking that they are dropped before
 * a session, that labels are cut to 1000 characters and that missing fields are sent as empty
 * strings.
 */
package com.lanviza.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanviza.SdkHarness;
import com.lanviza.UserInteractionKind;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Touch recording through ViewMonitor/TouchMonitor, and interactions the app adds by hand (event 26). */
public class TouchRecordingTest extends SdkHarness {

    private ActivityController<Activity> controller;

    @Override
    protected String serverOptions() {
        return "viewMonitor,viewTracking";
    }

    @After
    public void stopSession() {
        sdk.resumeRecording();
        // Lets work queued by the end of the session run before the activity is paused, stopped
        // and destroyed.
        idle.run();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void tapOnViewIsRecordedAndStillReachesTheApp() throws Exception {
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        List<Integer> clicks = new ArrayList<>();
        Button button = new Button(activity);
        button.setText("Pay now");
        button.setOnClickListener(v -> clicks.add(1));
        activity.setContentView(button);
        Window window = activity.getWindow();
        // the app's own callback, which the monitor must keep calling
        List<String> appCalls = new ArrayList<>();
        // The proxy forwards each Window.Callback call to the activity and records the method
        // name, showing which events the monitor passed on to the app.
        Window.Callback appCallback = (Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Window.Callback.class}, (proxy, method, args) -> {
                    appCalls.add(method.getName());
                    return method.invoke(activity, args);
                });
        // Installed before the start, so the session's monitor wraps this proxy and must hand it
        // back afterwards.
        window.setCallback(appCallback);
        idle.run();

        startSession();
        awaitMonitor(window, appCallback);
        // The short idle lets the layout settle, so the button has a position and size for tap().
        idleFor(100);

        tap(window, button);
        window.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(1000);

        JSONObject press = awaitEvent(26, d -> true);
        assertNotNull(press);
        // A tap is kind 1, with the button's text as label and its class name.
        assertEquals(1, press.getInt("kind"));
        assertEquals("Pay now", press.getString("label"));
        assertEquals(Button.class.getName(), press.getString("className"));
        // For raw events, t 0 is a touch and act 0 is ACTION_DOWN. The default of -1 keeps an
        // event that lacks these fields from matching 0. Keys are t 1 with their key code in "kc".
        assertNotNull("raw touch down", awaitEvent(3, d -> d.optInt("t", -1) == 0 && d.optInt("act", -1) == 0));
        assertNotNull("key", awaitEvent(3, d -> d.optInt("t") == 1 && d.optInt("kc") == KeyEvent.KEYCODE_BACK));
        assertEquals("the app still gets the tap", 1, clicks.size());
        assertTrue(appCalls.contains("dispatchTouchEvent") && appCalls.contains("dispatchKeyEvent"));

        // stopping the session gives the window its own callback back
        sdk.resumeRecording();
        idleFor(100);
        // assertSame requires the very same proxy object back, not just some callback.
        assertSame(appCallback, window.getCallback());
    }

    @Test
    public void focusChangesAreNotRecordedWhileRecordingIsPaused() throws Exception {
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        LinearLayout fields = new LinearLayout(activity);
        EditText name = new EditText(activity);
        name.setText("name");
        EditText city = new EditText(activity);
        city.setText("city");
        fields.addView(name);
        fields.addView(city);
        activity.setContentView(fields);
        name.requestFocus();
        // The activity's own callback, read after setup, is what awaitMonitor waits to see
        // replaced.
        Window.Callback appCallback = activity.getWindow().getCallback();
        idle.run();

        startSession();
        awaitMonitor(activity.getWindow(), appCallback);
        // Focus goes to city during recording, to name while paused and to city again after
        // resuming. Only the two city changes may be sent as kind 10.
        city.requestFocus();
        sdk.resetSession(); // pauses recording
        name.requestFocus();
        sdk.uploadSession();
        city.requestFocus();

        // The result of awaitTrue is not checked here. The list comparison below fails with the
        // labels actually sent.
        awaitTrue(TIMEOUT_MS, () -> sentEvents(26).stream().filter(d -> d.optInt("kind") == 10).count() == 2);
        List<String> gained = new ArrayList<>();
        for (JSONObject event : sentEvents(26)) {
            if (event.optInt("kind") == 10) {
                gained.add(event.optString("label"));
            }
        }
        assertEquals(List.of("city", "city"), gained);
    }

    /** Waits until the session's monitor has wrapped the window's callback. */
    private void awaitMonitor(Window window, Window.Callback appCallback) {
        // awaitTrue returns once the callback differs or the time runs out, and assertNotSame
        // turns a timeout into a failure.
        awaitTrue(TIMEOUT_MS, () -> window.getCallback() != appCallback);
        assertNotSame("monitor attached to the window", appCallback, window.getCallback());
    }

    private void tap(Window window, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Screen coordinates of the view's center. The down and up events share that point and are
        // 50 ms apart.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        window.getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void interactionsAddedByHandAreSentInASession() throws Exception {
        // Logged before the start, so it must be dropped; only the two later interactions may be
        // sent.
        sdk.logUserInteraction(UserInteractionKind.PRESS, "before start", null);
        startSession();
        sdk.logUserInteraction(UserInteractionKind.LONG_PRESS, "x".repeat(1500), Map.of("className", "PayButton"));
        sdk.logUserInteraction(UserInteractionKind.DOUBLE_PRESS, "Cart", null);

        assertNotNull(awaitEvent(26, d -> d.optString("label").equals("Cart")));
        List<JSONObject> events = sentEvents(26);
        assertEquals("dropped without a session", 2, events.size());
        JSONObject longPress = events.get(0);
        // LONG_PRESS is sent as kind "8". The 1500-character label is cut to 1000, className comes
        // from the attributes map and accessibilityLabel is an empty string.
        assertEquals("8", longPress.getString("kind"));
        assertEquals(1000, longPress.getString("label").length());
        assertEquals("PayButton", longPress.getString("className"));
        assertEquals("", longPress.getString("accessibilityLabel"));
        assertEquals("9", events.get(1).getString("kind"));
        // DOUBLE_PRESS is kind "9", and with null attributes className is an empty string.
        assertEquals("", events.get(1).getString("className"));
    }
}
