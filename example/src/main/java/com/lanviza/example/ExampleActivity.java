/*
 * Example app for the LanviZa SDK: the host's part only, as an app would call the SDK. ExampleApp runs it
 * under Robolectric against the replacement server in stubs/ (see README).
 */
package com.lanviza.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import com.lanviza.SessionStateListener;
import com.lanviza.TakeScreenshotListener;
import com.lanviza.core.LanviZaCore;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ExampleActivity extends Activity {

    public static final String EXTRA_SERVER = "server";
    public static final String EXTRA_APP_TOKEN = "appToken";

    /** What the SDK reported to this app, in order. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final LanviZaCore lanviza = new LanviZaCore();

    private final SessionStateListener sessionListener = new SessionStateListener() {
        @Override
        public void onSessionStarted(String sessionUrl) {
            reports.add("session started: " + sessionUrl);
            // runs once the window is laid out, so that there is a screen to capture
            getWindow().getDecorView().post(ExampleActivity.this::useSession);
        }

        @Override
        public void onSessionFailed() {
            reports.add("session failed");
        }

        @Override
        public void onSessionStopped() {
            reports.add("session stopped");
        }

        @Override
        public void onNoAutoUpdateAvailable() {
            reports.add("no auto update available");
        }

        @Override
        public void onAutoUpdateAvailable(JSONObject info) {
            reports.add("auto update available: " + info);
        }

        @Override
        public void onAutoUpdateDownloadStarted() {
            reports.add("auto update download started");
        }

        @Override
        public void onAutoUpdateDownloadFailed() {
            reports.add("auto update download failed");
        }

        @Override
        public void onAutoUpdateDismissed() {
            reports.add("auto update dismissed");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("LanviZa example");
        setContentView(text);

        lanviza.addSessionListener(sessionListener);
        lanviza.addEvent(getIntent().getStringExtra(EXTRA_SERVER)); // the server's address
        lanviza.startSession(this, getIntent().getStringExtra(EXTRA_APP_TOKEN));
    }

    /** What the app does while its session runs. */
    private void useSession() {
        lanviza.setDeviceId("Example user"); // the user's name
        lanviza.addTag("example-tag");
        lanviza.logEventWithProperties("example-event", Collections.singletonMap("step", "1"));
        lanviza.addEventText("Example feedback text"); // feedback without the form
        lanviza.stopSession(); // captures and uploads one screenshot now
        lanviza.takeScreenshot(this, new TakeScreenshotListener() {
            @Override
            public void onScreenshotTaken(Bitmap bitmap) {
                reports.add(bitmap == null ? "screenshot taken: none"
                        : "screenshot taken: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        });
    }

    @Override
    protected void onDestroy() {
        lanviza.resumeRecording(); // stops the session
        super.onDestroy();
    }
}
