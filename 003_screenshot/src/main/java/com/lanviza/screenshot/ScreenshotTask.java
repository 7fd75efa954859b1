package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import com.lanviza.Constants;
import com.lanviza.config.Settings;
import com.lanviza.events.Event;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.modules.activity.ActivityTracker;
import com.lanviza.network.rest.Connectivity;
import com.lanviza.network.rest.RestClient;
import com.lanviza.queue.EventQueue;
import com.lanviza.session.Session;
import com.lanviza.session.SessionInfo;
import com.lanviza.utils.AdInfo;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.ChangeDetector;
import com.lanviza.utils.Encryptor;
import com.lanviza.utils.Pausable;
import com.lanviza.utils.ScreenshotResult;
import com.lanviza.utils.Stoppable;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A timer task that periodically captures screenshots and uploads them.</p>
 */
public class ScreenshotTask extends TimerTask implements Stoppable, Pausable {


    /**
     * Delay before retrying a capture after a duplicate frame is dropped, and before a flush
     * issued while requests are still pending.
     */
    private static final int RETRY_DELAY_MS = 2000;
    /**
     * Single-use managers that are still waiting for a bitmap. submitScreenshot hands every
     * externally supplied bitmap to each of them.
     */
    private static final Set<ScreenshotManager> singleUseRequests = new HashSet<>();
    private final Session session;
    private final EventQueue eventQueue;
    private final Settings settings;
    private final HandlerThread screenshotThread;
    private final Handler handler;
    private final ScreenshotCallbacks listener;
    private final ScreenshotManager requester;
    /**
     * Volatile because stop() may run on a different thread from the timer thread that reads this
     * flag.
     */
    private volatile boolean stopped = false;
    private boolean paused = false;
    private boolean capturing = false;
    /**
     * Number of upcoming frames to discard. Each callback that receives a non-null frame while
     * this is positive decrements it and schedules a retry.
     */
    private int pendingRequests = 0;
    private boolean enabled = true;
    private RestClient restClient;
    private Bitmap bitmap = null;
    private PixelSource pixelSource = null;
    private ViewNode viewNode = null;
    private Set<String> textOnScreen = null;
    private List<AdInfo> adsList = null;
    private ChangeDetector changeDetector = null;
    private long lastCaptureTime = 0;
    private FrequencyLimiter frequencyLimiter;
    private int sequence = 0;
    /**
     * Starts as SENT, so the first run() captures a new frame and does not try to resend.
     */
    private SendState sendState = SendState.SENT;
    private Upload pendingUpload;
    private Encryptor encryptor = null;
    private long lastScreenshotTime;

    /**
     * Takes one screenshot outside the periodic cycle. The fallback listener makes sure the
     * callback fires even when no frame arrives.
     */
    public static void captureOnce(Session session, SessionInfo provider, final CaptureCallback callback) {

        FallbackScreenshotListener fallback = new FallbackScreenshotListener(new CaptureCallback() {
            @Override
            public void onCaptured(ScreenshotResult result) {
                callback.onCaptured(result);
            }
        });
        final ScreenshotManager manager = new ScreenshotManager(ScreenshotManager.CaptureMode.SINGLE_USE, session.getSettings(), provider, session.getCaptureOptions(), fallback);

        // The manager is only registered for externally submitted bitmaps when a global screenshot
        // callback exists. The pending runnable removes it again so the set does not keep it
        // forever.
        if (onScreenshotListener != null) {
            manager.setPendingCallback(onScreenshotListener);
            singleUseRequests.add(manager);

            fallback.setPending(new Runnable() {
                @Override
                public void run() {
                    singleUseRequests.remove(manager);
                }
            });
        }

        // The fallback is armed before flushing, so a flush that delivers synchronously still
        // finds it in place.
        fallback.scheduleFallback();

        manager.flush(true);
    }

    /**
     * Static, so captureOnce can use the callback that was set most recently through any
     * instance's setScreenshotCallback.
     */
    private static Runnable onScreenshotListener;
    private ScreenshotListener screenshotListener;

