package com.lanviza.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.lanviza.SdkHarness;
import com.lanviza.core.ServerConfig.EndpointPaths;
import com.lanviza.stubs.Received;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Screenshots the app supplies: runOnSession triggers, sendScreenshot feeds; black and unchanged frames stay home. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels
public class ExternalScreenshotTest extends SdkHarness {

    @Override
    protected String serverOptions() {
        return "screenshot";
    }

    @After
    public void stopCapturing() {
        sdk.resumeRecording(); // ends the session and its screenshot task
        ScreenshotTask.setReadyCallback(null);
    }

    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static int color(Received upload) {
        return BitmapFactory.decodeByteArray(upload.body, 0, upload.body.length).getPixel(20, 15);
    }

    @Test
    public void appBitmapsAreUploadedExceptBlackAndUnchangedOnes() {
        Robolectric.buildActivity(Activity.class).setup();
        Deque<Bitmap> frames = new ArrayDeque<>(List.of(filled(Color.BLACK), filled(Color.RED), filled(Color.RED),
                filled(Color.BLUE)));
        sdk.runOnSession(() -> {
            if (!frames.isEmpty()) {
                sdk.sendScreenshot(frames.poll());
            }
        });
        startSession();

        Received blue = await(EndpointPaths.UPLOAD_IMAGE, r -> Color.blue(color(r)) > 200);
        assertNotNull(blue);
        List<Received> uploads = server.received(EndpointPaths.UPLOAD_IMAGE);
        assertEquals(2, uploads.size());
        int red = color(uploads.get(0));
        assertTrue(Color.red(red) > 200 && Color.blue(red) < 60);
        assertNotEquals(uploads.get(0).param("seq"), blue.param("seq"));
    }
}
