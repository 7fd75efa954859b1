package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.SdkInfo;
import com.lanviza.agent.Agent;
import com.lanviza.config.SessionConfiguration;
import com.lanviza.events.CaptureRequest;
import com.lanviza.events.Event;
import com.lanviza.events.Event.Level;
import com.lanviza.events.TimedEvent;
import com.lanviza.features.privacy.SecureScreenDetector;
import com.lanviza.gestures.CaptureDispatcher;
import com.lanviza.lifecycle.Settings;
import com.lanviza.network.ApiClient;
import com.lanviza.network.NetworkState;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.Pausable;
import com.lanviza.util.lifecycle.Stoppable;
import com.lanviza.util.constants.LogMessages;
import com.lanviza.util.views.Screenshot;
import com.lanviza.util.views.ViewHierarchy;
import com.lanviza.util.views.ViewInfo;
import com.lanviza.utils.crypto.EventListener;

import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.function.Consumer;

/**
 * Periodic timer task that captures screens, uploads them on a dedicated handler thread and
 * throttles by backoff, stability and masking state.
 */
public class ScreenshotTask extends TimerTask implements Pausable, Stoppable, ScreenshotUploader.UploadCallback {

    public interface ControlCallback extends TimeoutListener {
        void onNetworkUnavailable();
        void onScreenshotSent(int size);
    }

    /**
     * Quiet time required after a hidden view change before a capture may run.
     */
    private static final int STABILIZE_MS = 2000;
    /**
     * Shared by all instances and static helpers so every capture and log line gets a unique
     * number.
     */
    private static SequenceCounter sequence = new SequenceCounter();
    private static Runnable readyCallback = null;
    /**
     * Single use jobs still waiting for a bitmap; fed by feedBitmap and submitBitmap.
     */
    private static final Set<ScreenshotController> activeJobs = new HashSet<>();

    private final ScreenshotController captureJob;
    private final ScreenshotUploader uploader;
    private final Agent agent;
    private final ControlCallback control;
    private final Handler handler;
    private final SessionConfiguration config;
    private final CaptureCallback captureListener;
    private final HandlerThread thread;
    private final EventQueue eventQueue;
    private Backoff backoff;
    private ApiClient restClient;
    private volatile boolean stopped = false;

    private boolean paused = false;
    private boolean uploading = false;
    private long stableAt = 0L;
    private boolean captureAllowed = true;
    private int lastVersion = 0;
    private long lastUploadTime = 0L;
    private Upload pendingUpload;
    private long lastCaptureTime;
    private Consumer<Consumer<Rect[]>> rectsSupplier = null;

