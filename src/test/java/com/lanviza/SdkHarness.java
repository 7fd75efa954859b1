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
import java.util.function.Predicate;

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
        await(EndpointPaths.LONG_TIMEOUT, r -> true);
        for (int i = 0; i < 500 && sdk.getSessionUrl() == null; i++) {
            idle.run();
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
}
