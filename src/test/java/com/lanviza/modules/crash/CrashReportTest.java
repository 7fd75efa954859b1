package com.lanviza.modules.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanviza.SdkHarness;
import com.lanviza.core.ServerConfig.EndpointPaths;
import com.lanviza.stubs.Received;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Crash reports: setAppToken, the uncaught-exception handler, didCrash, stored reports, logException, isStarted. */
public class CrashReportTest extends SdkHarness {

    private Thread.UncaughtExceptionHandler appHandler;
    private final List<Throwable> chained = new ArrayList<>();

    @Before
    public void installAppHandler() {
        appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> chained.add(throwable));
    }

    @After
    public void restoreHandler() {
        CrashHandler.disable();
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
    }

    /** The crash reports stored under the app's files dir. */
    private List<File> storedReports() {
        List<File> reports = new ArrayList<>();
        File[] dirs = new File(app.getFilesDir(), "lanviza").listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            File[] files = dir.listFiles((d, name) -> name.startsWith("crash-"));
            for (File file : files == null ? new File[0] : files) {
                reports.add(file);
            }
        }
        return reports;
    }

    private void awaitNoStoredReport() {
        assertTrue("report kept after the server's ok: " + storedReports(), awaitTrue(TIMEOUT_MS, () -> storedReports().isEmpty()));
    }

    @Test
    public void uncaughtExceptionIsReportedThenPassedOnAndItsFileDeleted() {
        sdk.setAppToken(app, APP_TOKEN);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);

        IllegalStateException crash = new IllegalStateException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), chained);

        Received report = await(EndpointPaths.CRASH_LOG, r -> "boom".equals(r.param("message")));
        assertNotNull("no crash report", report);
        assertEquals(APP_TOKEN, report.param("token"));
        assertTrue(report.param("stackTrace").contains("IllegalStateException"));
        long seconds = Long.parseLong(report.param("timestamp"));
        assertTrue("epoch seconds: " + seconds, Math.abs(seconds - System.currentTimeMillis() / 1000) < 60);
        assertNotNull(report.param("deviceData"));
        awaitNoStoredReport();

        // the crash's fields stay out of later requests built from the same parameters
        sdk.addEventText("after the crash");
        Received feedback = await(EndpointPaths.ANONYMOUS_FEEDBACK, r -> "after the crash".equals(r.param("text")));
        assertNull(feedback.param("stackTrace"));

        assertTrue(sdk.isStarted(app)); // the device is online
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(sdk.isStarted(app));
    }

    @Test
    public void failedReportIsKeptAndResentByTheNextStart() {
        server.failNextRequests(EndpointPaths.CRASH_LOG, 500, 1);
        sdk.setAppToken(app, APP_TOKEN);
        sdk.didCrash("hybrid crash", "at script.js:1");
        assertNotNull(await(EndpointPaths.CRASH_LOG, r -> r.status == 500));
        long answered = System.currentTimeMillis() + 1000;
        awaitTrue(TIMEOUT_MS, () -> System.currentTimeMillis() > answered); // the failure reaches the reporter
        assertEquals(1, storedReports().size());

        startSession();
        Received resent = await(EndpointPaths.CRASH_LOG, r -> r.status == 200);
        assertNotNull("stored report not resent", resent);
        assertEquals("hybrid crash", resent.param("message"));
        assertEquals("at script.js:1", resent.param("stackTrace"));
        awaitNoStoredReport();
    }

    @Test
    public void crashInASessionIsLinkedToItAndLoggedExceptionsBecomeEvents() {
        startSession();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        sdk.logException(new IllegalArgumentException("logged oops"));
        Received events = awaitEvents("logged oops");
        assertNotNull("no exception event", events);
        assertTrue(events.param("events").contains("\"type\":13"));

        sdk.didCrash("session crash", "stack");
        Received report = await(EndpointPaths.CRASH_LOG, r -> "session crash".equals(r.param("message")));
        assertNotNull(report);
        assertEquals(server.sessionTokens().get(0), report.param("sessionToken"));
        awaitNoStoredReport();
    }
}
