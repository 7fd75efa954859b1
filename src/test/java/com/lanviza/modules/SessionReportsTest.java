/*
 * Checks three requests the SDK makes besides events: a distribution check outside a session, an
 * audio sample uploaded as WAV during a session, and a build info report with the app icon. The
 * report goes out when the start reply asks for it, and the audio test checks that none is sent
 * otherwise. Each test configures the stub server first, then await polls for the first request on
 * the path so its parameters and file parts can be checked.
 */
package com.lanviza.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.lanviza.AudioSample;
import com.lanviza.SdkHarness;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.core.ServerConfig.EndpointPaths;
import com.lanviza.stubs.Received;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** checkDistribution, addAudioSample and the build info report the start reply asks for. */
public class SessionReportsTest extends SdkHarness {

    @Test
    public void checkDistributionAsksTheServerAndAnswersTheListener() {
        // The stub answers the check with this status, which the listener must receive unchanged.
        server.setDistributionStatus("expired");
        sdk.setAppVersion(app, APP_TOKEN);
        AtomicReference<String> status = new AtomicReference<>();
        // status::set stores whatever the listener is given; the test polls until the stored value
        // is not null.
        sdk.checkDistribution(app, "com.example.app", status::set);

        Received asked = await(EndpointPaths.CHECK_DISTRIBUTION, r -> true);
        assertNotNull("no distribution check", asked);
        assertEquals("com.example.app", asked.param("app"));
        assertEquals(APP_TOKEN, asked.param("token"));
        awaitTrue(TIMEOUT_MS, () -> status.get() != null);
        assertEquals("expired", status.get());
    }

    @Test
    public void audioSampleIsUploadedAsWavAndNoBuildInfoUnasked() {
        startSession();
        // Eight PCM bytes. The upload is a 44-byte WAV header followed by these bytes, 52 bytes in
        // total.
        byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8};
        // Timestamp 1234, channels 2 and sample rate 8000 are read back below as string
        // parameters.
        sdk.addAudioSample(new AudioSample(1234L, 1, 2, 16, 8000, pcm));

        Received audio = await(EndpointPaths.AUDIO_SAMPLE, r -> true);
        assertNotNull("no audio sample", audio);
        assertEquals(server.sessionTokens().get(0), audio.param("sessionToken"));
        assertEquals("8000", audio.param("sampleRate"));
        assertEquals("2", audio.param("channels"));
        assertEquals("1234", audio.param("timestamp"));
        byte[] wav = audio.file("samples").bytes;
        // The file starts with RIFF, and the bytes from offset 44 on must be the PCM data
        // unchanged.
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(44 + pcm.length, wav.length);
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));

        // No setRequestBuildInfo here, so the start reply does not ask for a report and none is
        // sent.
        assertTrue(server.received(EndpointPaths.BUILD_INFO).isEmpty());
    }

    @Test
    public void buildInfoAndIconAreReportedWhenTheStartReplyAsks() {
        // The start reply will ask for build info and the app icon; the icon registered below is a
        // 48 by 48 bitmap.
        server.setRequestBuildInfo(true);
        server.setRequestAppIcon(true);
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        startSession();

        Received report = await(EndpointPaths.BUILD_INFO, r -> true);
        assertNotNull("no build info report", report);
        assertEquals(server.sessionTokens().get(0), report.param("sessionToken"));
        // The report lists activities and permissions as strings, which must include the SDK's
        // form activity and INTERNET.
        assertTrue(report.param("activities"), report.param("activities").contains(ProvideFeedbackActivity.class.getName()));
        assertTrue(report.param("permissions"), report.param("permissions").contains("android.permission.INTERNET"));
        Received.Part icon = report.file("icon");
        assertNotNull("no icon", icon);
        assertEquals("image/png", icon.contentType);
        // In a PNG file, bytes 1 to 3 are the ASCII letters PNG, after a first signature byte that
        // is not text.
        assertEquals("PNG", new String(icon.bytes, 1, 3));
    }
}
