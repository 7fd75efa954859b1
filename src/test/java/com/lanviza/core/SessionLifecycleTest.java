/*
 * Drives the SDK against the stub server through the SdkHarness helpers and checks the order of
 * session callbacks and events. Recorder writes each listener callback as a short string into
 * calls, so a test can compare the exact sequence with one list. The scenarios are a normal start,
 * a refused or failing start, an expired build, a switch to a new build's server, stop and a
 * linked restart, pause and resume, the end of a session after time in the background, and the
 * inactivity timeout. After each test the session is ended and the static crash handler is turned
 * off, so no test leaks state into the next.
 */
package com.lanviza.core;

import static com.lanviza.core.ServerConfig.EndpointPaths.END_SESSION;
import static com.lanviza.core.ServerConfig.EndpointPaths.EVENTS;
import static com.lanviza.core.ServerConfig.EndpointPaths.START_SESSION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.lanviza.SdkHarness;
import com.lanviza.SessionStateListener;
import com.lanviza.modules.crash.CrashHandler;
import com.lanviza.stubs.Received;
import com.lanviza.stubs.StubServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Session start, its refusals and redirects, stop, pause and resume, and the end of a session in the background.
 */
public class SessionLifecycleTest extends SdkHarness {

    /**
     * Listener callbacks may arrive on SDK threads while the test thread reads the list.
     * CopyOnWriteArrayList lets the list be read and compared while callbacks are still appending
     * to it.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @After
    public void stopSdk() {
        // As the stop test shows, resumeRecording ends a running session. CrashHandler keeps
        // static state, so it is disabled here to keep later tests from inheriting it.
        sdk.resumeRecording();
        CrashHandler.disable();
    }

    @Test
    public void startGivesTheSessionUrlToListenersAndEventsReachTheSession() {
        SessionStateListener listener = new Recorder();
        sdk.addSessionListener(listener);
        // The same listener is added twice, yet the expected calls hold one "started", so a
        // duplicate registration must not double the callbacks.
        sdk.addSessionListener(listener);
        String url = startSession();

        String token = server.sessionTokens().get(0);
        assertEquals(server.sessionUrl(token), url);
        Received start = server.received(START_SESSION).get(0);
        assertEquals(APP_TOKEN, start.param("token"));
        assertEquals(app.getPackageName(), start.param("bundleIdentifier"));
        // "started" must come before "no update", and nothing else may be reported.
        assertEquals(List.of("started " + url, "no update"), calls);

        sdk.addTag("first-tag");
        // The tag must arrive in a batch carrying this session's token, which proves events are
        // tied to the running session.
        assertEquals(token, awaitEvents("first-tag").param("sessionToken"));
    }

    @Test
    public void refusedOrUnreachableStartLeavesNoSessionAndTheNextStartGoesThrough() {
        sdk.addSessionListener(new Recorder());
        sdk.startSession(app, "unknown-app-token");
        // With an unknown token the start request is still sent, but the SDK must return to a
        // state where it can start again and keep no session URL.
        assertNotNull(await(START_SESSION, r -> true));
        assertTrue(awaitTrue(TIMEOUT_MS, sdk::isReadyToStart));
        assertNull(sdk.getSessionUrl());

        // HTTP failure: code 1 is kept offline for the next session
        server.failNextRequests(START_SESSION, 500, 1);
        // The failNextRequests call makes this one start request answer with status 500; the token
        // is valid.
        sdk.startSession(app, APP_TOKEN);
        assertNotNull(await(START_SESSION, r -> r.status == 500));
        assertTrue(awaitTrue(TIMEOUT_MS, sdk::isReadyToStart));
        assertNull(sdk.getSessionUrl());
        // Neither the refusal nor the HTTP failure may call any listener.
        assertEquals(List.of(), calls);

        String url = startSession();
        assertEquals(List.of("started " + url, "no update"), calls);
        // The code 1 event saved offline must go out in the next session's type 1 batch, under
        // that new session's token.
        assertEquals(server.sessionTokens().get(0), awaitBatch(1, code(1)).param("sessionToken"));
    }

    @Test
    public void expiredBuildIsReportedAsAutoUpdateAndTheSessionRestartsWithoutUpgrade() {
        sdk.addSessionListener(new Recorder());
        // The first start answers with code 101 and a message. The listener must see "failed",
        // then the update with that code and message, and the SDK must retry with
        // restartNoUpgrade=true.
        server.failNextStart(101, Map.of("message", "build expired"));
        sdk.startSession(app, APP_TOKEN);

        assertNotNull(await(START_SESSION, r -> "true".equals(r.param("restartNoUpgrade"))));
        assertTrue(awaitTrue(TIMEOUT_MS, () -> sdk.getSessionUrl() != null));
        assertEquals(List.of("failed", "update 101 build expired", "started " + sdk.getSessionUrl(), "no update"), calls);
        // The code 101 is also sent as a type 8 event in the session that does start.
        assertNotNull(awaitEvent(8, code(101)));
    }

    @Test
    public void newBuildSwitchesToItsServerAndRestartsThere() throws Exception {
        StubServer newServer = new StubServer(APP_TOKEN, "").start();
        // A second LanviZaCore stands for a later launch of the app, which must find the new
        // build's server address kept from this run.
        LanviZaCore nextLaunch = new LanviZaCore();
        try {
            sdk.addSessionListener(new Recorder());
            // The old server answers the start with a new build token and the address of
            // newServer. The SDK must report "failed" and "no update", then start its session on
            // newServer.
            server.newBuildOnNextStart("new-build-token", newServer.getEndpointAddress());
            sdk.startSession(app, APP_TOKEN);

            assertTrue(awaitTrue(TIMEOUT_MS, () -> sdk.getSessionUrl() != null));
            assertEquals(newServer.sessionUrl(newServer.sessionTokens().get(0)), sdk.getSessionUrl());
            assertEquals(List.of("failed", "no update", "started " + sdk.getSessionUrl(), "no update"), calls);

            // the new build's server is kept for later launches
            nextLaunch.addEvent(server.getAddress());
            // nextLaunch is pointed at the old server through addEvent, yet its start must go to
            // newServer. That server then holds two start requests, and the old one still holds
            // one.
            nextLaunch.startSession(app, APP_TOKEN);
            assertNotNull(newServer.await(START_SESSION, r -> newServer.received(START_SESSION).size() == 2, TIMEOUT_MS, idle));
            assertEquals(1, server.received(START_SESSION).size());
        } finally {
            // The finally block ends the second core's session and closes the extra server even
            // when an assertion fails.
            nextLaunch.resumeRecording();
            newServer.close();
        }
    }

    @Test
    public void stopEndsTheSessionAndResumeStartsOneLinkedToIt() throws Exception {
        sdk.addSessionListener(new Recorder());
        String firstUrl = startSession();
        String first = server.sessionTokens().get(0);

        // Ending the session sends a code 19 event under the first token, reports "stopped" last
        // and clears the session URL.
        sdk.resumeRecording();
        assertEquals(first, awaitBatch(1, code(19)).param("sessionToken"));
        assertEquals("stopped", calls.get(calls.size() - 1));
        assertNull(sdk.getSessionUrl());

        // uploadSession closes the first session with END_SESSION, then starts a second one. Its
        // code 18 event carries the first session's URL as previousSessionUrl.
        sdk.uploadSession();
        assertEquals(first, await(END_SESSION, r -> true).param("sessionToken"));
        assertEquals(server.sessionTokens().get(1), awaitBatch(1, code(18)).param("sessionToken"));
        assertEquals(firstUrl, awaitEvent(1, code(18)).getString("previousSessionUrl"));
    }

    @Test
    public void pauseHoldsTheSessionEvenWhenTheAppReturnsUntilResume() {
        startSession();
        // resetSession holds recording. The tag added afterwards must not go out, even when an
        // activity starts as if the app came back, and the test waits 1.5 s to check this.
        sdk.resetSession();
        sdk.addTag("held-tag");
        Robolectric.buildActivity(Activity.class).create().start();
        assertFalse(awaitTrue(1500, () -> allEvents().contains("held-tag")));

        sdk.uploadSession();
        awaitEvents("held-tag");
        String sent = allEvents();
        // Both codes must be present, and the first code 34 must come before the first code 35 in
        // the joined event text.
        assertTrue(sent, sent.indexOf("\"code\":34") >= 0 && sent.indexOf("\"code\":34") < sent.indexOf("\"code\":35"));
    }

    @Test
    public void sessionEndsAfterTheServersBackgroundTimeAndTheReturnStartsANewOne() {
        // The server tells the SDK to end the session after 1000 ms in the background.
        server.setBackgroundTimeUntilStopSession(1000);
        startSession();
        String first = server.sessionTokens().get(0);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();

        // back within the time: the session goes on
        activity.stop();
        activity.restart();
        // The wait of 1800 ms is longer than the 1000 ms limit, so a code 19 would have shown up
        // if the short trip to the background had ended the session.
        assertFalse(awaitTrue(1800, () -> sentEvents(1).stream().anyMatch(code(19))));

        activity.stop();
        // This time the app stays in the background past the limit, so the first session sends its
        // code 19. Coming back closes it with END_SESSION and starts a second session, which gives
        // two tokens.
        assertEquals(first, awaitBatch(1, code(19)).param("sessionToken"));
        activity.restart();
        assertEquals(first, await(END_SESSION, r -> true).param("sessionToken"));
        assertEquals(2, server.sessionTokens().size());
    }

    @Test
    public void sessionStopsAfterTheServersInactivityTimeout() {
        sdk.addSessionListener(new Recorder());
        // The server's inactivity timeout must end the session with no call from the app, report
        // "stopped" after the start callbacks and clear the URL.
        server.setOptions("inactivityTimeout=300");
        String url = startSession();
        assertTrue(awaitTrue(TIMEOUT_MS, () -> calls.contains("stopped")));
        assertEquals(List.of("started " + url, "no update", "stopped"), calls);
        assertNull(sdk.getSessionUrl());
    }

    @Test
    public void onlyOneStartRequestAtATime() {
        // With INTERNET denied, the first start sends no request; permission is restored right
        // after it.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        sdk.startSession(app, APP_TOKEN);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);

        sdk.startSession(app, APP_TOKEN);
        sdk.startSession(app, APP_TOKEN);
        assertTrue(awaitTrue(TIMEOUT_MS, () -> sdk.getSessionUrl() != null));
        sdk.startSession(app, APP_TOKEN);
        // Two back-to-back starts and one more during the running session must together produce a
        // single start request within the second the test waits.
        assertFalse(awaitTrue(1000, () -> server.received(START_SESSION).size() > 1));
    }

    /**
     * Joins the raw "events" text of every EVENTS request in order, so tests can search it and
     * compare the positions of substrings.
     */
    private String allEvents() {
        StringBuilder text = new StringBuilder();
        for (Received batch : server.received(EVENTS)) {
            text.append(batch.param("events"));
        }
        return text.toString();
    }

    private static Predicate<JSONObject> code(int code) {
        // optInt gives 0 when "code" is missing, so code(0) would also match events that have no
        // code.
        return data -> data.optInt("code") == code;
    }

    /**
     * Records each SessionStateListener callback in calls. An update entry includes its code and
     * message, for example "update 101 build expired".
     */
    private class Recorder implements SessionStateListener {
        public void onSessionStarted(String sessionUrl) {
            calls.add("started " + sessionUrl);
        }

        public void onSessionStopped() {
            calls.add("stopped");
        }

        public void onSessionFailed() {
            calls.add("failed");
        }

        public void onNoAutoUpdateAvailable() {
            calls.add("no update");
        }

        public void onAutoUpdateAvailable(JSONObject updateInfo) {
            calls.add("update " + updateInfo.optInt("code") + " " + updateInfo.optString("message"));
        }

        public void onAutoUpdateDownloadStarted() {
            calls.add("download started");
        }

        public void onAutoUpdateDownloadFailed() {
            calls.add("download failed");
        }

        public void onAutoUpdateDismissed() {
            calls.add("dismissed");
        }
    }
}