    public ScreenshotTask(
            EventQueue eventQueue,
            SessionConfiguration config,
            Agent agent,
            Settings settings,
            ControlCallback control) {

        this.config = config;
        this.agent = agent;
        this.control = control;
        this.eventQueue = eventQueue;

        // Each new task restarts sequence numbering for its session.
        sequence.reset();

        backoff = new Backoff(config.getScreenshotInterval());

        setRestClient(agent.getSession().getRestClient());

        // Uploads are posted to [handler], which runs on [thread]
        this.uploader = new ScreenshotUploader(agent.getSession().getSessionId(), eventQueue, config, sequence, backoff);
        uploader.setAppComponents(agent.getAppComponents());
        uploader.setRestClient(agent.getSession().getRestClient());

        captureListener = new CaptureCallback() {

            private CaptureRequest request;

            @Override
            public CaptureRequest newCaptureRequest() {
                // Every capture gets a fresh request; the upload callbacks below reuse the latest
                // one.
                request = new CaptureRequest(sequence.next());
                return request;
            }

            @Override
            public void log(Level level, String message) {
                if (eventQueue != null) {
                    // Logging consumes a sequence number too, so request numbers are not
                    // contiguous.
                    eventQueue.enqueue(new Event(level, message + " seq: " + sequence.next()));
                }
            }

            @Override
            public void onCaptured(Bitmap bitmap, ViewHierarchy viewHierarchy, Set<String> textOnScreen, List<ViewInfo> viewInfos, long captureTime) {

                // Locks the uploader so setting upload data and posting it happen together and
                // cannot interleave with another capture.
                synchronized (uploader) {
                    uploader.setFrame(agent.getScreenOrientation(), bitmap, null, viewHierarchy, textOnScreen, viewInfos, captureTime, request);
                    ScreenshotTask.this.handler.post(uploader);
                }

            }

            @Override
            public synchronized void onScreenInfo(ScreenInfo screenInfo, long captureTime) {

                synchronized (uploader) {
                    lastCaptureTime = captureTime;
                    // Only screen info results feed the backoff; bitmap and full captures leave
                    // the delay as is.
                    backoff.adjust(lastCaptureTime);
                    uploader.setFrame(agent.getScreenOrientation(), null, screenInfo, null, null, null, captureTime, request);
                    ScreenshotTask.this.handler.post(uploader);
                }
            }

            @Override
            public synchronized void onBitmap(Bitmap bitmap, long captureTime) {
                synchronized (uploader) {
                    lastCaptureTime = captureTime;
                    uploader.setFrame(agent.getScreenOrientation(), bitmap, null, null, null, null, captureTime, request);
                    ScreenshotTask.this.handler.post(uploader);
                }
            }
        };

        uploader.setCallbacks(this, control);

        // The thread must be started before its looper is used by the handler below.
        thread = new HandlerThread("lanviza-screenshot-handler", 1);
        thread.start();

        captureJob = new ScreenshotController(
                ScreenshotController.CaptureMode.MULTIPLE_USE,
                config,
                settings,
                agent.getHiddenViewRegistry(),
                thread,
                captureListener);

        // Assigned last; any capture callback firing before this point would hit a null handler.
        handler  = new Handler(thread.getLooper());

    }

    /**
     * One shot capture for callers outside the periodic task; the result goes to the given
     * callback.
     */
    public static void captureWithCallback(final Agent agent, final Settings settings, ScreenshotResultCallback callback) {

        CaptureDispatcher dispatcher = new CaptureDispatcher(sequence, Event.SCREENSHOT, new ScreenshotResultCallback() {
            @Override
            public void onScreenshot(Screenshot captureResult) {
                callback.onScreenshot(captureResult);
            }
        });

        final ScreenshotController job = new ScreenshotController(
                ScreenshotController.CaptureMode.SINGLE_USE,
                agent.getConfiguration(),
                settings,
                agent.getHiddenViewRegistry(),
                null, dispatcher);

        // Only when a ready callback is set is the job registered so external bitmaps can reach
        // it; it removes itself when finished.
        if (readyCallback != null) {
            job.setCaptureAction(readyCallback);
            activeJobs.add(job);
            dispatcher.setPendingTask(new Runnable() {
                @Override
                public void run() {
                    activeJobs.remove(job);
                }
            });
        }

        dispatcher.scheduleTimeout(new TimeoutListener() {
            @Override
            public void onTimeout(long after) {
                Log.w(SdkInfo.sdkName, "It takes more than " + after + " milliseconds to capture a screenshot, ignoring");
            }
        });

        job.captureNow(true);
    }


    public static void captureAndUpload(final Agent agent, Settings settings) {

        // The sequence number is reserved before capture, so upload numbering follows request
        // order.
        final CaptureRequest request = new CaptureRequest(sequence.next());
        final long startedAt = System.currentTimeMillis();

        ScreenshotTask.captureWithCallback(agent, settings, new ScreenshotResultCallback() {
            @Override
            public void onScreenshot(Screenshot captureResult) {

                // Nothing is uploaded for a failed or empty capture.
                if (captureResult == null || captureResult.getBitmap() == null) {
                    return;
                }

                final ScreenshotUploader uploader = new ScreenshotUploader(
                        agent.getSession().getSessionId(),
                        agent.getEventQueue(),
                        agent.getConfiguration(), sequence,
                        new Backoff(agent.getConfiguration().getScreenshotInterval()));

                uploader.setRestClient(agent.getSession().getRestClient());
                uploader.setAppComponents(agent.getAppComponents());
                // Uses no-op callbacks so this one-off upload never changes any task's state.
                uploader.setCallbacks(new NoOpListener(), new NoOpCallback());

                uploader.setFrame(
                        agent.getScreenOrientation(),
                        captureResult.getBitmap(),
                        null, captureResult.getHierarchy(),
                        null, null,
                        System.currentTimeMillis() - startedAt, request);

                // Posted to a Handler for the calling thread's looper, which therefore must have
                // one.
                new Handler().post(uploader);

            }
        });

    }


