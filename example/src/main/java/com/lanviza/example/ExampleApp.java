/*
 * Runs the example app (ExampleActivity) under Robolectric against the replacement server in stubs/ and
 * prints what the SDK reported and what the server received. Named so that the default test run skips it:
 * mvn -B -q test -Dtest=ExampleApp
 */
package com.lanviza.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanviza.core.ServerConfig;
import com.lanviza.stubs.Received;
import com.lanviza.stubs.StubServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels in the screenshots
public class ExampleApp {

    private static final String APP_TOKEN = "example-app-token";

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // the host grants what the SDK's manifest asks for
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // the SDK reports on the main looper, which Robolectric runs only when told: let its time pass while waiting
        Runnable idle = () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        try (StubServer server = new StubServer(APP_TOKEN, "screenshot").start()) {
            Intent intent = new Intent(application, ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_SERVER, server.getAddress())
                    .putExtra(ExampleActivity.EXTRA_APP_TOKEN, APP_TOKEN);
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            List<String> reports = controller.get().reports;

            // feedback is sent at once, the queued events with the next periodic flush
            Received feedback = server.await(ServerConfig.EndpointPaths.FEEDBACK, null, 30000, idle);
            Received tag = server.await(ServerConfig.EndpointPaths.EVENTS,
                    request -> String.valueOf(request.param("events")).contains("example-tag"), 15000, idle);
            server.await(ServerConfig.EndpointPaths.UPLOAD_IMAGE, null, 3000, idle);
            controller.pause().stop().destroy();
            idle.run();

            System.out.println("== What the SDK reported to the app");
            for (String report : reports) {
                System.out.println(report);
            }
            System.out.println("== What the replacement server received");
            for (Received request : server.received()) {
                System.out.println(request);
            }

            List<String> tokens = server.sessionTokens();
            assertTrue("session not started: " + reports,
                    !tokens.isEmpty() && reports.contains("session started: " + server.sessionUrl(tokens.get(0))));
            assertNotNull("no feedback received", feedback);
            assertNotNull("no tag event received", tag);
        }
    }
}
