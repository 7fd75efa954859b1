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

/**
 * Captures pixels straight from the first view of viewClass by running a GL read on that view's
 * queued-runnable field. When there is no class or no matching view, it delegates to fallback.
 */
public class ViewTypeCapturer implements ViewCapturer {

    private final Class viewClass; // may be null
    private final Settings activityHolder;
    private final CaptureCallback captureListener;
    private final ViewCapturer fallback;
    private PixelReadTask readTask = null;

    public ViewTypeCapturer(Class viewClass, Settings activityHolder, ViewCapturer fallback, CaptureCallback listener) {
        this.viewClass = viewClass;
        this.activityHolder = activityHolder;
        this.captureListener = listener;
        this.fallback = fallback;
    }

    private boolean isReady() {
        // At most one read is in flight. The next capture is skipped until the previous read has
        // run.
        return readTask == null || readTask.isDone();
    }

    private void attachReader(View anyViewFromWindow, CaptureRequest arrayPoolAcquirer, CaptureCallback captureListener) {
        ConcurrentLinkedQueue<Runnable> queue = null;
        final Class clazz = anyViewFromWindow.getClass();
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            // Looks for a field whose type matches the runnable-queue class name. If none is
            // found, the frame is dropped silently and nothing reaches the fallback.
            if (f.getType().getName().equals(ClassNames.QUEUE_FIELD_TYPE)) {
                f.setAccessible(true);
                try {
                    queue = (ConcurrentLinkedQueue<Runnable>) f.get(anyViewFromWindow);
                } catch (IllegalAccessException ignored) {
                }
            }
        }

        if (queue != null) {
            // The buffer holds width×height ARGB ints: for example, 1080×1920 gives 2,073,600
            // ints, or about 8 MB per capture.
            final int[] pixelData = new int[anyViewFromWindow.getWidth() * anyViewFromWindow.getHeight()];
            IntBuffer pb = IntBuffer.wrap(pixelData);
            pb.position(0);
            readTask = new PixelReadTask(pixelData, pb, anyViewFromWindow.getWidth(), anyViewFromWindow.getHeight(), arrayPoolAcquirer, captureListener);
            queue.add(readTask);
        }
    }

    private View resolveRoot(View[] roots) {
        View rootView = null;
        Activity activity = activityHolder.getCurrentActivity();
        if (activity != null) {
            View av = activity.getWindow().getDecorView();
            // The current activity's decor view is preferred only if it is shown. Otherwise the
            // first root is used, which needs a non-empty array.
            if (av.isShown()) {
                rootView = av;
            }
        }

        if (rootView == null) {
            rootView = roots[0];
        }
        return rootView;
    }

    @Override
    public void capture(View[] decorViews, CaptureRequest arrayPoolAcquirer) {
        if (viewClass == null) {
            fallback.capture(decorViews, arrayPoolAcquirer);
            return;
        }

        // find the root view that contains the type
        View rootView = resolveRoot(decorViews);

        // The root is resolved before the readiness check, so an empty roots array fails even when
        // the capture is then skipped.
        if (!isReady()) {
            return;
        }

        List<View> gameViews = DisplayUtils.findViewsOfType(rootView, viewClass);
        if (gameViews.isEmpty()) {
            fallback.capture(decorViews, arrayPoolAcquirer);
        } else {
            // pick the first one.
            arrayPoolAcquirer.setMode(CaptureRequest.CaptureMode.LEGACY_UNITY);
            attachReader(gameViews.get(0), arrayPoolAcquirer, captureListener);
        }
    }

    @Override
    public void setExternalCapture(Consumer<Consumer<Rect[]>> traversals) {
        // nothing to do.
    }

    private static class PixelReadTask implements Runnable {
        private final IntBuffer buffer;
        private final int width;
        private final int height;
        private final int[] pixels;
        private final CaptureCallback listener;
        private final CaptureRequest sink;
        private volatile boolean pending = true;

        public PixelReadTask(int[] pixels, IntBuffer buffer, int width, int height, CaptureRequest sink, CaptureCallback listener) {
            this.buffer = buffer;
            this.pixels = pixels;
            this.listener = listener;
            this.width = width;
            this.height = height;
            this.sink = sink;
        }

        @Override
        public void run() {
            final long start = System.currentTimeMillis();
            // This must run on the thread that owns the view's GL context, since it reads from the
            // current context. The queue the task was added to is expected to run it there.
            EGL10 egl10 = (EGL10) EGLContext.getEGL();
            EGLContext context = egl10.eglGetCurrentContext();
            GL10 gl10 = (GL10) context.getGL();
            // Reads from the bottom-left origin into the wrapped int array as RGBA bytes. The rows
            // come back in GL order.
            gl10.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
            ScreenInfo sc = new ScreenInfo(pixels, width, height);
            long took = System.currentTimeMillis() - start;
            sink.markCaptured();
            listener.onScreenInfo(sc, took);
            // Cleared only after the callbacks return. If they throw, the task stays pending and
            // blocks later captures.
            pending = false;
        }

        public boolean isDone() {
            return !pending;
        }
    }
}
