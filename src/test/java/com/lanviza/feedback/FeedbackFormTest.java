/*
 * Drives the feedback form under Robolectric. A plain host Activity is built after the SDK is set
 * up, and the Intent the SDK starts from it is used to build ProvideFeedbackActivity. send finds
 * the form's EditText fields by walking the view tree and clicks the view whose content
 * description is Send; the stub server is then polled for the request carrying that text on the
 * anonymous or the session endpoint. The callback records sent, failed and cancelled outcomes in
 * order, so a test can compare the whole sequence.
 */
package com.lanviza.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.SdkHarness;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.core.ServerConfig.EndpointPaths;
import com.lanviza.persistence.feedback.PendingFeedbackStore;
import com.lanviza.stubs.Received;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

/** The feedback form: shake prompt, direct openers, verifier, session and anonymous upload, retry, cancel. */
public class FeedbackFormTest extends SdkHarness {

    /**
     * Filled by callback in the order outcomes arrive. Tests compare it as a whole list, so an
     * extra or reordered outcome fails them.
     */
    private final List<String> callbacks = new ArrayList<>();
    /**
     * Each entry is the outcome word followed, except for cancel, by the feedback text, e.g. "sent
     * Valid".
     */
    private final FeedbackOptions.Callback callback = new FeedbackOptions.Callback() {
        @Override
        public void onFeedbackSent(FeedbackContent content) {
            callbacks.add("sent " + content.getText());
        }

        @Override
        public void onFeedbackFailed(int code, FeedbackContent content) {
            callbacks.add("failed " + content.getText());
        }

        @Override
        public void onFeedbackCancelled() {
            callbacks.add("cancelled");
        }
    };

    /**
     * Built by host(); started() reads the Intents launched from it.
     */
    private ActivityController<Activity> host;
    /**
     * The current form, kept so closeForm can tear it down.
     */
    private ActivityController<ProvideFeedbackActivity> form;

    /**
     * ProvideFeedbackActivity.resumed is static, so it is reset after each test to keep one test's
     * value out of the next.
     */
    @After
    public void resetForm() {
        ProvideFeedbackActivity.resumed = false;
    }

    /** The app's activity in front; the SDK must have been initialised before, so that it tracks it. */
    private void host() {
        host = Robolectric.buildActivity(Activity.class).setup();
    }

    /** What the SDK started from the app's activity (the screen is captured first). */
    private Intent started() {
        // The SDK starts the form asynchronously, so this polls until the host has a started
        // Intent. getNextStartedActivity also removes that Intent, so each call consumes one.
        awaitTrue(TIMEOUT_MS, () -> shadowOf(host.get()).peekNextStartedActivity() != null);
        Intent started = shadowOf(host.get()).getNextStartedActivity();
        assertNotNull("nothing started", started);
        return started;
    }

