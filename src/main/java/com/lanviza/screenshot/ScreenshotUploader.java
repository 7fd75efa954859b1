package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.lanviza.SdkInfo;
import com.lanviza.config.SessionConfiguration;
import com.lanviza.core.AppComponents;
import com.lanviza.events.CaptureRequest;
import com.lanviza.events.GenericEvent;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.network.ApiClient;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.constants.LogMessages;
import com.lanviza.util.views.DisplayUtils;
import com.lanviza.util.views.ViewHierarchy;
import com.lanviza.util.views.ViewInfo;
import com.lanviza.utils.crypto.EventListener;
import com.lanviza.utils.images.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the latest captured frame into a JPEG upload. Runs on the screenshot handler thread;
 * empty, unchanged and black frames are not sent.
 */
public class ScreenshotUploader implements Runnable {

    /**
     * Told how each frame ends; exactly one method is called per run, or per upload result.
     */
    public interface UploadCallback {
        boolean shouldWait();

        void onUploadPending(Upload upload);

        void onUploadSucceeded();

        void onPixelsEmpty();

        void onBitmapEmpty();

        void onSameScreenshot();

        void onBlackScreenshot();

        void onSkippedForSafety();
    }

    private final String sessionToken;
    private final EventQueue eventQueue;
    private final SessionConfiguration config;
    private final SequenceCounter sequence;
    private final Backoff backoff;
    private AppComponents appComponents;
    private ApiClient restClient;
    private EventListener encryption = null;
    private UploadCallback callback;
    private ScreenshotTask.ControlCallback control;

    // One reused buffer. It is reset before each encode, so only one screenshot is built at a
    // time on the handler thread.
    private final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    // Weak keys let a WebView be collected after it leaves the screen, even though this cache
    // still maps it.
    private final WeakHashMap<WebView, String> webViewUrls = new WeakHashMap<WebView, String>(2);
    // Rebuilt from every frame that passes, so a frame is compared with the last one sent.
    private ChangeDetector changeDetector = null;

    // The slot: the frame set by the last setFrame call, taken by run.
    private String orientation;
    private Bitmap bitmap;
    private ScreenInfo screenInfo;
    private ViewHierarchy viewHierarchy;
    private Set<String> textOnScreen;
    private List<ViewInfo> viewInfos;
    private long captureTime;
    private CaptureRequest request;

    public ScreenshotUploader(String sessionToken, EventQueue eventQueue, SessionConfiguration config, SequenceCounter sequence, Backoff backoff) {
        this.sessionToken = sessionToken;
        this.eventQueue = eventQueue;
        this.config = config;
        this.sequence = sequence;
        this.backoff = backoff;
    }

    public void setAppComponents(AppComponents appComponents) {
        this.appComponents = appComponents;
    }

    public void setRestClient(ApiClient restClient) {
        this.restClient = restClient;
    }

    public void setCallbacks(UploadCallback callback, ScreenshotTask.ControlCallback control) {
        this.callback = callback;
        this.control = control;
    }

    public void setEncryption(EventListener encryption) {
        this.encryption = encryption;
    }

    /**
     * Fills the slot with a new frame, dropping any frame not yet taken; either a bitmap or a GL
     * frame is given.
     */
    public synchronized void setFrame(String orientation, Bitmap bitmap, ScreenInfo screenInfo, ViewHierarchy viewHierarchy, Set<String> textOnScreen, List<ViewInfo> viewInfos, long captureTime, CaptureRequest request) {
        this.orientation = orientation;
        this.bitmap = bitmap;
        this.screenInfo = screenInfo;
        this.viewHierarchy = viewHierarchy;
        this.textOnScreen = textOnScreen;
        this.viewInfos = viewInfos;
        this.captureTime = captureTime;
        this.request = request;
    }

    @Override
    public void run() {
        final String orientation;
        Bitmap bitmap;
        final ScreenInfo screenInfo;
        final ViewHierarchy viewHierarchy;
        final Set<String> textOnScreen;
        final List<ViewInfo> viewInfos;
        final long captureTime;
        final CaptureRequest request;

        synchronized (this) {
            orientation = this.orientation != null ? this.orientation : "NONE";
            bitmap = this.bitmap;
            screenInfo = this.screenInfo;
            viewHierarchy = this.viewHierarchy;
            textOnScreen = this.textOnScreen;
            viewInfos = this.viewInfos;
            captureTime = this.captureTime;
            request = this.request;
            // Taken out of the slot, so a second post of this runnable finds no frame.
            setFrame(null, null, null, null, null, null, 0, null);
        }

        if (captureTime > Backoff.MAX_DELAY_MS) {
            control.onTimeout(captureTime);
        }

        // GL frames are converted to an ARGB bitmap here, on the handler thread, and not in the
        // capture callback.
        if (screenInfo != null) {
            final int[] pixels = BitmapUtils.toArgbPixels(screenInfo.getPixels(), screenInfo.getWidth(), screenInfo.getHeight());
            if (pixels == null) {
                callback.onPixelsEmpty();
                return;
            }
            bitmap = Bitmap.createBitmap(pixels, screenInfo.getWidth(), screenInfo.getHeight(), Bitmap.Config.ARGB_8888);
        }

        if (bitmap == null) {
            callback.onBitmapEmpty();
            return;
        }

        if (callback.shouldWait()) {
            callback.onSkippedForSafety();
            return;
        }

        if (changeDetector != null && !changeDetector.hasChanged(bitmap)) {
            callback.onSameScreenshot();
            return;
        }
        changeDetector = new ChangeDetector(bitmap);

        sendScreenshot(orientation, bitmap, viewHierarchy, textOnScreen, viewInfos, captureTime, request);
    }

