/*
 * Checks feedback sent through API calls without the form. Outside a session each call posts to
 * the anonymous endpoint with the app token; inside one it posts to the session endpoint with the
 * session token. awaitText selects the request by its text parameter, so several uploads in one
 * test can be told apart.
 */
package com.lanviza.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanviza.SdkHarness;
import com.lanviza.core.ServerConfig.EndpointPaths;
import com.lanviza.stubs.Received;

import org.junit.Test;

/** Feedback sent without the form: addEventText, addImageAttachment, identifyUser(WithImage). */
public class FeedbackWithoutUiTest extends SdkHarness {

    /**
     * 40 by 60 pixels, so a width or height read back from an upload shows the image is this one.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);

    private Received awaitText(String endpoint, String text) {
        Received sent = await(endpoint, r -> text.equals(r.param("text")));
        assertNotNull("no feedback \"" + text + "\" at " + endpoint + " " + server.received(), sent);
        return sent;
    }

    @Test
    public void withoutASessionFeedbackIsAnonymousWithTheAppToken() {
        // The id given to identifyUser is sent as the feedback text, which is how awaitText finds
        // it. No image is passed, so the request has no screenshot part.
        sdk.identifyUser(app, APP_TOKEN, "user-42");
        Received identified = awaitText(EndpointPaths.ANONYMOUS_FEEDBACK, "user-42");
        assertEquals(APP_TOKEN, identified.param("token"));
        assertNull(identified.param("sessionToken"));
        assertNull(identified.file("screenshot"));

        sdk.identifyUserWithImage(app, APP_TOKEN, "user-43", bitmap);
        byte[] image = awaitText(EndpointPaths.ANONYMOUS_FEEDBACK, "user-43").file("screenshot").bytes;
        // A height of 60 confirms the uploaded image is the bitmap passed to
        // identifyUserWithImage.
        assertEquals(60, BitmapFactory.decodeByteArray(image, 0, image.length).getHeight());

        sdk.addEventText("plain text");
        assertEquals(APP_TOKEN, awaitText(EndpointPaths.ANONYMOUS_FEEDBACK, "plain text").param("token"));
    }

    @Test
    public void duringASessionFeedbackCarriesTheSessionToken() {
        startSession();
        sdk.addImageAttachment("with image", bitmap);
        Received sent = awaitText(EndpointPaths.FEEDBACK, "with image");
        assertEquals(server.sessionTokens().get(0), sent.param("sessionToken"));
        assertNotNull(sent.file("screenshot"));
        // Parsed as a float, so fractional seconds are accepted. The bound of 60 leaves room for a
        // slow run.
        float sinceStart = Float.parseFloat(sent.param("timestamp"));
        assertTrue("seconds since the session start: " + sinceStart, sinceStart >= 0 && sinceStart < 60);

        sdk.addEventText("session text");
        awaitText(EndpointPaths.FEEDBACK, "session text");
        // Neither call fell back to the anonymous endpoint.
        assertTrue(server.received(EndpointPaths.ANONYMOUS_FEEDBACK).isEmpty());
    }
}