    /**
     * Sets initial settings.
     */
    public ScreenshotTask(EventQueue queue, Settings settings, Session session, SessionInfo provider, ScreenshotCallbacks listener) {
        this.eventQueue = queue;
        this.settings = settings;
        this.session = session;
        this.listener = listener;
        this.frequencyLimiter = new FrequencyLimiter(settings.getScreenshotInterval());

        setRestClient(session.getEndpoint().getRestClient());
        // The listener callbacks are synchronized on the listener object. They store the captured
        // frame in task fields, which screenshotRunnable reads later on the handler thread.
        screenshotListener = new ScreenshotListener() {

            private void clearCapture() {
                bitmap = null;
                pixelSource = null;
                adsList = null;
                viewNode = null;
                textOnScreen = null;
            }

            @Override
            public synchronized void onScreenshot(Bitmap b, ViewNode viewNode, Set<String> textOnScreen, List<AdInfo> ads) {
                // A frame that arrives while requests are pending is treated as a duplicate. It is
                // dropped and the capture is retried after one second.
                if (b != null && pendingRequests > 0) {
                    // skip dupes
                    pendingRequests--;
                    clearCapture();
                    handler.postDelayed(screenshotRunnable, 1000);

                } else {
                    bitmap = b;
                    adsList = ads;
                    ScreenshotTask.this.viewNode = viewNode;

                    ScreenshotTask.this.textOnScreen = textOnScreen;

                    handler.post(screenshotRunnable);
                }
            }


            @Override
            public SurfaceHolder filterSurface(SurfaceHolder surfaceHolder) {
                return null;
            }

            @Override
            public synchronized void onEmpty(PixelSource pixels, long timestampMillis) {
                // The timestamp is recorded before the duplicate check, so even a dropped pixel
                // capture counts toward the frequency limiter.
                lastScreenshotTime = timestampMillis;
                frequencyLimiter.record(lastScreenshotTime);

                if (pixels != null && pendingRequests > 0) {
                    // skip dupes
                    pendingRequests--;
                    clearCapture();
                    handler.postDelayed(screenshotRunnable, RETRY_DELAY_MS);
                } else {

                    // Clears the bitmap so run() builds it from the pixel buffer and does not
                    // reuse an older bitmap.
                    bitmap = null;
                    pixelSource = pixels;
                    adsList = null;
                    viewNode = null;
                    textOnScreen = null;

                    handler.post(screenshotRunnable);
                }
            }

            @Override
            public synchronized void onFrame(Bitmap bmp, long timestamp) {
                // Unlike onEmpty, this path does not record to the frequency limiter.
                lastScreenshotTime = timestamp;
                if (bmp != null && pendingRequests > 0) {
                    // skip dupes
                    pendingRequests--;
                    clearCapture();
                    handler.postDelayed(screenshotRunnable, RETRY_DELAY_MS);
                } else {

                    bitmap = bmp;
                    adsList = null;
                    viewNode = null;
                    textOnScreen = null;

                    handler.post(screenshotRunnable);
                }
            }
        };

        this.requester = new ScreenshotManager(ScreenshotManager.CaptureMode.MULTIPLE_USE, settings, provider, session.getCaptureOptions(), screenshotListener);

        // The screenshot work runs on its own low-priority looper thread, so encoding and
        // uploading stay off the timer thread.
        this.screenshotThread = new HandlerThread("lanviza-screenshot-handler", Thread.MIN_PRIORITY);
        this.screenshotThread.start();
        this.handler = new Handler(this.screenshotThread.getLooper());
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * The screenshot process runnable.
     */
    private Runnable screenshotRunnable = new Runnable() {
        // One reused buffer. It is reset before each encode, so only one screenshot is built at a
        // time on the handler thread.
        private ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Weak keys let a WebView be collected after it leaves the screen, even though this cache
        // still maps it.
        private final WeakHashMap<WebView, String> webViewUrls = new WeakHashMap<WebView, String>(2);

        private void sendScreenshot(String orientation, Bitmap bitmap, ViewNode viewNode, Set<String> textOnScreen) {

            // skip black bitmaps
            if (BitmapUtils.isBlack(bitmap)) {
                Log.d(Constants.TAG, Strings.BLACK_SCREENSHOT);
                ScreenshotTask.this.bitmap = null;
                ScreenshotTask.this.viewNode = null;
                ScreenshotTask.this.textOnScreen = null;
                ScreenshotTask.this.capturing = false;
                ScreenshotTask.this.lastCaptureTime = System.currentTimeMillis();
                return;

            }
            try {

                long timestamp = System.currentTimeMillis();

                byteArrayOutputStream.reset();

                int quality = ScreenshotTask.this.settings.getScreenshotQuality();

                // Width and height are truncated after scaling. For example, 1080 x 1920 at scale
                // 0.5 gives 540 x 960.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ScreenshotTask.this.settings.getScreenshotScale()), (int) (bitmap.getHeight() * ScreenshotTask.this.settings.getScreenshotScale()), true);

                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
                // The sequence is incremented before the per-frame events are queued, so those
                // events and the upload headers carry the same seq.
                ScreenshotTask.this.sequence++;

                Event event;
                // The view tree and the text events are only queued when no encryptor is set.
                if (encryptor != null) {
                } else {
                    if (viewNode != null) {
                        Map<String, Object> extraView = new HashMap<String, Object>(2);
                        extraView.put("seq", sequence);
                        extraView.put("viewNode", viewNode);
                        event = new Event(23, extraView);
                        eventQueue.add(event);
                    }
                }
                if (encryptor != null) {
                } else {
                    if (textOnScreen != null && textOnScreen.size() > 0) {
                        Map<String, Object> extraText = new HashMap<String, Object>(2);
                        extraText.put("seq", sequence);
                        extraText.put("textOnScreen", new ArrayList<String>(textOnScreen));
                        event = new Event(28, extraText);
                        eventQueue.add(event);
                    }
                }

                Map<String, String> extra = new HashMap<String, String>(8);

                extra.put("sessionToken", ScreenshotTask.this.session.getEndpoint().getSessionToken());
                extra.put("seq", String.valueOf(ScreenshotTask.this.sequence));
                extra.put("timestamp", String.valueOf(timestamp));
                extra.put(Strings.ORIENTATION, orientation);
                extra.put("type", String.valueOf(0));
                extra.put("lastScreenshotTime", String.valueOf(lastScreenshotTime));
                extra.put("interval", String.valueOf(frequencyLimiter.getInterval()));
                if (adsList != null && adsList.size() > 0) {
                    addAdsExtra(adsList, extra);
                }

                // The size is taken before any encryption, so the success callback reports the
                // JPEG size in bytes.
                final UploadCallback uploadCallback = new UploadCallback(byteArrayOutputStream.size());


                final byte[] body = byteArrayOutputStream.toByteArray();
                // The upload is kept until it succeeds, so that a failure can resend it unchanged
                // on the next run.
                pendingUpload = new Upload(extra, body, uploadCallback);

                if (encryptor != null) {
                    Log.v(Constants.TAG, "Sending out encrypted screenshot of " + body.length + " bytes");
                    byte[] encrypted = encryptor.encrypt(body);
                    Log.v(Constants.TAG, "Encrypted array is " + encrypted.length + " bytes");

                    uploadCallback.setEncrypted(true);
                    pendingUpload.setEncryptedBody(encrypted);
                    restClient.uploadEncrypted(extra, encrypted, uploadCallback);
                } else {
                    uploadCallback.setEncrypted(false);
                    restClient.upload(extra, body, uploadCallback);
                }

            } catch (GeneralSecurityException e) {
                Log.e(Constants.TAG, Strings.ENCRYPTION_FAILED, e);
                // An encryption error is treated as a failure of the encrypted send, so the next
                // run retries this upload.
                markFailed(encryptor != null);
            } catch (Throwable t) {
                /**
                 * something bad happened
                 */
                Log.e(Constants.TAG, Strings.SCREENSHOT_FAILED, t);
                // Any other failure throws away the pending upload, and the next run captures a
                // new frame.
                resetState();
            }
        }

        // Only the first ad is reported. Its destination URL comes from the cache, keyed by the
        // first WebView found under the ad's view.
        private void addAdsExtra(List<AdInfo> ads, Map<String, String> extra) throws JSONException {
            String url = null;

            List<WebView> webViews = ViewUtils.findViewsOfType(ads.get(0).getView(), WebView.class);
            if (webViews != null && webViews.size() > 0) {
                WebView webView = webViews.get(0);
                if (webViewUrls.containsKey(webView)) {
                    url = webViewUrls.get(webView);
                }
            }

            JSONObject jExtra = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("network", ads.get(0).getNetwork());

            JSONArray rect = new JSONArray();
            rect.put(ads.get(0).getRect().left);
            rect.put(ads.get(0).getRect().top);
            rect.put(ads.get(0).getRect().right);
            rect.put(ads.get(0).getRect().bottom);
            item.put("rect", rect);

            if (url != null) {
                item.put("destinationUrl", url);
            }

            array.put(item);
            jExtra.put("ads", array);

            // The JSON is URI-encoded so it can travel as a single header value.
            extra.put("extra", Uri.encode(jExtra.toString()));
        }

        /**
         * Main task method.
         */
        public void run() {

            // Pixel buffers are converted to an ARGB bitmap here, on the handler thread, and not
            // in the capture callback.
            if (pixelSource != null) {
                final int[] pixels = BitmapUtils.toArgbPixels(pixelSource.getBuffer(), pixelSource.getWidth(), pixelSource.getHeight());
                if (pixels == null) {
                    capturing = false;
                    return;
                }

                pixelSource.pixels = pixels;

                bitmap = Bitmap.createBitmap(pixelSource.pixels, pixelSource.getWidth(), pixelSource.getHeight(), Bitmap.Config.ARGB_8888);
            }

            if (bitmap == null) {
                capturing = false;
                return;
            }

            /**
             * detect change
             */
            if (changeDetector != null && !changeDetector.hasChanged(bitmap)) {
                bitmap = null;
                viewNode = null;
                textOnScreen = null;
                capturing = false;
                lastCaptureTime = System.currentTimeMillis();
                return;
            }
            // The detector is rebuilt from every frame that was sent, so the comparison is always
            // against the last screenshot that went out.
            changeDetector = new ChangeDetector(bitmap);

            String orientation = "NONE";
            if (session.getOrientation() != null) {
                orientation = session.getOrientation();
            }

            sendScreenshot(orientation, bitmap, viewNode, textOnScreen);

        }
    };

    private void resendPrevious(Upload upload) {
        try {
            Log.d(Constants.TAG, "Resending previous screenshot");
            switch (sendState) {
                case FAILED_ENCRYPTED:
                    restClient.uploadEncrypted(upload.headers, upload.encryptedBody(), upload.callback);
                    break;

                // This case falls through into default, which only breaks, so the behaviour is
                // still a single upload.
                case FAILED_UNENCRYPTED:
                    restClient.upload(upload.headers, upload.body, upload.callback);

                default:
                    // should not happen

                    break;
            }
        } catch (Throwable t) {
            Log.e(Constants.TAG, Strings.SCREENSHOT_FAILED, t);
            resetState();
        }
    }

    /**
     * Sets capture state as failed so the next run() call resends the previous screenshot.
     */
    private void markFailed(boolean encrypted) {
        // Records which form of the upload to resend, so resendPrevious uses the matching
        // RestClient call.
        sendState = encrypted ? SendState.FAILED_ENCRYPTED : SendState.FAILED_UNENCRYPTED;
        capturing = false;
        lastCaptureTime = System.currentTimeMillis();
    }

    /**
     * Resets screenshotting state.
     */
    private void resetState() {
        sendState = SendState.SENT;
        pendingUpload = null;
        bitmap = null;
        capturing = false;
        lastCaptureTime = System.currentTimeMillis();
    }

    /**
     * The guards run from cheapest to costliest. The offline check reports an upload failure
     * before any capture is attempted.
     */
    public void run() {

        if (stopped) {
            return;
        }

        if (restClient == null) {
            Log.d(Constants.TAG, "restClient is not set!!");
            return; // we're not ready just yet
        }
        if (paused) {
            return;
        }

        if (!enabled) {
            return;
        }
        if (settings.isConnectionCheckEnabled()) {
            if (!Connectivity.isConnected()) {
                listener.onUploadFailed();
                return;
            }
        }

        if (ActivityTracker.isInBackground()) {
            return;         // we're hidden in background

        }
        if (!session.isRecording()) {
            return;
        }
        // Blocks overlapping captures. Every capture path has to reset this flag, or screenshots
        // stop for good.
        if (capturing) {
            return;            // we're still capturing this one
        }

        // For example, with an interval of 1000 ms and the last capture at t=5000, the next
        // capture can start at t=6000 at the earliest.
        if (System.currentTimeMillis() - lastCaptureTime < frequencyLimiter.getInterval()) {
            return;
        }

        // A failed upload is always resent before a new frame is captured.
        if (sendState != SendState.SENT && pendingUpload != null) {
            capturing = true;
            resendPrevious(pendingUpload);
            return;
        }

        capturing = true;
        // When requests are pending, the flush is delayed, so the duplicate frames they expect
        // have time to arrive and be dropped.
        if (pendingRequests == 0) {
            requester.flush(true);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requester.flush(true);
                }
            }, RETRY_DELAY_MS);
        }
    }

    public void addPendingRequest() {
        // Keeps the counter from starting below zero before it is incremented.
        if (pendingRequests < 0) {
            pendingRequests = 0;
        }
        pendingRequests++;
    }

    /**
     * @see Stoppable#stop()
     */
    @Override
    public void stop() {
        stopped = true;
        // Quits the looper first, so runnables already posted are dropped. Cancelling this timer
        // task can throw, and that is ignored.
        screenshotThread.quit();
        try {
            this.cancel();
        } catch (Throwable t) {
            // ignore
        }
    }

    public void disable() {
        this.enabled = false;
    }

    public void enable() {
        this.enabled = true;
    }

    @Override
    public void pause() {
        this.setPaused(true);
    }

    @Override
    public void resume() {
        this.setPaused(false);
    }

    /**
     * @return true if paused
     */
    @Override
    public boolean isPaused() {
        return paused;
    }

    public void submitScreenshot(Bitmap bitmap) {
        // Iterates over a copy, because delivering a bitmap may remove a manager from the set
        // through its pending runnable.
        for (Iterator<ScreenshotManager> i = new HashSet<>(singleUseRequests).iterator(); i.hasNext(); ) {
            final ScreenshotManager item = i.next();
            item.deliverBitmap(bitmap);
        }

        // When the periodic manager takes the bitmap, the task does not process it a second time.
        if (this.requester.deliverBitmap(bitmap)) {
            return;
        }

        this.bitmap = bitmap;

        this.handler.post(screenshotRunnable);
    }

    public void setEncryptor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    public void setRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    public void setScreenshotCallback(Runnable screenshotCallback) {
        onScreenshotListener = screenshotCallback;
        this.requester.setPendingCallback(screenshotCallback);
    }

    enum SendState {
        SENT,
        FAILED_ENCRYPTED,
        FAILED_UNENCRYPTED;

        /**
         * Throws IllegalArgumentException for a name that is not one of the constants, and
         * NullPointerException for null.
         */
        public static SendState fromString(String str) {
            return Enum.valueOf(SendState.class, str);
        }
    }


    public interface ScreenshotCallbacks {
        void onUploadSucceeded(int bytes);

        void onTimestamp(long timestamp);

        void onUploadFailed();
    }

    private class UploadCallback extends ResponseHandler {
        final ScreenshotTask owner;
        private int size;
        private boolean encrypted = false;

        private UploadCallback(int size) {
            // Keeps an explicit reference to the enclosing task, whose state the upload result
            // changes.
            this.owner = ScreenshotTask.this;
            this.size = size;
        }

        @Override
        public void onFailure(Throwable t, String strResponse) {
            super.onFailure(t, strResponse);
            Log.d(Constants.TAG, "Failed to send screenshot # " + owner.sequence + ", Message: " + t.getMessage());
            owner.listener.onUploadFailed();
            // The send is marked failed with the same encryption flag the upload used, so the
            // resend goes through the matching path.
            owner.markFailed(encrypted);
        }

        @Override
        public void onSuccess(String strResponse) {
            super.onSuccess(strResponse);
            owner.listener.onUploadSucceeded(size);
            // Success clears the pending upload and the send state, so the next run captures a new
            // frame.
            owner.resetState();
        }

        void setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
        }
    }

}