    /** Opens the form the SDK started. */
    private ProvideFeedbackActivity openForm() {
        Intent started = started();
        // Fails at once if the SDK started something other than the form.
        assertEquals(ProvideFeedbackActivity.class.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume on the form with the SDK's own Intent.
        form = Robolectric.buildActivity(ProvideFeedbackActivity.class, started).setup();
        return form.get();
    }

    /** The form closes and the app's activity is in front again. */
    private void closeForm() {
        // Both lifecycles are stepped so the host is resumed again and the SDK can start the next
        // form from it.
        form.pause().stop().destroy();
        host.pause().resume();
    }

    private void shake() {
        // Delivers one accelerometer reading of 30 on each axis to every registered listener, then
        // drains the looper so the SDK's reaction runs.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{30f, 30f, 30f}).build());
        idle.run();
    }

    /**
     * Depth-first in child order, so EditTexts come out in layout order; send relies on this for
     * the email field coming first.
     */
    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Types email and text into the form (email field first) and presses its send button. */
    private void send(ProvideFeedbackActivity form, String email, String text) {
        View root = form.getWindow().getDecorView();
        List<EditText> fields = new ArrayList<>();
        collect(root, fields);
        // Index 0 is the email field and index 1 the text field; a form with fewer than two fields
        // throws here.
        fields.get(0).setText(email);
        fields.get(1).setText(text);
        click(form, "Send");
    }

    private void click(Activity form, String description) {
        ArrayList<View> views = new ArrayList<>();
        // Matches on content description, not on visible text; get(0) throws if no view has that
        // description.
        form.getWindow().getDecorView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        views.get(0).performClick();
        idle.run();
    }

    private Received awaitText(String endpoint, String text) {
        // Selects the request whose text parameter equals the typed text, so several uploads in
        // one test can be told apart.
        Received sent = await(endpoint, r -> text.equals(r.param("text")));
        assertNotNull("no feedback \"" + text + "\" at " + endpoint + " " + server.received(), sent);
        return sent;
    }

    private static String refusal() {
        // The message of the most recent AlertDialog, which is where the form shows a refusal.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void shakePromptYesOpensTheFormWhichSendsAnonymously() {
        // Shake handling is set up before the host activity exists; the shake below then reaches
        // the SDK's listener.
        sdk.showFeedbackDialog(app, APP_TOKEN);
        host();
        shake();
        awaitTrue(TIMEOUT_MS, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no prompt after the shake", prompt);
        assertEquals("Send feedback", shadowOf(prompt).getTitle().toString());
        shake(); // a second shake while the prompt shows opens nothing more
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
        // Pressing the positive button makes the SDK start the form, which openForm then picks up.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle.run();

        send(openForm(), "user@example.com", "Shaken");
        Received sent = awaitText(EndpointPaths.ANONYMOUS_FEEDBACK, "Shaken");
        assertEquals("user@example.com", sent.param("reporterEmail"));
        assertEquals(APP_TOKEN, sent.param("token"));
        // The test adds no image, so this part must come from the screen captured when the form
        // was opened.
        assertNotNull("the captured screen goes with it", sent.file("screenshot"));
    }

    @Test
    public void directOpenersStartTheFormAndOptionsTakeEffect() {
        // setAppVersion sets the SDK up here. Each of the three openers below must start the form,
        // which openForm checks, and closeForm resets the host before the next one.
        sdk.setAppVersion(app, APP_TOKEN);
        host();
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);

        sdk.setFeedbackEnabled(app, APP_TOKEN, true);
        openForm();
        closeForm();
        sdk.triggerFeedback();
        openForm();
        closeForm();
        sdk.showFeedbackWithImage(app, APP_TOKEN, bitmap);
        openForm();
        closeForm();

        // The bitmap passed to addScreenshot is what gets uploaded: its width of 40 is read back
        // from the sent image.
        sdk.addScreenshot(bitmap);
        send(openForm(), "", "With bitmap");
        Received withBitmap = awaitText(EndpointPaths.ANONYMOUS_FEEDBACK, "With bitmap");
        byte[] image = withBitmap.file("screenshot").bytes;
        assertEquals(40, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        closeForm();

        sdk.stopRecording(); // the end of a video request: the form without a screenshot
        send(openForm(), "", "Without bitmap");
        Received withoutBitmap = awaitText(EndpointPaths.ANONYMOUS_FEEDBACK, "Without bitmap");
        // The request has no screenshot part and instead flags screenshotDisabledByUser.
        assertNull(withoutBitmap.file("screenshot"));
        assertEquals("true", withoutBitmap.param("screenshotDisabledByUser"));
        closeForm();

        // With a feedback URL set, triggerFeedback starts an ACTION_VIEW Intent for that URL with
        // a query string appended, instead of the form.
        sdk.setFeedbackOptions(new FeedbackOptions.Builder().setFeedbackUrl("https://feedback.example/form").build());
        sdk.triggerFeedback();
        Intent url = started();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertTrue(url.getDataString(), url.getDataString().startsWith("https://feedback.example/form?"));
    }

    @Test
    public void verifierRefusesWithItsMessageAndCancelAndBackReachTheCallback() {
        // With email mandatory, both a blank text and an invalid address are refused with the same
        // default message.
        sdk.setFeedbackOptions(new FeedbackOptions.Builder().setEmailMandatory(true).setCallback(callback).build());
        sdk.showFeedbackDialog(app, APP_TOKEN);
        host();

        sdk.triggerFeedback();
        ProvideFeedbackActivity screen = openForm();
        // A text of two spaces counts as empty.
        send(screen, "user@example.com", "  ");
        assertEquals("Please fill in the form", refusal());
        send(screen, "not an email", "Text");
        assertEquals("Please fill in the form", refusal());
        // A refusal leaves the form open.
        assertFalse(screen.isFinishing());
        send(screen, "user@example.com", "Valid");
        awaitText(EndpointPaths.ANONYMOUS_FEEDBACK, "Valid");
        closeForm();

        // The verifier's own message replaces the default refusal. "Too short" has 9 characters,
        // not more than 10, so it is refused.
        sdk.setFeedbackVerifier(new FeedbackVerifier() {
            @Override
            public boolean verifyFeedback(FeedbackContent content) {
                return content.getText().length() > 10;
            }

            @Override
            public String getVerificationFailedMessage() {
                return "Write more";
            }
        });
        sdk.triggerFeedback();
        screen = openForm();
        send(screen, "user@example.com", "Too short");
        assertEquals("Write more", refusal());
        // Closing with the button reports a cancel, the first of two in the callbacks list.
        click(screen, "Close");
        assertTrue(screen.isFinishing());
        closeForm();

        sdk.triggerFeedback();
        screen = openForm();
        // Back reports the second cancel.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Waits 3 s so any late callback or upload would be seen before the final counts.
        idleFor(3000);
        // Only the one valid send reached the server, and the refused sends produced no callback.
        assertEquals(List.of("sent Valid", "cancelled", "cancelled"), callbacks);
        assertEquals(1, server.received(EndpointPaths.ANONYMOUS_FEEDBACK).size());
    }

    @Test
    public void feedbackDuringASessionGoesToTheSessionEndpoint() {
        // the session's frame tracker asks for every frame; with it, idling can meet a frame due at once forever
        ShadowChoreographer.setPaused(true);
        // With a session running, feedback goes to the session endpoint with its token, and the
        // anonymous endpoint stays unused.
        startSession();
        host();
        sdk.addScreenshot(Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888));
        send(openForm(), "user@example.com", "In session");
        Received sent = awaitText(EndpointPaths.FEEDBACK, "In session");
        assertEquals(server.sessionTokens().get(0), sent.param("sessionToken"));
        assertTrue(server.received(EndpointPaths.ANONYMOUS_FEEDBACK).isEmpty());
    }

    @Test
    public void failedUploadIsKeptAndRetriedAfterAMinute() {
        // Only the callback is set, so the form applies no extra checks.
        sdk.setFeedbackOptions(new FeedbackOptions.Builder().setCallback(callback).build());
        sdk.showFeedbackDialog(app, APP_TOKEN);
        host();
        // The store may already hold entries, so counts are compared against this starting number.
        int pending = PendingFeedbackStore.countPending(null);
        // The next single request to the anonymous endpoint gets a 500, so the first upload fails
        // and is stored.
        server.failNextRequests(EndpointPaths.ANONYMOUS_FEEDBACK, 500, 1);

        sdk.triggerFeedback();
        send(openForm(), "", "Retried");
        awaitText(EndpointPaths.ANONYMOUS_FEEDBACK, "Retried");
        awaitTrue(TIMEOUT_MS, () -> !callbacks.isEmpty());
        assertEquals(List.of("failed Retried"), callbacks);
        assertEquals(pending + 1, PendingFeedbackStore.countPending(null));

        long start = System.currentTimeMillis();
        // Waits up to 75 s, driving idle between polls, for a request that got 200. It must come
        // more than 55 s after the failure, so an immediate retry fails the test.
        Received retry = server.await(EndpointPaths.ANONYMOUS_FEEDBACK, r -> r.status == 200, 75000, idle);
        assertNotNull("no retry", retry);
        assertTrue("retried too early", System.currentTimeMillis() - start > 55000);
        assertEquals("Retried", retry.param("text"));
        awaitTrue(TIMEOUT_MS, () -> callbacks.size() == 2);
        assertEquals(List.of("failed Retried", "sent Retried"), callbacks);
        // After the retry succeeds the stored entry is gone, and the count is back to its starting
        // value.
        assertEquals(pending, PendingFeedbackStore.countPending(null));
    }
}
