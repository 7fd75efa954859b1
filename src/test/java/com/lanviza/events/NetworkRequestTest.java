/*
 * Feeds requests to the SDK's network logging calls and checks the type 24 events that reach the
 * stub server. It checks how each field is mapped, the time offset from the session start, and
 * that calls made before a session are dropped. Headers and bodies must be sent only with the
 * networkBodies server option, and each part only while it is below MAX_BODY_SIZE.
 */
package com.lanviza.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.lanviza.SdkHarness;
import com.lanviza.core.ServerConfig.EndpointPaths;
import com.lanviza.stubs.Received;

import java.net.URI;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Network request logging: sendSessionData / sendSessionDataWithMedia → event 24. */
public class NetworkRequestTest extends SdkHarness {

    /**
     * 100 * 1024 = 102400. A part of this size is dropped, and one byte less is kept.
     */
    private static final int MAX_BODY_SIZE = 100 * 1024;

    @After
    public void stopSession() {
        sdk.resumeRecording();
    }

    @Test
    public void requestBecomesNetworkEvent() throws Exception {
        URI url = URI.create("https://api.example.com/items?id=1");
        // Logged before any session, so it must never be sent, as the check at the end of the test
        // confirms.
        sdk.sendSessionData(URI.create("https://api.example.com/before-start"), "GET", 200, 0, 1, 0, 0, null);
        // The two timestamps around startSession bound when the session began, so the offset check
        // below can allow for how long the start took.
        long beforeStart = System.currentTimeMillis();
        startSession();
        long afterStart = System.currentTimeMillis();
        // The times are 7000 and 7250 ms after afterStart, so responseTime must be "250". The
        // counts 10 and 20 become "sent" and "received". With an error message given, the test
        // expects errorCode "-1".
        sdk.sendSessionData(url, "POST", 503, afterStart + 7000, afterStart + 7250, 10, 20, "unavailable");
        // without the networkBodies option, bodies and headers are left out
        sdk.sendSessionDataWithMedia(url, "PUT", 200, afterStart, afterStart, 1, 1, null,
                "A: b", new byte[]{1}, "C: d", new byte[]{2});

        JSONObject put = awaitEvent(24, d -> d.optString("method").equals("PUT"));
        assertNotNull(put);
        assertFalse(put.has("requestHeaders") || put.has("requestBody") || put.has("responseHeaders") || put.has("responseBody"));
        // fullEvent returns the whole event because timeOffset sits on the outer event, not in its
        // data.
        JSONObject event = fullEvent(d -> d.optString("method").equals("POST"));
        JSONObject post = event.getJSONObject("data");
        assertEquals("api.example.com", post.getString("host"));
        assertEquals(url.toString(), post.getString("url"));
        assertEquals("503", post.getString("responseCode"));
        assertEquals("250", post.getString("responseTime"));
        assertEquals("10", post.getString("sent"));
        assertEquals("20", post.getString("received"));
        assertEquals("-1", post.getString("errorCode"));
        assertEquals("unavailable", post.getString("errorMessage"));
        // whole seconds from the session start
        long offset = event.getLong("timeOffset");
        // The offset counts whole seconds from the session start, which lies between beforeStart
        // and afterStart. It is at least 7 and at most 7 plus the start's duration in seconds plus
        // 1 for rounding; if the start took 2300 ms, the bound is 7 + 2 + 1 = 10.
        assertTrue("offset " + offset, offset >= 7 && offset <= 7 + (afterStart - beforeStart) / 1000 + 1);
        assertTrue("dropped without a session",
                sentEvents(24).stream().noneMatch(d -> d.optString("url").contains("before-start")));
    }

    @Test
    public void partsAreKeptOnlyUnderTheBodySizeLimit() throws Exception {
        // networkBodies turns on the sending of headers and bodies.
        server.setOptions("networkBodies");
        startSession();
        URI url = URI.create("https://api.example.com/upload");
        byte[] under = filled(MAX_BODY_SIZE - 1);
        byte[] limit = filled(MAX_BODY_SIZE);
        // Each of the four parts is over the limit in one request and under it in the other. A
        // keeps its request headers and response body, and B keeps its request body and response
        // headers.
        sdk.sendSessionDataWithMedia(url, "A", 200, 0, 0, 0, 0, null, text(MAX_BODY_SIZE - 1), limit,
                text(MAX_BODY_SIZE), under);
        sdk.sendSessionDataWithMedia(url, "B", 200, 0, 0, 0, 0, null, text(MAX_BODY_SIZE), under,
                text(MAX_BODY_SIZE - 1), limit);

        JSONObject a = awaitEvent(24, d -> d.optString("method").equals("A"));
        JSONObject b = awaitEvent(24, d -> d.optString("method").equals("B"));
        assertNotNull(a);
        assertNotNull(b);
        assertEquals(MAX_BODY_SIZE - 1, a.getString("requestHeaders").length());
        assertFalse(a.has("requestBody"));
        assertFalse(a.has("responseHeaders"));
        // Bodies are sent in Base64. B's body must equal the NO_WRAP encoding, so the sent text
        // has no line breaks.
        assertTrue(Arrays.equals(under, Base64.decode(a.getString("responseBody"), Base64.DEFAULT)));
        assertFalse(b.has("requestHeaders"));
        assertEquals(Base64.encodeToString(under, Base64.NO_WRAP), b.getString("requestBody"));
        assertEquals(MAX_BODY_SIZE - 1, b.getString("responseHeaders").length());
        assertFalse(b.has("responseBody"));
    }

    /**
     * Searches the events already received in arrival order and returns the first type 24 event
     * whose data matches. It does not wait, and it throws when nothing matches.
     */
    private JSONObject fullEvent(java.util.function.Predicate<JSONObject> test) throws Exception {
        for (Received request : server.received(EndpointPaths.EVENTS)) {
            JSONArray events = new JSONArray(request.param("events"));
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event.getInt("type") == 24 && test.test(event.getJSONObject("data"))) {
                    return event;
                }
            }
        }
        throw new AssertionError("no such event 24");
    }

    private static byte[] filled(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // (byte) i wraps every 256 values, so the content varies and a truncated or shifted
            // body fails Arrays.equals.
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    private static String text(int length) {
        return "h".repeat(length);
    }
}
