package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;
import com.lanviza.events.EventSender;
import com.lanviza.settings.Options;
import com.lanviza.util.Constants;
import com.lanviza.util.ThreadUtils;
import com.lanviza.util.WindowUtils;

/**
 * Chooses how screenshots are captured based on the runtime environment and capture mode.
 */
public class ScreenshotManager {

    public enum CaptureMode {

        SINGLE_USE,
        MULTIPLE_USE;

        public static CaptureMode parse(String string) {
            return Enum.valueOf(CaptureMode.class, string);
        }
    }

    private static ScreenshotCapture DEFAULT_CALLBACK = new ScreenshotCapture() {
        @Override
        public void capture(View[] root) {
            // do nothing
        }
    };

    private final ScreenshotCapture capturer;
    private final ScreenshotListener listener;

    private Class flutterPluginClass;
    private Class unityPlayerClass;
    private ScreenshotCapture activeCallback = DEFAULT_CALLBACK;

    /**
     * SINGLE_USE leaves out interval, max screenshots and skip-unchanged, which only apply to
     * repeated capture.
     */
    public ScreenshotManager(CaptureMode captureMode, Options options, EventSender sender, ViewHider hiddenViews, ScreenshotListener listener) {

        this.capturer = new ViewScreenshotCapture(hiddenViews, listener);
        switch (captureMode) {
            case SINGLE_USE:
                ((ViewScreenshotCapture) this.capturer).setImageQuality(options.getImageQuality());
                ((ViewScreenshotCapture) this.capturer).setMaskTextInputs(options.getMaskTextInputs());
                ((ViewScreenshotCapture) this.capturer).setImageScale(options.getImageScale());
                ((ViewScreenshotCapture) this.capturer).setCaptureWebViews(options.getCaptureWebViews());
                break;
            case MULTIPLE_USE:
                ((ViewScreenshotCapture) this.capturer).setCaptureInterval(options.getCaptureInterval());
                ((ViewScreenshotCapture) this.capturer).setImageQuality(options.getImageQuality());
                ((ViewScreenshotCapture) this.capturer).setMaxScreenshots(options.getMaxScreenshots());
                ((ViewScreenshotCapture) this.capturer).setSkipUnchanged(options.getSkipUnchanged());
                ((ViewScreenshotCapture) this.capturer).setImageScale(options.getImageScale());
                ((ViewScreenshotCapture) this.capturer).setMaskTextInputs(options.getMaskTextInputs());
                ((ViewScreenshotCapture) this.capturer).setCaptureWebViews(options.getCaptureWebViews());
                break;
            default:
                break;
        }

        // Unity is checked before Flutter; below API 26 Unity captures through its own path
        // because PixelCopy is unavailable.
        if (hasUnityPlayer()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                activeCallback = new UnityScreenshotCapture(unityPlayerClass, sender, capturer, listener);
            } else {
                activeCallback = this.capturer;
            }
        } else if (hasFlutterPlugin()) {
            // screenshots are not captured here when running under Flutter
            activeCallback = DEFAULT_CALLBACK;
        } else {
            activeCallback = this.capturer;
        }

        // The listener is assigned last, but the Unity capture receives the constructor argument
        // directly.
        this.listener = listener;
    }

    /**
     * Detects the plugin by class lookup; a side effect is caching the class.
     */
    private boolean hasFlutterPlugin() {
        boolean result;
        try {
            this.flutterPluginClass = Class.forName(Constants.FLUTTER_PLUGIN_CLASS_NAME);
            Log.d(Config.TAG, "lanvizaFlutterPluginClass was found.");

            result = true;
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    private boolean hasUnityPlayer() {
        boolean result;
        try {
            this.unityPlayerClass = Class.forName(Constants.UNITY_PLAYER_CLASS_NAME);
            Log.d(Config.TAG, "unityPlayerClass was found.");

            result = true;
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    public void flush(boolean sync) {

        final View[] views = WindowUtils.getRootViews();

        // With no root views the listener receives an all-null screenshot at once.
        if (views == null || views.length == 0) {
            listener.onScreenshot(null, null,null, null);
            return;
        }

        if (sync) {
            // Capture touches views, so off the main thread it is posted to the main looper; async
            // mode calls it on the current thread.
            if (ThreadUtils.isMainThread()) {
                activeCallback.capture(views);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        activeCallback.capture(views);
                    }
                });
            }
        } else {
            activeCallback.capture(views);
        }
    }

    /**
     * Replaces the active callback for good, so later flushes go through the external path.
     */
    public void setPendingCallback(final Runnable callback) {
        activeCallback = new ExternalScreenshotCapture(callback, this.capturer, this.listener);
    }

    /**
     * Returns false when no external capture is active, meaning the bitmap was not consumed.
     */
    public boolean deliverBitmap(Bitmap bitmap) {
        if (activeCallback instanceof ExternalScreenshotCapture) {
            ((ExternalScreenshotCapture) activeCallback).onBitmapReady(bitmap);
            return true;
        }
        return false;
    }
}
