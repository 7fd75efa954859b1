/*
 * Chooses how screenshots are taken and triggers them. The constructor builds one
 * ScreenshotCapturer, configured from session options according to the capture mode. It then picks
 * the active capture: a SurfaceViewCapturer when a Unity player class loads on devices below API
 * 26, a no-op when a Flutter plugin class loads, and the capturer itself otherwise. captureNow
 * collects root views, reports an empty capture at once when there are none, and otherwise passes
 * them with a fresh request to the active capture. setCaptureAction switches to an external path
 * that deliverBitmap feeds.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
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

public class ScreenshotManager {

    public enum CaptureMode {

        SINGLE_USE,
        MULTIPLE_USE;

        public static CaptureMode parse(String string) {
            return Enum.valueOf(CaptureMode.class, string);
        }
    }

    /**
     * Ignores both the capture and the external hook, so a request sent here produces no
     * onCaptured call.
     */
    private static ViewCapturer NOOP_CAPTURE = new ViewCapturer() {
        @Override
        public void capture(View[] root, CaptureRequest request) {
            // do nothing
        }

        @Override
        public void setExternalCapture(Consumer<Consumer<Rect[]>> externalCapture) {
        }
    };

    private final ScreenshotCapturer capturer;
    private final CaptureCallback listener;

    private Class flutterPluginClass;
    private Class unityPlayerClass;
    /**
     * Read each time a capture runs. The constructor and setCaptureAction replace it.
     */
    private ViewCapturer activeCapture = NOOP_CAPTURE;

    /**
     * SINGLE_USE leaves out setCaptureEnabled, setLegacyRects and setPixelCopyEnabled, which are
     * set only for repeated capture.
     */
    public ScreenshotManager(CaptureMode captureMode, SessionConfiguration options, Settings settings, HiddenViewRegistry hiddenViews, CaptureCallback listener) {

        this.capturer = new ScreenshotCapturer(hiddenViews, listener);
        // MULTIPLE_USE sets every option that SINGLE_USE does and adds a few more; any other mode
        // leaves the capturer unconfigured.
        switch (captureMode) {
            case SINGLE_USE:
                this.capturer.setMaskingEnabled(options.isMaskingEnabled());
                this.capturer.setWebViewAware(options.isWebViewAwareEnabled());
                this.capturer.setSkipHidden(options.isSkipHiddenEnabled());
                this.capturer.setSurfaceAware(options.isSurfaceAwareEnabled());
                this.capturer.setDebugOverlay(options.isDebugOverlayEnabled());
                this.capturer.setLogging(options.isLoggingEnabled());
                this.capturer.setScale(options.getCaptureScale());
                break;
            case MULTIPLE_USE:
                this.capturer.setCaptureEnabled(options.isCaptureEnabled());
                this.capturer.setMaskingEnabled(options.isMaskingEnabled());
                this.capturer.setLegacyRects(options.isLegacyRectsEnabled());
                this.capturer.setPixelCopyEnabled(options.isPixelCopyEnabled());
                this.capturer.setSkipHidden(options.isSkipHiddenEnabled());
                this.capturer.setWebViewAware(options.isWebViewAwareEnabled());
                this.capturer.setSurfaceAware(options.isSurfaceAwareEnabled());
                this.capturer.setDebugOverlay(options.isDebugOverlayEnabled());
                this.capturer.setLogging(options.isLoggingEnabled());
                this.capturer.setScale(options.getCaptureScale());
                break;
            default:
                break;
        }

        // Unity is checked first, so when both classes load, Unity decides. At API 26 and above it
        // uses the shared capturer.
        if (hasUnityPlayer()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                activeCapture = new SurfaceViewCapturer(unityPlayerClass, settings, capturer, listener);
            } else {
                activeCapture = this.capturer;
            }
        } else if (hasFlutterPlugin()) {
            // screenshots are not captured here when running under Flutter
            activeCapture = NOOP_CAPTURE;
        } else {
            activeCapture = this.capturer;
        }

        this.listener = listener;
    }

    /**
     * Class.forName either loads the class and stores it in the field, or throws
     * ClassNotFoundException, which means false. It is only called when no Unity player was found.
     */
    private boolean hasFlutterPlugin() {
        try {
            this.flutterPluginClass = Class.forName(ClassNames.LANVIZA_FLUTTER_PLUGIN);
            Log.d(SdkInfo.sdkName, "lanvizaFlutterPluginClass was found.");

            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private boolean hasUnityPlayer() {
        try {
            this.unityPlayerClass = Class.forName(ClassNames.UNITY_PLAYER);
            Log.d(SdkInfo.sdkName, "unityPlayerClass was found.");

            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void captureNow(boolean runInMainThread) {
        // A request is created even when no root views exist. In that case onCaptured gets nulls
        // and 0, and the request is not used.
        final CaptureRequest request = listener.newCaptureRequest();

        final View[] views = ViewUtils.getRootViews();

        if (views == null || views.length == 0) {
            listener.onCaptured(null, null, null, null, 0);
            return;
        }

        if (runInMainThread) {
            // Capture touches views, so off the main thread it is posted to the main looper;
            // without runInMainThread it is called on the current thread.
            if (ThreadUtils.isMainThread()) {
                activeCapture.capture(views, request);
            } else {
                // activeCapture is read when the posted task runs, so a setCaptureAction in
                // between redirects this capture.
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

    /**
     * Replaces the active capture for good, so later captures go through the external path.
     */
    public void setCaptureAction(final Runnable captureAction) {
        // The external path reuses the same capturer and listener that the constructor created.
        activeCapture = new ExternalScreenshotCapture(captureAction, this.capturer, this.listener);
    }

    /**
     * Returns true only while the external path is active; otherwise the bitmap is ignored and
     * false is returned.
     */
    public boolean deliverBitmap(Bitmap bitmap) {
        if (activeCapture instanceof ExternalScreenshotCapture) {
            ((ExternalScreenshotCapture) activeCapture).onBitmapReady(bitmap);
            return true;
        }
        return false;
    }
}
