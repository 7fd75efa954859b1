/*
 * Picks and drives the capture strategy for a session. The constructor builds a ScreenshotCapturer
 * and copies configuration switches onto it according to the capture mode. When a Unity player
 * class loads on a device below API 26, it wraps that capturer in a SurfaceViewCapturer instead.
 * captureNow gets the root views and passes them, with a new request from the callback, to the
 * active strategy, optionally on the main thread. setCaptureAction swaps in an external strategy
 * that then receives bitmaps through feedBitmap.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.SdkInfo;
import com.lanviza.config.SessionConfiguration;
import com.lanviza.events.CaptureRequest;
import com.lanviza.lifecycle.Settings;
import com.lanviza.util.constants.ClassNames;
import com.lanviza.util.thread.ThreadUtils;
import com.lanviza.util.window.ViewUtils;

import java.util.function.Consumer;

public class ScreenshotController {

    public enum CaptureMode {
        SINGLE_USE, MULTIPLE_USE;

        public static CaptureMode fromName(String value) {
            return Enum.valueOf(CaptureMode.class, value);
        }
    }

    /**
     * Placeholder that ignores every call; every constructor branch replaces it.
     */
    private static ViewCapturer NOOP_CAPTURE = new ViewCapturer() {
        @Override
        public void capture(View[] views, CaptureRequest request) {
        }

        @Override
        public void setExternalCapture(Consumer<Consumer<Rect[]>> externalCapture) {
        }
    };

    // loaded dynamically if they exist
    private Class flutterPluginClass;
    /**
     * Set by loadUnityPlayer and passed to SurfaceViewCapturer; stays null when the class is
     * absent.
     */
    private Class unityPlayerClass;

    // the capturing strategy
    private final ViewCapturer screenshotCapturer;

    // the actual type of capture mode in use
    private ViewCapturer activeCapture = NOOP_CAPTURE;

    // external completion callback
    private final CaptureCallback callback;

    public ScreenshotController(
            CaptureMode mode,
            SessionConfiguration configuration,
            Settings sessionSettings,
            HiddenViewRegistry hiddenViews,
            CaptureCallback callback) {

        this(mode, configuration, sessionSettings, hiddenViews, null, callback);
    }

    public ScreenshotController(
            CaptureMode mode,
            SessionConfiguration configuration,
            Settings sessionSettings,
            HiddenViewRegistry hiddenViews,
            HandlerThread handlerThread,
            CaptureCallback callback) {

        // The same callback is shared by this capturer and by any strategy that wraps it.
        ScreenshotCapturer capturer = new ScreenshotCapturer(hiddenViews, handlerThread, callback);
        this.screenshotCapturer = capturer;

        // apply screenshotCapturer settings
        switch (mode) {
            // A null mode throws NullPointerException at the switch. Single use leaves capture
            // enabled, legacy rects and pixel copy at the capturer's defaults; only multiple use
            // sets those three.
            case SINGLE_USE: {
                capturer.setMaskingEnabled(configuration.isMaskingEnabled());
                capturer.setWebViewAware(configuration.isWebViewAwareEnabled());
                capturer.setSkipHidden(configuration.isSkipHiddenEnabled());
                capturer.setSurfaceAware(configuration.isSurfaceAwareEnabled());
                capturer.setDebugOverlay(configuration.isDebugOverlayEnabled());
                capturer.setLogging(configuration.isLoggingEnabled());
                capturer.setScale(configuration.getCaptureScale());
                break;
            }

            case MULTIPLE_USE: {
                capturer.setCaptureEnabled(configuration.isCaptureEnabled());
                capturer.setMaskingEnabled(configuration.isMaskingEnabled());
                capturer.setLegacyRects(configuration.isLegacyRectsEnabled());
                capturer.setPixelCopyEnabled(configuration.isPixelCopyEnabled());
                capturer.setSkipHidden(configuration.isSkipHiddenEnabled());
                capturer.setWebViewAware(configuration.isWebViewAwareEnabled());
                capturer.setSurfaceAware(configuration.isSurfaceAwareEnabled());
                capturer.setDebugOverlay(configuration.isDebugOverlayEnabled());
                capturer.setLogging(configuration.isLoggingEnabled());
                capturer.setScale(configuration.getCaptureScale());
                break;
            }
        }

        // choose our capture type
        if (loadUnityPlayer()) {
            // Below API 26 the Unity path wraps the main capturer in SurfaceViewCapturer; from 26
            // on, the plain capturer is used, as it is without Unity.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // use fallback capturer for unity captures
                this.activeCapture = new SurfaceViewCapturer(this.unityPlayerClass, sessionSettings, this.screenshotCapturer, callback);
            } else {
                this.activeCapture = capturer;
            }
        } else {
            this.activeCapture = capturer;
        }

        this.callback = callback;
    }

    /**
     * Stores the plugin class when found; a missing class only yields false.
     */
    private boolean loadFlutterPlugin() {
        try {
            flutterPluginClass = Class.forName(ClassNames.LANVIZA_FLUTTER_PLUGIN);
            Log.d(SdkInfo.sdkName, "lanvizaFlutterPluginClass was found.");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Must run before the Unity branch picks SurfaceViewCapturer, since that reads the class
     * stored here.
     */
    private boolean loadUnityPlayer() {
        try {
            unityPlayerClass = Class.forName(ClassNames.UNITY_PLAYER);
            Log.d(SdkInfo.sdkName, "unityPlayerClass was found.");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * A request is created before the root view check, so even an empty capture uses one and marks
     * it empty.
     */
    public void captureNow(boolean runInMainThread) {
        final CaptureRequest request = callback.newCaptureRequest();
        final View[] views = ViewUtils.getRootViews();

        // With no roots, onCaptured gets nulls and a zero time, and no strategy runs.
        if (views == null || views.length == 0) {
            request.markEmpty();
            callback.onCaptured(null, null, null, null, 0);
            return;
        }

        // When runInMainThread is set and the caller is off the main thread, the capture is posted
        // and this method returns before it runs. Otherwise the capture runs synchronously on the
        // current thread.
        if (runInMainThread) {
            if (ThreadUtils.isMainThread()) {
                activeCapture.capture(views, request);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        activeCapture.capture(views, request);
                    }
                });
            }
        } else {
            activeCapture.capture(views, request);
        }


    }

    @SuppressWarnings("SameParameterValue")
    public void setCaptureAction(Runnable captureAction) {
        // Replaces the current strategy, including any Unity wrapper; the new one reuses the same
        // capturer and callback.
        activeCapture = new ExternalScreenshotCapture(captureAction, screenshotCapturer, callback);
    }

    /**
     * Applies only to the strategy active now; a later setCaptureAction swaps in a new one.
     */
    public void setExternalCapture(Consumer<Consumer<Rect[]>> externalCapture) {
        activeCapture.setExternalCapture(externalCapture);
    }

    /**
     * Returns false unless setCaptureAction was called first.
     */
    public boolean feedBitmap(Bitmap bitmap) {
        if (activeCapture instanceof ExternalScreenshotCapture) {
            ((ExternalScreenshotCapture) activeCapture).onBitmapReady(bitmap);
            return true;
        }
        return false;
    }


}
