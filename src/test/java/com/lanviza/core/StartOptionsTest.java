/*
 * Checks that options set on the SDK before a start go out as parameters of the start request and
 * beat the server's options string. It also checks that a server URL given through addEvent is
 * changed to https with a /services/ path, and that setAppVersion initializes the SDK without a
 * session. That last path lets anonymous feedback carry the app token, and it refuses a second,
 * different token or null arguments.
 */
package com.lanviza.core;

import static com.lanviza.core.ServerConfig.EndpointPaths.ANONYMOUS_FEEDBACK;
import static com.lanviza.core.ServerConfig.EndpointPaths.EVENTS;
import static com.lanviza.core.ServerConfig.EndpointPaths.START_SESSION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanviza.SdkHarness;
import com.lanviza.modules.crash.CrashHandler;
import com.lanviza.stubs.Received;

import java.security.InvalidParameterException;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The options an app sets before the start, the server URL it gives, and the init without a session.
 */
public class StartOptionsTest extends SdkHarness {

    @After
    public void stopSdk() {
        // The second test turns the static crash handler on, so it is turned off after every test
        // along with the session.
        sdk.resumeRecording();
        CrashHandler.disable();
    }

    @Test
    public void startOptionsGoWithTheStartRequest() {
        sdk.startRecording();
        sdk.pause();
        sdk.setMode("battery");
        sdk.setSessionLabel("network");
        sdk.setEnvironment("wifi");
        sdk.clearUserData();
        sdk.setUploadServer("shake|button");
        sdk.initialize();
        sdk.setSamplingRate(30f);
        // Extra attributes are sent unchanged as start parameters, as customOption=42 shows.
        sdk.startSessionWithAttributes(app, APP_TOKEN, Map.of("customOption", "42"));

        Received start = await(START_SESSION, r -> true);
        assertEquals("false", start.param("enableCrashReporter"));
        assertEquals("false", start.param("battery"));
        assertEquals("true", start.param("network"));
        assertEquals("wifi", start.param("videoRecordingPolicy"));
        assertEquals("false", start.param("enableVideoRecording"));
        assertEquals("shake|button", start.param("enableFeedbackForm"));
        assertEquals("true", start.param("ignoreAutoUpdate"));
        // The float 30f arrives as its Java string form, "30.0".
        assertEquals("30.0", start.param("maxSessionLength"));
        assertEquals("42", start.param("customOption"));
        assertTrue(awaitTrue(TIMEOUT_MS, () -> sdk.getSessionUrl() != null));

        sdk.logMetric("never", null, 1f);
        // Changing options after the first session must change the next start request.
        // videoRecordingPolicy becomes "never" and enableFeedbackForm becomes "false", so each
        // start reads the options again.
        sdk.disableRecording();
        sdk.resumeRecording();
        sdk.startSession(app, APP_TOKEN);
        assertTrue(awaitTrue(TIMEOUT_MS, () -> server.received(START_SESSION).size() == 2));
        start = server.received(START_SESSION).get(1);
        assertEquals("never", start.param("videoRecordingPolicy"));
        assertEquals("false", start.param("enableFeedbackForm"));
    }

    @Test
    public void startOptionsOverrideTheServersOptions() {
        // The server turns on logCollector and feedbackForm, but the start options switch them
        // off. The crash handler must stay off, the feedback form must not listen, and no batch
        // may hold a cpuTime metric.
        server.setOptions("logCollector,feedbackForm");
        sdk.setMode("logCollector");
        sdk.disableRecording();
        sdk.pause();
        startSession();
        assertFalse(CrashHandler.isEnabled());
        assertFalse(sdk.getFeedbackForm().isListening());
        sdk.addTag("first-mark");
        awaitEvents("first-mark");
        sdk.addTag("second-mark");
        // Waiting for a second tag spans at least two uploads in which a cpuTime metric could have
        // appeared.
        awaitEvents("second-mark");
        for (Received batch : server.received(EVENTS)) {
            assertFalse(batch.param("events").contains("cpuTime"));
        }

        sdk.resumeRecording();
        // The second session has no server options and only start options. Crash handling, the
        // feedback form and the type 17 cpuTime metrics must now be on, and the metrics must carry
        // the second session's token.
        server.setOptions("");
        sdk.setSessionLabel("logCollector");
        sdk.setUploadServer("shake|button");
        sdk.startRecording();
        startSession();
        assertTrue(CrashHandler.isEnabled());
        assertTrue(sdk.getFeedbackForm().isListening());
        Received metrics = awaitBatch(17, data -> data.has("cpuTime"));
        assertEquals(server.sessionTokens().get(1), metrics.param("sessionToken"));
    }

    @Test
    public void addEventForcesHttpsAndTheServicesPath() {
        String[][] cases = {
            {"localhost:8443", "https://localhost:8443/services/"},
            {"http://host.test/", "https://host.test/services/"},
            {"https://host.test/api", "https://host.test/api/services/"},
            {"https://host.test/services/", "https://host.test/services/"},
        };
        for (String[] c : cases) {
            sdk.addEvent(c[0]);
            // The agent's stored URL and the API client's base URL must agree. The input is used
            // as the assertion message to show which case failed.
            assertEquals(c[0], c[1], sdk.agent.getServerUrl());
            assertEquals(c[0], c[1], sdk.getApiClient().getBaseUrl());
        }
    }

    @Test
    public void setAppVersionInitsWithoutASessionAndKeepsItsToken() {
        // Feedback sent before any session must go to the anonymous endpoint with the token and
        // package name, and no start request may be sent.
        sdk.setAppVersion(app, APP_TOKEN);
        sdk.addEventText("feedback before any session");
        Received feedback = await(ANONYMOUS_FEEDBACK, r -> true);
        assertEquals(APP_TOKEN, feedback.param("token"));
        assertEquals(app.getPackageName(), feedback.param("bundleIdentifier"));
        assertTrue(server.received(START_SESSION).isEmpty());

        sdk.setAppVersion(app, APP_TOKEN);
        // The same token again is accepted, a different token throws InvalidParameterException and
        // a null context or token throws NullPointerException.
        assertThrows(InvalidParameterException.class, () -> sdk.setAppVersion(app, "another-token"));
        assertThrows(NullPointerException.class, () -> sdk.setAppVersion(app, null));
        assertThrows(NullPointerException.class, () -> sdk.setAppVersion(null, APP_TOKEN));
    }
}
