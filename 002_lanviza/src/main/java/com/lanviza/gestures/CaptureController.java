package com.lanviza.gestures;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;
import com.lanviza.Consumer;
import com.lanviza.persistence.Persister;
import com.lanviza.session.ScreenshotInfo;
import com.lanviza.settings.SessionSettings;
import com.lanviza.util.plugins.PluginClasses;
import com.lanviza.util.threads.Threads;
import com.lanviza.util.views.ViewSupport;
import com.lanviza.util.windows.WindowHelper;

/**
 * Picks the active capturer from the mode, from the Unity classes on the classpath, and from the
 * API level, then routes capture requests to it.
 */
public class CaptureController {
    private final CaptureListener listener;
    private final ScreenCapturer capturer;
    private ScreenCapturer active;

    /**
     * Used until the constructor chooses a capturer, so early calls do nothing.
     */
    private static ScreenCapturer NO_OP_CAPTURER = new ScreenCapturer() {
        @Override
        public void setRectsProvider(Consumer<Consumer<Rect[]>> rectsProvider) {
        }

        @Override
        public void capture(View[] views, ScreenshotInfo info) {
        }
    };

    private Class flutterPluginClass;
    private Class unityPlayerClass;


/**
 * 根据当前模式来确定具体的动作
 */
    public CaptureController(CaptureMode mode, SessionSettings settings, Persister persister, ViewHidingConfig config, CaptureListener listener) {
        this(mode, settings, persister, config, null, listener);
    }

    public CaptureController(CaptureMode mode, SessionSettings settings, Persister persister, ViewHidingConfig config, HandlerThread handlerThread, CaptureListener listener) {
        active = NO_OP_CAPTURER;

        DefaultScreenCapturer capturer = new DefaultScreenCapturer(config, handlerThread, listener);
        this.capturer = capturer;

        switch (mode) {
            case SINGLE_USE: {
                //根据模式把相应的设置传给capturer
                capturer.setTextureViewCaptureEnabled(settings.isTextureViewCaptureEnabled());
                capturer.setVideoCaptureEnabled(settings.isVideoCaptureEnabled());
                // PixelCopy is turned on when settings ask for it or when the platform requires
                // it.
                capturer.setPixelCopyEnabled(settings.isPixelCopyEnabled() || ViewSupport.isPixelCopyRequired());
                capturer.setSoftwareDrawingEnabled(settings.isSoftwareDrawingEnabled());
                capturer.setScreenshotScale(settings.getScreenshotScale());
                capturer.setMaxScreenshotSize(settings.getMaxScreenshotSize());
                capturer.setScreenshotQuality(settings.getScreenshotQuality());
                break;
            }

            // Only this mode also turns on WebView, map and OpenGL capture.
            case MULTIPLE_USE: {
                capturer.setWebViewCaptureEnabled(settings.isWebViewCaptureEnabled());
                capturer.setMapCaptureEnabled(settings.isMapCaptureEnabled());
                capturer.setOpenGlCaptureEnabled(settings.isOpenGlCaptureEnabled());
                capturer.setVideoCaptureEnabled(settings.isVideoCaptureEnabled());
                capturer.setTextureViewCaptureEnabled(settings.isTextureViewCaptureEnabled());
                capturer.setPixelCopyEnabled(settings.isPixelCopyEnabled() || ViewSupport.isPixelCopyRequired());
                capturer.setSoftwareDrawingEnabled(settings.isSoftwareDrawingEnabled());
                capturer.setScreenshotScale(settings.getScreenshotScale());
                capturer.setMaxScreenshotSize(settings.getMaxScreenshotSize());
                capturer.setScreenshotQuality(settings.getScreenshotQuality());
                break;
            }
        }

        //这个位置根据classpath中的类选择不同的capturer
        if (isUnityAvailable()) {
            // Below API 26, Unity players go through ViewTypeCapturer. From 26 on, the default
            // capturer handles them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                //如果设备运行的是低于O的版本，需要使用对应的OS来的处理
                active = new ViewTypeCapturer(unityPlayerClass, persister, capturer, listener);
            } else {
                active = capturer;
            }
        } else {
            active = capturer;
        }

        this.listener = listener;
    }

    private boolean isFlutterAvailable() {
        try {
            flutterPluginClass = Class.forName(PluginClasses.FLUTTER_PLUGIN_CLASS);
            Log.d(Constants.TAG, "lanvizaFlutterPluginClass was found.");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private boolean isUnityAvailable() {
        try {
            //通过反射找到相应的类，如果出现这个类，则放到这个类中进行处理
            unityPlayerClass = Class.forName(PluginClasses.UNITY_PLAYER_CLASS);
            Log.d(Constants.TAG, "unityPlayerClass was found.");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void capture(boolean forceUiThread) {
        final ScreenshotInfo info = listener.getInfo();
        final View[] views = WindowHelper.getRootViews();
        // With no root views, an empty capture is reported right away with a null bitmap and time
        // 0.
        if (views == null || views.length == 0) {
            info.markEmpty();
            listener.onCaptured(null, null, null, null, 0);
            return;
        }

        if (forceUiThread) {
            if (Threads.isMainThread()) {
                active.capture(views, info);
            } else {
                // Off the main thread, the capture is posted to it and this call returns before it
                // runs.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        active.capture(views, info);
                    }
                });
            }
        } else {
            active.capture(views, info);
        }
    }

    /**
     * This replaces any earlier choice, Unity included. Bitmaps then come in through submitBitmap.
     */
    public void setCallback(Runnable callback) {
        active = new ManualScreenCapturer(callback, capturer, listener);
    }

    public void setRectsProvider(Consumer<Consumer<Rect[]>> provider) {
        active.setRectsProvider(provider);
    }

    /**
     * Returns false and ignores the bitmap unless setCallback chose the manual capturer.
     */
    public boolean submitBitmap(Bitmap bitmap) {
        if (active instanceof ManualScreenCapturer) {
            ((ManualScreenCapturer) active).submitBitmap(bitmap);
            return true;
        }
        return false;
    }
}