    public static void feedBitmap(Bitmap bitmap) {
        // Iterates a copy because jobs remove themselves from the set when they finish.
        Set<ScreenshotController> copy = new HashSet<>(activeJobs);
        for (ScreenshotController controller : copy) {
            controller.feedBitmap(bitmap);
        }
    }


    public static void setReadyCallback(Runnable callback) {
        ScreenshotTask.readyCallback = callback;
    }

    /**
     * Errors are logged and treated as success so a failing upload is dropped instead of retried
     * forever.
     */
    private void performUpload(Upload upload) {
        try {
            upload.execute();
        } catch (Throwable error) {
            // don't try to re-upload
            if (error instanceof GeneralSecurityException) {
                Log.e(SdkInfo.sdkName, LogMessages.SECURITY_ERROR, error);
            } else {
                Log.e(SdkInfo.sdkName, LogMessages.GENERAL_ERROR, error);
            }
            onUploadSucceeded();
        }
    }

    @Override
    public void run() {

        // Order matters: cheap state checks come first and the Wi-Fi check reports the network
        // unavailable before other checks.
        if (stopped) {
            return;
        }

        if (restClient == null) {
            Log.d(SdkInfo.sdkName, "restClient is not set!");
            return;
        }

        if (paused) {
            return;
        }

        if (config.isWifiOnly() && !NetworkState.isWifiConnected()) {
            control.onNetworkUnavailable();
            return;
        }

        if (SecureScreenDetector.isSecureScreen()) {
            return;
        }

        if (!agent.hasActiveSession()) {
            return;
        }

        // upload already in progress
        if (uploading) {
            return;
        }

        if (shouldWait()) {
            return;
        }

        final long now = System.currentTimeMillis();

        // Example: with a 4000 ms delay and the last upload 1500 ms ago, this tick is skipped.
        if (now - lastUploadTime < backoff.getDelay()) {
            return;
        }

        // A previously failed upload is retried before any new capture is taken.
        if (pendingUpload != null) {
            uploading = true;
            performUpload(pendingUpload);
            return;
        }

        // Cleared by one of the upload callbacks below; if none fires, no further capture starts.
        uploading = true;
        captureJob.captureNow(true);

    }

    /**
     * Pushes the next allowed capture two seconds into the future from now.
     */
    public void postponeCapture() {
        stableAt = System.currentTimeMillis() + STABILIZE_MS;
    }

    @Override
    public boolean shouldWait() {
        final long now = System.currentTimeMillis();
        if (now < stableAt) {
            Log.d(SdkInfo.sdkName, "Waiting " + (stableAt - now) + " more ms until we can stably capture a screenshot");
            return true;
        }
        // Capture is blocked while captureAllowed is false, which pauseCapture sets.
        return !captureAllowed;
    }


    /**
     * Stop capturing screens.
     */
    @Override
    public void stop() {
        stopped = true;
        // Quitting the thread drops any posted uploads not yet run.
        thread.quit();
        try {
            cancel();
        } catch (Throwable e) {}
    }

    /**
     * Disables capture and records the hidden view registry version.
     */
    public void pauseCapture() {
        lastVersion = agent.getHiddenViewRegistry().getVersion();
        captureAllowed = false;
    }

    public void checkVersion() {
        if (lastVersion != agent.getHiddenViewRegistry().getVersion()) {
            postponeCapture();
        }
    }

