package com.lanviza.screenshot;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.lanviza.SdkHarness;
import com.lanviza.core.ServerConfig.EndpointPaths;
import com.lanviza.stubs.Received;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/** Rectangles the app supplies (addRectsProvider) come out black in PixelCopy screenshots (option "pixelCopy"). */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels
public class MaskRectsTest extends SdkHarness {

    @Override
    protected String serverOptions() {
        return "screenshot,pixelCopy";
    }

    @After
    public void stopCapturing() {
        sdk.resumeRecording(); // ends the session and its screenshot task
        ShadowView.setUseRealDrawTraversals(false);
    }

    private static boolean near(int color, int pixel) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    @Test
    public void suppliedRectsAreBlackInTheUpload() {
        ShadowView.setUseRealDrawTraversals(true); // the PixelCopy path waits for the window's onDraw
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        activity.setContentView(root);
        View box = new View(activity);
        box.setBackgroundColor(Color.YELLOW);
        root.addView(box, new FrameLayout.LayoutParams(100, 50));
        View hidden = new View(activity); // the rects are asked for only when a view is hidden by id
        hidden.setId(4711);
        hidden.setBackgroundColor(Color.YELLOW);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(20, 20);
        params.topMargin = 80;
        root.addView(hidden, params);
        sdk.setSampleRate(4711);
        int[] xy = new int[2];
        sdk.addRectsProvider(consumer -> { // the left half of the box, in screen coordinates
            box.getLocationOnScreen(xy);
            consumer.accept(new Rect[] {new Rect(xy[0], xy[1], xy[0] + 50, xy[1] + 50)});
        });
        idleFor(100);

        startSession();
        Received shot = await(EndpointPaths.UPLOAD_IMAGE, r -> r.status == 200);
        assertNotNull(shot);
        Bitmap jpeg = BitmapFactory.decodeByteArray(shot.body, 0, shot.body.length);
        box.getLocationOnScreen(xy);
        assertTrue(near(Color.BLACK, jpeg.getPixel(xy[0] + 25, xy[1] + 25)));
        assertTrue(near(Color.YELLOW, jpeg.getPixel(xy[0] + 75, xy[1] + 25)));
        hidden.getLocationOnScreen(xy);
        assertTrue(near(Color.BLACK, jpeg.getPixel(xy[0] + 10, xy[1] + 10)));
    }
}
