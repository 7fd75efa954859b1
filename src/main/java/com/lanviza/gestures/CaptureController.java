/*
 * Builds one ScreenshotCapturer, copies the session's capture flags into it according to the mode,
 * and then picks which ViewCapturer serves requests. That is a ViewTypeCapturer wrapping the
 * capturer when the Unity player class is found below API 26, and the capturer itself otherwise.
 * capture() creates a request through the listener, gathers the root views and hands both to the
 * active capturer, either on the calling thread or on the main thread. setCaptureAction later
 * swaps in an ExternalScreenshotCapture, which is fed through submitBitmap, and setRectsProvider
 * only reaches the capturer that is active when it is called.
 */
package com.lanviza.gestures;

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
import com.lanviza.screenshot.CaptureCallback;
import com.lanviza.screenshot.ExternalScreenshotCapture;
import com.lanviza.screenshot.HiddenViewRegistry;
import com.lanviza.screenshot.ScreenshotCapturer;
import com.lanviza.screenshot.ViewCapturer;
import com.lanviza.util.constants.ClassNames;
import com.lanviza.util.thread.ThreadUtils;
import com.lanviza.util.window.ViewUtils;

import java.util.function.Consumer;

/**
 * Picks the active capturer from the mode, from the Unity classes on the classpath, and from the
 * API level, then routes capture requests to it.
 */
public class CaptureController {
    private final CaptureCallback listener;
    /**
     * Always the ScreenshotCapturer built in the constructor. It is kept even after active is
     * replaced, because both wrapping capturers are given it.
     */
    private final ViewCapturer capturer;
    /**
     * Receives every capture and rectangle-provider call. It is replaced once by the constructor,
     * and again by each setCaptureAction.
     */
    private ViewCapturer active;

    /**
     * Used until the constructor chooses a capturer, so early calls do nothing.
     */
    private static ViewCapturer NO_OP_CAPTURER = new ViewCapturer() {
        @Override
        public void setExternalCapture(Consumer<Consumer<Rect[]>> rectsProvider) {
        }

        @Override
        public void capture(View[] views, CaptureRequest request) {
        }
    };

    private Class flutterPluginClass;
    /**
     * Filled in as a side effect of isUnityAvailable and then passed to ViewTypeCapturer.
     */
    private Class unityPlayerClass;


/**
 * 根据当前模式来确定具体的动作
 */
    public CaptureController(CaptureMode mode, SessionConfiguration settings, Settings activityProvider, HiddenViewRegistry hiddenViewRegistry, CaptureCallback listener) {
        // Passes null for the handler thread and otherwise behaves like the full constructor.
        this(mode, settings, activityProvider, hiddenViewRegistry, null, listener);
    }

    public CaptureController(CaptureMode mode, SessionConfiguration settings, Settings activityProvider, HiddenViewRegistry hiddenViewRegistry, HandlerThread handlerThread, CaptureCallback listener) {
        // Set first so that active is never null while the constructor runs.
        active = NO_OP_CAPTURER;

        ScreenshotCapturer capturer = new ScreenshotCapturer(hiddenViewRegistry, handlerThread, listener);
        this.capturer = capturer;

        // Any mode other than the two handled here leaves every capturer setting at the capturer's
        // own defaults.
        switch (mode) {
            // This mode does not set capture enabled, legacy rects or pixel copy, so those keep
            // the capturer's defaults.
            case SINGLE_USE: {
                //根据模式把相应的设置传给capturer
                capturer.setMaskingEnabled(settings.isMaskingEnabled());
                capturer.setWebViewAware(settings.isWebViewAwareEnabled());
                capturer.setSkipHidden(settings.isSkipHiddenEnabled());
                capturer.setSurfaceAware(settings.isSurfaceAwareEnabled());
                capturer.setDebugOverlay(settings.isDebugOverlayEnabled());
                capturer.setLogging(settings.isLoggingEnabled());
                capturer.setScale(settings.getCaptureScale());
                break;
            }

            // On top of the single-use settings, this mode also sets capture enabled, legacy rects
            // and pixel copy.
            case MULTIPLE_USE: {
                capturer.setCaptureEnabled(settings.isCaptureEnabled());
                capturer.setMaskingEnabled(settings.isMaskingEnabled());
                capturer.setLegacyRects(settings.isLegacyRectsEnabled());
                capturer.setPixelCopyEnabled(settings.isPixelCopyEnabled());
                capturer.setSkipHidden(settings.isSkipHiddenEnabled());
                capturer.setWebViewAware(settings.isWebViewAwareEnabled());
                capturer.setSurfaceAware(settings.isSurfaceAwareEnabled());
                capturer.setDebugOverlay(settings.isDebugOverlayEnabled());
                capturer.setLogging(settings.isLoggingEnabled());
                capturer.setScale(settings.getCaptureScale());
                break;
            }
        }

        //这个位置根据classpath中的类选择不同的capturer
        if (isUnityAvailable()) {
            // Below API 26, Unity players go through ViewTypeCapturer. From 26 on, the default
            // capturer handles them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                //如果设备运行的是低于O的版本，需要使用对应的OS来的处理
                active = new ViewTypeCapturer(unityPlayerClass, activityProvider, capturer, listener);
            } else {
                active = capturer;
            }
        } else {
            active = capturer;
        }

