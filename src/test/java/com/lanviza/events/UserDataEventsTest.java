/*
 * Checks that user data set before a session rides along on the start-session request, and that
 * tags, names, exceptions and tracked events reach the stub server as typed events. Each test
 * calls startSession and then reads what the server recorded, either through server.received for a
 * path or through awaitEvent and sentEvents, which select events by a type number. The After hook
 * calls resumeRecording after every test.
 */
package com.lanviza.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanviza.FeedbackOptions;
import com.lanviza.SdkHarness;
import com.lanviza.core.ServerConfig.EndpointPaths;
import com.lanviza.stubs.Received;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** User data and the app's own events reaching the server in a session. */
public class UserDataEventsTest extends SdkHarness {

    /**
     * Runs after each test, passing or failing, so a test that stops at a failed assertion still
     * gets the same teardown call.
     */
    @After
    public void stopSession() {
        sdk.resumeRecording();
    }

    @Test
    public void userDataGoesWithTheStartRequest() throws Exception {
        // All three calls come before startSession, so the assertions below show that data set
        // ahead of time is kept until the start request goes out.
        sdk.setEmail("ann@example.com");
        // isFeatureEnabled returns true for this pair, and the same pair later shows up as a key
        // of the sessionAttributes JSON.
        assertTrue(sdk.isFeatureEnabled("plan", "pro"));
        sdk.setGroupName("user-7");
        startSession();

        // get(0) is the first start request the server saw; each value is read as a request
        // parameter, and sessionAttributes arrives as a JSON string that is parsed here.
        Received start = server.received(EndpointPaths.START_SESSION).get(0);
        assertEquals("ann@example.com", start.param("email"));
        assertEquals("user-7", start.param("userId"));
        assertEquals("pro", new JSONObject(start.param("sessionAttributes")).getString("plan"));
    }

    @Test
    public void tagNameAndExceptionBecomeEvents() throws Exception {
        // The session starts first here, so every call below happens inside it.
        startSession();
        sdk.addTag("checkout");
        // The calls with Home, Home and Cart are expected to yield one Home event and one Cart
        // event of type 18.
        sdk.setDeviceId("Home");
        sdk.setDeviceId("Home");
        sdk.setDeviceId("Cart");
        sdk.logException(new IllegalStateException("boom"));
        sdk.trackEvent("bought", Collections.singletonMap("qty", 2));
        sdk.addTag("end");
        // Waits only for the tag added last. The checks below then read sentEvents without waiting
        // again, so they rely on the earlier calls having been delivered by then.
        assertNotNull(awaitEvent(25, d -> d.optString("name").equals("end")));

        assertEquals(1, sentEvents(25).stream().filter(d -> d.optString("name").equals("checkout")).count());
        // the name is sent only when it changes
        assertEquals(1, sentEvents(18).stream().filter(d -> d.optString("name").equals("Home")).count());
        assertEquals(1, sentEvents(18).stream().filter(d -> d.optString("name").equals("Cart")).count());
        // get(0) is the single type-13 event, the exception. Its stackTrace must name this test
        // method, which shows the trace is the thrown object's own.
        JSONObject exception = sentEvents(13).get(0);
        assertEquals(IllegalStateException.class.getName(), exception.getString("name"));
        assertEquals("boom", exception.getString("message"));
        assertTrue(exception.getString("stackTrace").contains("tagNameAndExceptionBecomeEvents"));
        // The tracked event keeps the property map as a nested JSON object, and the Integer 2
        // stays a number.
        JSONObject tracked = sentEvents(12).get(0);
        assertEquals("bought", tracked.getString("name"));
        assertEquals(2, tracked.getJSONObject("properties").getInt("qty"));
    }

    @Test
    public void customEventsCarryTagAndPairedProperties() throws Exception {
        // Logged before startSession. The size check of 3 below shows this event is dropped rather
        // than queued for the session.
        sdk.logEventWithProperties("before-start", Collections.singletonMap("k", "v"));
        startSession();
        // The tag set here is carried by the next event, opened.
        sdk.setSessionTag("beta");
        sdk.logEventWithProperties("opened", Map.of("screen", "cart"));
        // pairs: ("a", 1), ("b", null), (3, "x") has no String key, "odd" has no value
        sdk.logFormattedEvent("formatted", "a", 1, "b", null, 3, "x", "odd");
        // The options event records each builder setting as a string property: the feedback URL
        // under browserUrl and each boolean as "true" or "false".
        sdk.showFeedbackWithOptions("options", new FeedbackOptions.Builder().setFeedbackUrl("https://fb.example")
                .setDefaultText("Hi").setEmailFieldVisible(false).setEmailMandatory(true)
                .setTakeRecordingButtonVisible(false).setTakeScreenshotButtonVisible(true).build());
        // Waits for the options event, the third and last type-12 event of this test.
        assertNotNull(awaitEvent(12, d -> d.optString("name").equals("options")));

        List<JSONObject> events = sentEvents(12);
        assertEquals("dropped without a session", 3, events.size());
        JSONObject opened = events.get(0);
        assertEquals("beta", opened.getString("tag"));
        assertEquals("cart", opened.getJSONObject("properties").getString("screen"));
        JSONObject formatted = events.get(1).getJSONObject("properties");
        assertEquals("formatted", events.get(1).getString("name"));
        assertEquals("1", formatted.getString("a"));
        assertEquals("null", formatted.getString("b"));
        assertEquals(2, formatted.length());
        JSONObject options = events.get(2).getJSONObject("properties");
        assertEquals("https://fb.example", options.getString("browserUrl"));
        assertEquals("Hi", options.getString("defaultText"));
        assertEquals("false", options.getString("isEmailFieldVisible"));
        assertEquals("true", options.getString("isEmailMandatory"));
        assertEquals("true", options.getString("isTakeScreenshotButtonVisible"));
        assertEquals("false", options.getString("isTakeRecordingButtonVisible"));
    }

    @Test
    public void attachedFileIsUploadedInASession() throws Exception {
        // A temp file with known bytes lets the uploaded name and body be compared exactly.
        File file = File.createTempFile("attachment", ".txt");
        Files.write(file.toPath(), "file body".getBytes("UTF-8"));
        // Attached before the session; the count check below expects this call to produce no
        // upload.
        sdk.addFileAttachment(file);
        startSession();
        sdk.addFileAttachment(file);

        // The first request on the file path, whatever its content.
        Received upload = await(EndpointPaths.FILE, r -> true);
        assertNotNull(upload);
        // The upload is tied to the first session token the server handed out.
        assertEquals(server.sessionTokens().get(0), upload.param("sessionToken"));
        assertEquals(file.getName(), upload.file("file").fileName);
        assertArrayEquals("file body".getBytes("UTF-8"), upload.file("file").bytes);
        // Idles 300 ms so that a late upload from the first attachment would have had time to show
        // up before the count is checked.
        idleFor(300);
        assertEquals("only the call in a session uploads", 1, server.received(EndpointPaths.FILE).size());
        file.delete();
    }
}
