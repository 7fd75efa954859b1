/*
 * Captures the screen by reading pixels from a GL-rendered view of a configured class, and falls
 * back to another ViewCapturer when no class is set or no matching view is found. capture picks a
 * root view, skips the request while an earlier read is still outstanding, and hands the first
 * matching view to captureView. captureView reaches into a queue held in one of that view's fields
 * and appends a PixelReadTask. Whatever drains that queue runs the task, which reads the current
 * GL framebuffer, marks the request captured and passes a ScreenInfo with its timing to the
 * callback. pendingCapture is the state shared between the two sides.
 */
package com.lanviza.screenshot;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.lanviza.events.CaptureRequest;
import com.lanviza.lifecycle.Settings;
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

public class SurfaceViewCapturer implements ViewCapturer {

    private PixelReadTask pendingCapture = null;
    private final Class viewClass;
    private final Settings activityProvider;
    private final CaptureCallback callback;
    private final ViewCapturer fallback;

    /**
     * Must run on a thread that has a current EGL context, because run takes its GL object from
     * eglGetCurrentContext.
     */
    private static class PixelReadTask implements Runnable {

        /**
         * Cleared at the end of run; until then capture skips new captures so only one read
         * is queued at a time.
         */
        private volatile boolean pending = true;
        /**
         * Backs buffer, so the RGBA bytes that glReadPixels writes land in this array, four bytes
         * per int, one int per pixel.
         */
        private int[] pixels;
        private final IntBuffer buffer;
        private final int width;
        private final int height;
        private final CaptureCallback callback;
        private final CaptureRequest request;

        public PixelReadTask(int[] pixels, IntBuffer buffer, int width, int height, CaptureRequest request, CaptureCallback callback) {
            this.buffer = buffer;
            this.pixels = pixels;

            this.callback = callback;
            this.width = width;
            this.height = height;
            this.request = request;
        }

        @Override
        public void run() {
            long startedAt = System.currentTimeMillis();

            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLContext context = egl.eglGetCurrentContext();
            GL10 gl = (GL10) context.getGL();

            gl.glReadPixels(0, 0, this.width, this.height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, this.buffer);
            ScreenInfo frame = new ScreenInfo(this.pixels, this.width, this.height);

            // The reported time covers only the read and the ScreenInfo construction, not the time
            // the task waited in the queue.
            long endedAt = System.currentTimeMillis();
            this.request.markCaptured();
            this.callback.onScreenInfo(frame, endedAt - startedAt);

            this.pending = false;
        }

        public boolean isDone() {
            return !this.pending;
        }
    }

    private boolean isIdle() {
        return pendingCapture == null || pendingCapture.isDone();
    }

    public SurfaceViewCapturer(Class viewClass, Settings settings, ViewCapturer fallback, CaptureCallback callback) {
        this.viewClass = viewClass;
        this.activityProvider = settings;
        this.callback = callback;
        this.fallback = fallback;
    }

    @Override
    public void setExternalCapture(Consumer<Consumer<Rect[]>> externalCapture) {
        // Do nothing
    }

    private void captureView(View view, CaptureRequest request, CaptureCallback callback) {

        // getDeclaredFields covers only the view's own class, not its superclasses. If several
        // fields have the matching type name, the last one wins.
        Field[] fields = view.getClass().getDeclaredFields();
        ConcurrentLinkedQueue<PixelReadTask> tasks = null;
        for (Field field : fields) {
            String type = field.getType().getName();
            if (type.equals(ClassNames.QUEUE_FIELD_TYPE)) {
                field.setAccessible(true);
                try {
                    tasks = (ConcurrentLinkedQueue<PixelReadTask>) field.get(view);
                } catch (IllegalAccessException e) {
                    // ignore
                }
            }
        }

        // When no queue field is found, nothing is queued, pendingCapture keeps its old value, and
        // the callback is never called for this request.
        if (tasks != null) {
            // One int per pixel. Example: a 1080 × 1920 view needs 2,073,600 ints.
            int[] pixels = new int[view.getWidth() * view.getHeight()];
            IntBuffer buffer = IntBuffer.wrap(pixels);
            buffer.position(0);

            this.pendingCapture = new PixelReadTask(pixels, buffer, view.getWidth(), view.getHeight(), request, callback);
            tasks.add(this.pendingCapture);
        }
    }

    private View findRootView(View[] views) {
        Activity activity = this.activityProvider.getCurrentActivity();
        if (activity != null) {
            View view = activity.getWindow().getDecorView();
            if (view.isShown()) {
                return view;
            }
        }
        // views must not be empty when the activity's decor view is missing or not shown, or this
        // throws ArrayIndexOutOfBoundsException.
        return views[0];
    }

    @Override
    public void capture(View[] views, CaptureRequest request) {
        if (this.viewClass == null) {
            this.fallback.capture(views, request);
            return;
        }

        View view = findRootView(views);
        // While an earlier read is still queued or running, this request is dropped entirely and
        // is not passed to the fallback.
        if (!isIdle()) {
            return;
        }

        List<View> matches = DisplayUtils.findViewsOfType(view, this.viewClass);
        if (!matches.isEmpty()) {
            // The mode is set before captureView runs, so it is set even if no queue field turns
            // up.
            request.setMode(CaptureRequest.CaptureMode.LEGACY_UNITY);
            captureView(matches.get(0), request, this.callback);
        } else {
            this.fallback.capture(views, request);
        }
    }
}
