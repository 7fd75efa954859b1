package com.lanviza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.lanviza.core.LanviZaCore;
import com.lanviza.core.ServerConfig.EndpointPaths;
import com.lanviza.stubs.Received;
import com.lanviza.stubs.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up of the tests: the host's part (permissions granted, the SDK created and pointed at the
 * replacement server of stubs/), and waiting for what reaches the server while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHarness {

    protected static final String APP_TOKEN = "test-app-token";
    protected static final long TIMEOUT_MS = 15000;

    protected Application app;
    protected StubServer server;
    protected LanviZaCore sdk;
    protected final Runnable idle = () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

    /** The options string the server hands out in its start reply. */
    protected String serverOptions() {
        return "";
    }

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        server = new StubServer(APP_TOKEN, serverOptions()).start();
        sdk = new LanviZaCore();
        sdk.addEvent(server.getAddress());
    }

    @After
    public void tearDownSdk() {
        server.close();
    }

    /** Starts a session and waits until the server has answered it and the SDK has taken the answer. */
    protected String startSession() {
        sdk.startSession(app, APP_TOKEN);
        await(EndpointPaths.START_SESSION, r -> true);
        for (long t = 0; t < TIMEOUT_MS && sdk.getSessionUrl() == null; t += 20) {
            idle.run();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return sdk.getSessionUrl();
    }

    protected Received await(String endpoint, Predicate<Received> test) {
        return server.await(endpoint, test, TIMEOUT_MS, idle);
    }

    /** Waits for an events batch that holds the given text. */
    protected Received awaitEvents(String text) {
        return await(EndpointPaths.EVENTS, r -> String.valueOf(r.param("events")).contains(text));
    }

    /** Runs the main looper for about the given time. */
    protected void idleFor(long millis) {
        for (long t = 0; t < millis; t += 20) {
            idle.run();
        }
    }

    /** The data of every event of {@code type} the server has received so far, in the order sent. */
    protected List<JSONObject> sentEvents(int type) {
        List<JSONObject> found = new ArrayList<>();
        for (Received request : server.received(EndpointPaths.EVENTS)) {
            found.addAll(eventsOf(request, type));
        }
        return found;
    }

    /** Waits for an event of {@code type} whose data {@code test} accepts; returns that data (null if none came). */
    protected JSONObject awaitEvent(int type, Predicate<JSONObject> test) {
        Received request = await(EndpointPaths.EVENTS, r -> eventsOf(r, type).stream().anyMatch(test));
        return request == null ? null : eventsOf(request, type).stream().filter(test).findFirst().get();
    }

    private static List<JSONObject> eventsOf(Received request, int type) {
        List<JSONObject> found = new ArrayList<>();
        try {
            JSONArray events = new JSONArray(request.param("events"));
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event.getInt("type") == type) {
                    found.add(event.getJSONObject("data"));
                }
            }
        } catch (JSONException e) {
            throw new AssertionError("events not JSON: " + request, e);
        }
        return found;
    }

    /** Runs the main looper until the condition holds, up to {@code timeoutMs} of real time; tells whether it held. */
    protected boolean awaitTrue(long timeoutMs, BooleanSupplier condition) {
        for (long waited = 0; waited < timeoutMs && !condition.getAsBoolean(); waited += 20) {
            idle.run();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }

    /** Like awaitEvent, but returns the events request (its sessionToken tells the session); null if none came. */
    protected Received awaitBatch(int type, Predicate<JSONObject> test) {
        return await(EndpointPaths.EVENTS, r -> eventsOf(r, type).stream().anyMatch(test));
    }
}
