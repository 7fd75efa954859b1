package com.lanviza.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lanviza.SdkHarness;
import com.lanviza.core.ServerConfig.EndpointPaths;
import com.lanviza.stubs.Received;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Periodic screenshots (server option "screenshot") with the app's hidden views blacked out. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels
public class PeriodicScreenshotTest extends SdkHarness {

    @Override
    protected String serverOptions() {
        return "screenshot";
    }

    @After
    public void stopCapturing() {
        sdk.resumeRecording(); // ends the session and its screenshot task
    }

    private static View box(FrameLayout root, View view, int left, int top) {
        view.setBackgroundColor(Color.YELLOW);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50, 50);
        params.leftMargin = left;
        params.topMargin = top;
        root.addView(view, params);
        return view;
    }

    /** The pixel of the uploaded JPEG at the view's centre is near {@code color}. */
    private static boolean is(int color, Bitmap jpeg, View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        int pixel = jpeg.getPixel(xy[0] + view.getWidth() / 2, xy[1] + view.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    @Test
    public void screenshotIsUploadedWithParamsHiddenViewsBlackAndResentAfterFailure() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        activity.setContentView(root);
        View shown = box(root, new View(activity), 0, 0);
        View hidden = box(root, new View(activity), 60, 0);
        View byId = box(root, new View(activity), 120, 0);
        byId.setId(4711);
        View byLog = box(root, new View(activity), 180, 0);
        byLog.setId(4712);
        EditText password = (EditText) box(root, new EditText(activity), 0, 60);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText pin = (EditText) box(root, new EditText(activity), 60, 60);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        sdk.hideView(hidden);
        sdk.setSampleRate(4711);
        sdk.setCustomValue("lanviza-secure-viewid", "4712"); // as a log line with the secure tag
        idleFor(100);
        server.failNextRequests(EndpointPaths.UPLOAD_IMAGE, 500, 1);

        startSession();
        Received shot = await(EndpointPaths.UPLOAD_IMAGE, r -> r.status == 200);
        assertNotNull(shot);
        assertEquals(server.sessionTokens().get(0), shot.param("sessionToken"));
        assertEquals("PORTRAIT", shot.param("orientation"));
        assertEquals("0", shot.param("type"));
        for (String name : new String[] {"seq", "timestamp", "lastScreenshotTime", "interval"}) {
            Long.parseLong(shot.param(name));
        }
        assertTrue(shot.contentType, shot.contentType.startsWith("image/jpeg"));

        // the failed upload is sent again unchanged
        List<Received> uploads = server.received(EndpointPaths.UPLOAD_IMAGE);
        assertEquals(500, uploads.get(0).status);
        assertEquals(uploads.get(0).param("seq"), shot.param("seq"));
        assertArrayEquals(uploads.get(0).body, shot.body);

        Bitmap jpeg = BitmapFactory.decodeByteArray(shot.body, 0, shot.body.length);
        assertTrue(is(Color.BLACK, jpeg, hidden));
        assertTrue(is(Color.BLACK, jpeg, byId));
        assertTrue(is(Color.BLACK, jpeg, byLog));
        assertTrue(is(Color.BLACK, jpeg, password));
        assertTrue(is(Color.BLACK, jpeg, pin));
        assertTrue(is(Color.YELLOW, jpeg, shown));
    }
}
