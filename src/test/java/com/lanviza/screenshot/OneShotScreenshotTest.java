package com.lanviza.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lanviza.SdkHarness;
import com.lanviza.core.ServerConfig.EndpointPaths;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** takeScreenshot and stopSession: one capture each, without periodic screenshots. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels
public class OneShotScreenshotTest extends SdkHarness {

    private Bitmap take() {
        List<Bitmap> taken = new ArrayList<>();
        sdk.takeScreenshot(app, taken::add);
        for (int i = 0; i < 400 && taken.isEmpty(); i++) {
            idle.run();
        }
        assertEquals(1, taken.size());
        return taken.get(0);
    }

    @Test
    public void takeScreenshotHandsBackTheScreenOrNullWithoutActivity() {
        assertNull(take());

        Robolectric.buildActivity(Activity.class).setup();
        idleFor(100);
        Bitmap bitmap = take();
        assertNotNull(bitmap);
        assertEquals(320, bitmap.getWidth());
        assertEquals(0, server.received(EndpointPaths.UPLOAD_IMAGE).size());
    }

    @Test
    public void stopSessionUploadsOneScreenshotNow() {
        Robolectric.buildActivity(Activity.class).setup();
        startSession();
        await(EndpointPaths.EVENTS, r -> true);
        sdk.stopSession();
        assertNotNull(await(EndpointPaths.UPLOAD_IMAGE, r -> r.body.length > 0));
    }
}