    private void sendScreenshot(String orientation, Bitmap bitmap, ViewHierarchy viewHierarchy, Set<String> textOnScreen, List<ViewInfo> viewInfos, long captureTime, CaptureRequest request) {

        // skip black bitmaps
        if (BitmapUtils.isBlack(bitmap)) {
            Log.d(SdkInfo.sdkName, LogMessages.BLACK_SCREENSHOT);
            callback.onBlackScreenshot();
            return;
        }
        try {

            long timestamp = System.currentTimeMillis();

            byteArrayOutputStream.reset();

            int quality = config.getScreenshotQuality();

            // Width and height are truncated after scaling. For example, 1080 x 1920 at scale
            // 0.5 gives 540 x 960.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * config.getScreenshotScale()), (int) (bitmap.getHeight() * config.getScreenshotScale()), true);

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);

            // The per-frame events and the upload params carry the same seq.
            final int seq = request != null ? request.getSeq() : sequence.next();

            // The view tree and the text events are only queued when media is not encrypted.
            final boolean encrypting = encryption != null && encryption.getPolicy().isEnabled();
            if (!encrypting) {
                if (viewHierarchy != null) {
                    Map<String, Object> extraView = new HashMap<String, Object>(2);
                    extraView.put("seq", seq);
                    extraView.put("viewNode", viewHierarchy.toJson());
                    eventQueue.enqueue(new GenericEvent(23, extraView));
                }
                if (textOnScreen != null && textOnScreen.size() > 0) {
                    Map<String, Object> extraText = new HashMap<String, Object>(2);
                    extraText.put("seq", seq);
                    extraText.put("textOnScreen", new JSONArray(textOnScreen));
                    eventQueue.enqueue(new GenericEvent(28, extraText));
                }
            }

            Map<String, String> extra = new HashMap<String, String>(8);

            extra.put("sessionToken", sessionToken);
            extra.put("seq", String.valueOf(seq));
            extra.put("timestamp", String.valueOf(timestamp));
            extra.put("orientation", orientation);
            extra.put("type", String.valueOf(0));
            extra.put("lastScreenshotTime", String.valueOf(captureTime));
            extra.put("interval", String.valueOf(backoff.getDelay()));
            if (viewInfos != null && viewInfos.size() > 0) {
                addAdsExtra(viewInfos, extra);
            }

            final byte[] body = byteArrayOutputStream.toByteArray();
            // The size is taken before any encryption, so the success callback reports the JPEG
            // size in bytes.
            final UploadHandler handler = new UploadHandler(seq, body.length);
            // The upload is kept until it succeeds, so that a failure can resend it unchanged.
            final Upload upload = new Upload(restClient, extra, body, handler);
            handler.upload = upload;

            if (encrypting) {
                Log.v(SdkInfo.sdkName, "Sending out encrypted screenshot of " + body.length + " bytes");
                byte[] encrypted = encryption.encrypt(body);
                Log.v(SdkInfo.sdkName, "Encrypted array is " + encrypted.length + " bytes");
                upload.setEncryptedBody(encrypted);
            }
            Log.v(SdkInfo.sdkName, "Sending screenshot # " + seq + (request != null ? ", " + request : ""));
            upload.execute();

        } catch (GeneralSecurityException e) {
            Log.e(SdkInfo.sdkName, LogMessages.ENCRYPTION_FAILED, e);
            // Not retried: the frame is dropped so no unencrypted copy is ever sent.
            callback.onUploadSucceeded();
        } catch (Throwable t) {
            Log.e(SdkInfo.sdkName, LogMessages.SCREENSHOT_FAILED, t);
            // Any other failure throws the frame away, and the next run captures a new one.
            callback.onUploadSucceeded();
        }
    }

    // Only the first ad is reported. Its destination URL comes from the cache, keyed by the
    // first WebView found under the ad's view.
    private void addAdsExtra(List<ViewInfo> ads, Map<String, String> extra) throws JSONException {
        String url = null;

        List<WebView> webViews = DisplayUtils.findViewsOfType(ads.get(0).getView(), WebView.class);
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

        // The JSON is URI-encoded so it can travel as a single query value.
        extra.put("extra", Uri.encode(jExtra.toString()));
    }

    private class UploadHandler extends ResponseHandler {
        private final int seq;
        private final int size;
        private Upload upload;

        private UploadHandler(int seq, int size) {
            this.seq = seq;
            this.size = size;
        }

        @Override
        public void onFailure(Throwable t, String response) {
            super.onFailure(t, response);
            final String message = t != null ? t.getMessage() : response;
            Log.d(SdkInfo.sdkName, "Failed to send screenshot # " + seq + ", Message: " + message);
            upload.onFailed(message);
            control.onNetworkUnavailable();
            // Kept as pending, so the task resends it after the backoff delay.
            callback.onUploadPending(upload);
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            callback.onUploadSucceeded();
            control.onScreenshotSent(size);
        }
    }

}