        // The listener is assigned after the capturers are created. It is the same listener the
        // capturers were given.
        this.listener = listener;
    }

    private boolean isFlutterAvailable() {
        try {
            flutterPluginClass = Class.forName(ClassNames.LANVIZA_FLUTTER_PLUGIN);
            Log.d(SdkInfo.sdkName, "lanvizaFlutterPluginClass was found.");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Each call repeats the lookup and overwrites unityPlayerClass on success. A missing class
     * returns false and leaves the field unchanged.
     */
    private boolean isUnityAvailable() {
        try {
            //通过反射找到相应的类，如果出现这个类，则放到这个类中进行处理
            unityPlayerClass = Class.forName(ClassNames.UNITY_PLAYER);
            Log.d(SdkInfo.sdkName, "unityPlayerClass was found.");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * When forceUiThread is false, the capture runs on whatever thread calls this method.
     */
    public void capture(boolean forceUiThread) {
        // Each call takes a new request from the listener, even when there turns out to be nothing
        // to capture.
        final CaptureRequest request = listener.newCaptureRequest();
        final View[] views = ViewUtils.getRootViews();
        // With no root views, an empty capture is reported right away with a null bitmap and time
        // 0.
        if (views == null || views.length == 0) {
            request.markEmpty();
            listener.onCaptured(null, null, null, null, 0);
            return;
        }

        if (forceUiThread) {
            if (ThreadUtils.isMainThread()) {
                // Already on the main thread, the capture runs synchronously before this method
                // returns.
                active.capture(views, request);
            } else {
                // Off the main thread, the capture is posted to it and this call returns before it
                // runs.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // active is read when the runnable runs and not when it was posted. A
                        // setCaptureAction call in between therefore redirects this capture.
                        active.capture(views, request);
                    }
                });
            }
        } else {
            active.capture(views, request);
        }
    }

    /**
     * This replaces any earlier choice, Unity included. Bitmaps then come in through submitBitmap.
     */
    public void setCaptureAction(Runnable captureAction) {
        active = new ExternalScreenshotCapture(captureAction, capturer, listener);
    }

    public void setRectsProvider(Consumer<Consumer<Rect[]>> provider) {
        // Only the capturer active at this moment gets the provider. A capturer installed later by
        // setCaptureAction receives nothing from this call.
        active.setExternalCapture(provider);
    }

    /**
     * Returns false and ignores the bitmap unless setCaptureAction chose the manual capturer.
     */
    public boolean submitBitmap(Bitmap bitmap) {
        // True only after setCaptureAction, because the constructor never installs an
        // ExternalScreenshotCapture.
        if (active instanceof ExternalScreenshotCapture) {
            ((ExternalScreenshotCapture) active).onBitmapReady(bitmap);
            return true;
        }
        return false;
    }
}