    /**
     * Re-enables capture, delaying it if hidden views changed since the version was recorded.
     */
    public void resumeCapture() {
        captureAllowed = true;
        if (lastVersion != agent.getHiddenViewRegistry().getVersion()) {
            postponeCapture();
        }
        lastVersion = agent.getHiddenViewRegistry().getVersion();
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * Fed to pending single use jobs first, then to the periodic job; if that does not accept it,
     * the bitmap is uploaded as an external capture.
     */
    public void submitBitmap(Bitmap bitmap) {

        Set<ScreenshotController> copy = new HashSet<>(activeJobs);
        for (ScreenshotController controller : copy) {
            controller.feedBitmap(bitmap);
        }

        if (captureJob.feedBitmap(bitmap)) {
            return;
        }
        final CaptureRequest request = new CaptureRequest(sequence.next());
        request.setMode(CaptureRequest.CaptureMode.EXTERNAL);
        // Marked finished at once since the bitmap is already complete.
        request.finish();
        synchronized (uploader) {
            uploader.setFrame(agent.getScreenOrientation(), bitmap, null, null, null, null, 0, request);
            handler.post(uploader);
        }
    }

    public void setEncryption(EventListener encryption) {
        if (uploader != null) {
            uploader.setEncryption(encryption);
        }
    }

    public void setRestClient(ApiClient restClient) {
        this.restClient = restClient;
        if (uploader != null) {
            uploader.setRestClient(restClient);
        }
    }

    public void setOnReady(Runnable callback) {
        // Also sets the static callback, so later captureWithCallback jobs use it.
        ScreenshotTask.readyCallback = callback;
        this.captureJob.setCaptureAction(callback);
    }

    public void setRectsSupplier(Consumer<Consumer<Rect[]>> rectsSupplier) {
        this.rectsSupplier = rectsSupplier;
        this.captureJob.setExternalCapture(this.rectsSupplier);
    }

    // UploadCallback
    @Override
    public void onUploadPending(Upload upload) {
        // Keeps the failed upload so run retries it after the backoff delay.
        this.pendingUpload = upload;
        this.uploading = false;
        this.lastUploadTime = System.currentTimeMillis();
        if (captureListener != null) {
            captureListener.log(Level.I, "Screenshot upload failed.");
        }
        if (eventQueue != null) {
            eventQueue.enqueue(new TimedEvent(
                    "Screenshot upload",
                    upload.getDetail(),
                    System.currentTimeMillis(),
                    upload.getFailureCount(),
                    sequence));
        }
    }

    // UploadCallback
    @Override
    public void onUploadSucceeded() {
        // Clears the pending upload so the next tick captures a new screen.
        this.pendingUpload = null;
        this.uploading = false;
        this.lastUploadTime = System.currentTimeMillis();
        if (captureListener != null) {
            captureListener.log(Level.I, "Screenshot upload succeeded.");
        }
    }

    // UploadCallback
    @Override
    public void onPixelsEmpty() {
        // Empty results do not touch lastUploadTime, so the next tick may capture right away.
        this.uploading = false;
        if (captureListener != null) {
            captureListener.log(Level.I, "Screenshot pixel data is empty.");
        }
    }

    // UploadCallback
    @Override
    public void onBitmapEmpty() {
        this.uploading = false;
        if (captureListener != null) {
            captureListener.log(Level.I, "Screenshot bitmap is empty.");
        }
    }

    // UploadCallback
    @Override
    public void onSameScreenshot() {
        this.uploading = false;
        this.lastUploadTime = System.currentTimeMillis();
        if (captureListener != null) {
            captureListener.log(Level.I, "Screenshot is the same as the last one.");
        }
    }

    // UploadCallback
    @Override
    public void onBlackScreenshot() {
        this.uploading = false;
        this.lastUploadTime = System.currentTimeMillis();
        if (captureListener != null) {
            captureListener.log(Level.I, "Screenshot is black.");
        }
    }

    // UploadCallback
    @Override
    public void onSkippedForSafety() {
        this.uploading = false;
        this.lastUploadTime = System.currentTimeMillis();
        if (captureListener != null) {
            captureListener.log(Level.I, "Screenshot skipped by the provider for safety.");
        }
    }
}
