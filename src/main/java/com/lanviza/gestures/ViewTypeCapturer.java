/*
 * Captures the screen by reading OpenGL pixels from the first view of a configured class. It uses
 * another ViewCapturer when no class is set or no such view is found. capture() picks a root view
 * and searches it for views of viewClass. For the first match it reflectively pulls a
 * ConcurrentLinkedQueue of Runnables out of the view's own fields and adds a PixelReadTask to it.
 * The task, run by whatever code drains that queue, reads the pixels from the current EGL context
 * and hands a ScreenInfo to the callback. readTask tracks the last queued read so that only one is
 * outstanding at a time.
 */
package com.lanviza.gestures;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.lanviza.events.CaptureRequest;
import com.lanviza.lifecycle.Settings;
import com.lanviza.screenshot.CaptureCallback;
import com.lanviza.screenshot.ScreenInfo;
import com.lanviza.screenshot.ViewCapturer;
import com.lanviza.util.constants.ClassNames;
import com.lanviza.util.views.DisplayUtils;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class ViewTypeCapturer implements ViewCapturer {

    /**
     * When null, capture() always hands the request to fallback.
     */
    private final Class viewClass; // may be null
    private final Settings activityProvider;
    private final CaptureCallback captureListener;
    private final ViewCapturer fallback;
    /**
     * The last read added to a view's queue; isReady() allows a new one only when there is none or
     * it has finished.
     */
    private PixelReadTask readTask = null;

    public ViewTypeCapturer(Class viewClass, Settings activityProvider, ViewCapturer fallback, CaptureCallback listener) {
        this.viewClass = viewClass;
        this.activityProvider = activityProvider;
        this.captureListener = listener;
        this.fallback = fallback;
    }

    private boolean isReady() {
        return readTask == null || readTask.isDone();
    }

    /**
     * Only fields declared on the view's own class are searched, not inherited ones, and if
     * several have the queue type the last one wins. If none matches or access fails, nothing is
     * queued and readTask is unchanged, so the request gets neither a capture nor the fallback.
     */
    private void attachReader(View gameView, CaptureRequest request, CaptureCallback captureListener) {
        ConcurrentLinkedQueue<Runnable> queue = null;
        final Class clazz = gameView.getClass();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.getType().getName().equals(ClassNames.QUEUE_FIELD_TYPE)) {
                field.setAccessible(true);
                try {
                    queue = (ConcurrentLinkedQueue<Runnable>) field.get(gameView);
                } catch (IllegalAccessException ignored) {
                }
            }
        }

        if (queue != null) {
            // One int per pixel holds its four RGBA bytes, e.g. a 1080x1920 view needs 2,073,600
            // ints. The buffer wraps this array, so the read fills pixels directly.
            final int[] pixelData = new int[gameView.getWidth() * gameView.getHeight()];
            IntBuffer buffer = IntBuffer.wrap(pixelData);
            buffer.position(0);
            readTask = new PixelReadTask(pixelData, buffer, gameView.getWidth(), gameView.getHeight(), request, captureListener);
            queue.add(readTask);
        }
    }

    /**
     * Prefers the current activity's decor view when it is shown, otherwise the first of the given
     * roots, which must then be non-empty.
     */
    private View resolveRoot(View[] roots) {
        View rootView = null;
        Activity activity = activityProvider.getCurrentActivity();
        if (activity != null) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView.isShown()) {
                rootView = decorView;
            }
        }

        if (rootView == null) {
            rootView = roots[0];
        }
        return rootView;
    }

    @Override
    public void capture(View[] decorViews, CaptureRequest request) {
        if (viewClass == null) {
            fallback.capture(decorViews, request);
            return;
        }

        // find the root view that contains the type
        View rootView = resolveRoot(decorViews);

        // While an earlier read is still pending, this request is dropped and the fallback is not
        // used.
        if (!isReady()) {
            return;
        }

        List<View> gameViews = DisplayUtils.findViewsOfType(rootView, viewClass);
        if (gameViews.isEmpty()) {
            fallback.capture(decorViews, request);
        } else {
            // pick the first one.
            request.setMode(CaptureRequest.CaptureMode.LEGACY_UNITY);
            attachReader(gameViews.get(0), request, captureListener);
        }
    }

    @Override
    public void setExternalCapture(Consumer<Consumer<Rect[]>> externalCapture) {
        // nothing to do.
    }

    /**
     * Needs an EGL context current on the thread that runs it, since it reads through
     * eglGetCurrentContext().
     */
    private static class PixelReadTask implements Runnable {
        private final IntBuffer buffer;
        private final int width;
        private final int height;
        private final int[] pixels;
        private final CaptureCallback listener;
        private final CaptureRequest request;
        /**
         * Volatile because run() clears it on the queue's thread while isDone() is read from
         * capture().
         */
        private volatile boolean pending = true;

        public PixelReadTask(int[] pixels, IntBuffer buffer, int width, int height, CaptureRequest request, CaptureCallback listener) {
            this.buffer = buffer;
            this.pixels = pixels;
            this.listener = listener;
            this.width = width;
            this.height = height;
            this.request = request;
        }

        @Override
        public void run() {
            final long start = System.currentTimeMillis();
            EGL10 egl10 = (EGL10) EGLContext.getEGL();
            EGLContext context = egl10.eglGetCurrentContext();
            GL10 gl10 = (GL10) context.getGL();
            // glReadPixels starts at the lower-left corner, so the first row in pixels is the
            // view's bottom row.
            gl10.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
            ScreenInfo screenInfo = new ScreenInfo(pixels, width, height);
            long took = System.currentTimeMillis() - start;
            // The request is marked and the callback given the read time before pending is
            // cleared, so isReady() stays false until the callback returns.
            request.markCaptured();
            listener.onScreenInfo(screenInfo, took);
            pending = false;
        }

        public boolean isDone() {
            return !pending;
        }
    }
}
