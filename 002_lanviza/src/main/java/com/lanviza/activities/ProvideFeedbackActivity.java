package com.lanviza.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.LogConfig;
import com.lanviza.feedback.shake.DefaultFeedbackVerifier;
import com.lanviza.feedback.shake.ui.DarkLayoutFactory;
import com.lanviza.feedback.shake.ui.FeedbackView;
import com.lanviza.feedback.shake.ui.FeedbackViewListener;
import com.lanviza.feedback.shake.ui.LayoutFactory;
import com.lanviza.feedback.shake.ui.LightLayoutFactory;
import com.lanviza.library.http.c;
import com.lanviza.library.http.i;
import com.lanviza.network.request.ApiClient;
import com.lanviza.storage.feedback.FeedbackCache;
import com.lanviza.styling.factory.StyleProviderFactory;
import com.lanviza.styling.provider.StyleProvider;
import com.lanviza.util.app.BundleStore;
import com.lanviza.util.app.DialogHelper;
import com.lanviza.util.app.Preferences;
import com.lanviza.util.app.WindowHelper;
import com.lanviza.util.constants.BundleKeys;
import com.lanviza.util.constants.LogMessages;
import com.lanviza.util.constants.PreferenceKeys;
import com.lanviza.util.constants.RequestKeys;
import com.lanviza.util.image.ImageCompressor;
import com.lanviza.util.text.TextSanitizer;
import com.lanviza.util.timer.SafeTimerTask;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Full-screen feedback form. Its context comes from BundleStore under an integer id passed in the
 * intent, and the outcome goes back through the shared StateHolder and the options callback.
 */
public class ProvideFeedbackActivity extends Activity implements FeedbackViewListener {
    /**
     * True only between onResume and onPause, so it is true only while this form is in the
     * foreground.
     */
    public static boolean active = false;
    private static final String THANK_YOU_MESSAGE = "Thank you for your feedback";
    private static final String SESSION_RECORDING_TITLE = "Session recording";
    private static final String SESSION_RECORDING_MESSAGE = "By clicking \"start now\" you will start the recording of your usage for quality assurance purposes. If you do not wish to record, please click cancel.";
    private static final String START_NOW_LABEL = "Start Now";
    private static final String CANCEL_LABEL = "Cancel";
    private FeedbackOptions.Callback callback;
    private ProgressDialog progressDialog;
    private FeedbackContent feedbackContent;
    private int screenshotQuality = 80;
    private float screenshotScale = 1.0f;
    private FeedbackView feedbackView;
    private Bitmap screenshot;
    private boolean portrait = true;
    private ApiClient apiClient;
    private StyleProvider styleProvider;
    private String screenName = "";
    private FeedbackVerifier customVerifier;
    private Map<String, Object> bundleInfo;
    private Boolean flagEnabled = Boolean.valueOf(false);
    private StateHolder state;
    private LayoutFactory layoutFactory;
    private FeedbackOptions feedbackOptions;
    private float timeOffset;
    private long utcTimestamp;
    private String userId;
    private Map<String, String> sessionAttributes;
    private String sessionToken;
    private boolean useSessionToken = false;
    private String token;
    private String sessionIdentifier;
    /**
     * Cancelling the progress dialog abandons the wait: it marks the state CANCELED and closes the
     * form, while any upload that was started keeps running.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            ProvideFeedbackActivity.this.state.setState(FeedbackState.CANCELED);
            ProvideFeedbackActivity.this.cancelAndFinish();
        }
    };

    /**
     * Mutable holder shared with the code that launched this activity. It carries the outcome and
     * any form attributes across the finish and relaunch used for screenshot or video requests.
     */
    public static class StateHolder {
        private FeedbackState state;
        private Map<String, String> attributes;

        public StateHolder(FeedbackState initialState) {
            this.state = initialState;
        }

        public void setState(FeedbackState newState) {
            this.state = newState;
        }

        public FeedbackState getState() {
            return this.state;
        }

        public Map<String, String> getAttributes() {
            return this.attributes;
        }

        public void setAttributes(Map<String, String> newAttributes) {
            this.attributes = newAttributes;
        }
    }

    public enum FeedbackState {
        DONT_CARE,
        CANCELED,
        SENT,
        REQUESTING_SCREENSHOT,
        REQUESTING_VIDEO;

        /**
         * Throws IllegalArgumentException for an unknown name and NullPointerException for null.
         */
        public static FeedbackState fromName(String name) {
            return valueOf(FeedbackState.class, name);
        }
    }

    /**
     * Upload callback that keeps the form data and screenshot bytes, so a failed send can be
     * cached and replayed through resend().
     */
    abstract class UploadCallback extends c {
        private final HashMap<String, String> params;
        private final byte[] screenshotBytes;
        final ProvideFeedbackActivity activity;
        private FeedbackCache.Entry sessionHandle;
        private boolean sending = false;

        UploadCallback(HashMap<String, String> params, byte[] screenshotBytes) {
            this.activity = ProvideFeedbackActivity.this;
            this.params = params;
            this.screenshotBytes = screenshotBytes;
        }

        private void finishUpload(boolean success) {
            ((Activity) this.activity).getWindow().setFeatureInt(5, -2);
            // The entry is cached only once, on the first failure. Later failures reuse the same
            // handle, so the cache holds no duplicates.
            if (!success && this.sessionHandle == null) {
                // Keep the failed feedback so it can be sent again later
                this.sessionHandle = FeedbackCache.store(this.params, this.screenshotBytes, this.activity.sessionIdentifier);
            }
            // Only the first completion finds a non-null progress dialog. Retries that finish
            // after it was cleared skip the thank-you dialog and the timed finish.
            if (this.activity.progressDialog != null) {
                DialogHelper.dismissDialog(this.activity.progressDialog);
                this.activity.progressDialog = null;
                AlertDialog.Builder successDialogBuilder = DialogHelper.newAlertBuilder(this.activity);
                successDialogBuilder.setMessage(Preferences.getString(this.activity, PreferenceKeys.FEEDBACK_SENT_MESSAGE, this.activity.styleProvider.resolve("Thank you for your feedback")));
                final AlertDialog successDialog = successDialogBuilder.create();
                if (!((Activity) this.activity).isFinishing()) {
                    successDialog.show();
                }
                Log.d(LogConfig.TAG, LogMessages.FEEDBACK_SENT);
                // Leaves the thank-you message visible for 2.5 seconds, then clears state and
                // closes the form unless the activity is already finishing.
                new Timer().schedule(new SafeTimerTask() {
                    @Override
                    public void doRun() {
                        UploadCallback.this.activity.clearAttributes();
                        if (!((Activity) UploadCallback.this.activity).isFinishing()) {
                            DialogHelper.dismiss((DialogInterface) successDialog);
                            UploadCallback.this.activity.state.setState(FeedbackState.SENT);
                            UploadCallback.this.activity.feedbackView.setScreenshot((Bitmap) null);
                            UploadCallback.this.activity.screenshot = null;
                            ((Activity) UploadCallback.this.activity).finish();
                        }
                    }
                }, 2500);
            }
            // Must be reset before resend(), because RetryTask only fires the retry when no send
            // is in progress.
            this.sending = false;
            if (!success) {
                Log.d(LogConfig.TAG, "Retrying sending feedback");
                // A failure always schedules another attempt, so retries continue until a send
                // succeeds.
                resend();
            } else if (this.sessionHandle != null) {
                this.sessionHandle.delete();
                this.sessionHandle = null;
            }
        }

        public abstract void resend();

        public boolean isSending() {
            return this.sending;
        }

        /**
         * True when no failed copy is cached. RetryTask then drops the retry, because nothing is
         * left pending.
         */
        public boolean isSessionTokenMissing() {
            return this.sessionHandle == null;
        }

        @Override
        public void b() {
            super.b();
            ((Activity) this.activity).getWindow().setFeatureInt(5, -1);
            // Marks an upload in flight, so RetryTask postpones the next attempt.
            this.sending = true;
        }

        @Override
        public void b(String content) {
            super.b(content);
            finishUpload(true);
            this.activity.callback.onFeedbackSent(this.activity.feedbackContent);
        }

        @Override
        public void b(Throwable error, String content) {
            super.b(error, content);
            finishUpload(false);
            this.activity.callback.onFeedbackFailed(1, this.activity.feedbackContent);
        }
    }

    interface sessionTime {
        void retry(UploadCallback uploadCallback);
    }

    /**
     * Back first collapses an expanded screenshot and unlocks the orientation. Only when nothing
     * is expanded does it discard the draft and cancel.
     */
    public void onBackPressed() {
        if (this.feedbackView.isScreenshotExpanded()) {
            this.feedbackView.collapseScreenshot();
            setRequestedOrientation(-1);
            return;
        }
        clearText();
        clearSessionToken();
        clearAttributes();
        this.state.setState(FeedbackState.CANCELED);
        cancelAndFinish();
    }

    @Override
    public void onCancelClicked(View v) {
        clearText();
        clearSessionToken();
        clearAttributes();
        this.state.setState(FeedbackState.CANCELED);
        cancelAndFinish();
    }

    @Override
    public void onScreenshotRequested() {
        this.state.setState(FeedbackState.REQUESTING_SCREENSHOT);
        persistInputs();
        // The session token goes into preferences only when it is in use, so the relaunched form
        // can restore it through loadSessionToken.
        if (this.useSessionToken) {
            saveSessionToken(this.sessionToken);
        }
        cancelAndFinish();
    }

    @Override
    public void onVideoRequested() {
        final Activity parent = this;
        final Runnable onStart = new Runnable() {
            public void run() {
                ProvideFeedbackActivity.this.state.setState(FeedbackState.REQUESTING_VIDEO);
                ProvideFeedbackActivity.this.persistInputs();
                ProvideFeedbackActivity.this.cancelAndFinish();
            }
        };
        // Video capture starts only after the user confirms the recording dialog. Choosing Cancel
        // leaves the form open.
        showSessionRecordingDialog(parent, onStart);
    }

    @Override
    public void onSendClicked(View v) {
        submitFeedback();
    }

    @Override
    @SuppressLint({"SourceLockedOrientationActivity"})
    public void onScreenshotClicked(View v) {
        if (this.screenshot != null) {
            this.feedbackView.expandScreenshot();
            // Locks the orientation to match the screenshot's shape while it is shown expanded.
            // onBackPressed releases the lock with -1.
            if (this.portrait && this.screenshot != null) {
                setRequestedOrientation(7);
            } else if (this.screenshot != null) {
                setRequestedOrientation(6);
            }
            hideKeyboard();
            scheduleRefresh();
        }
    }

    @Override
    public void onScreenshotRemoved() {
        this.screenshot = null;
        this.feedbackView.setScreenshot((Bitmap) null);
        scheduleRefresh();
    }

    @Override
    public void onScreenshotClosed() {
        this.feedbackView.collapseScreenshot();
        scheduleRefresh();
    }

    @Override
    public void onToggleClicked() {
        this.feedbackView.toggle();
        scheduleRefresh();
    }

    private void cancelAndFinish() {
        Log.d(LogConfig.TAG, LogMessages.FEEDBACK_CANCELLED);
        this.callback.onFeedbackCancelled();
        this.feedbackView.setScreenshot((Bitmap) null);
        this.screenshot = null;
        finish();
    }

    /**
     * Posted to the view so the relayout runs after the current layout change has been applied.
     */
    private void scheduleRefresh() {
        ((LinearLayout) this.feedbackView).post(new Runnable() {
            public void run() {
                ProvideFeedbackActivity.this.feedbackView.refreshLayout();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.feedbackView != null) {
            this.feedbackView.setListener(this);
        }
        active = true;
        hideKeyboard();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.feedbackView != null) {
            this.feedbackView.setListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    /**
     * The night-mode bits of uiMode select the theme. Any value other than "night yes" gets the
     * light layout.
     */
    private LayoutFactory createLayoutFactory() {
        if ((getResources().getConfiguration().uiMode & 48) != 32) {
            return new LightLayoutFactory();
        }
        return new DarkLayoutFactory();
    }

    /**
     * Returns -1 when there is no intent, no extras or no id. The BundleStore lookup with -1 then
     * finds nothing and the form closes.
     */
    private int readBundleId(Intent launchingIntent) {
        if (launchingIntent == null) {
            Log.d(LogConfig.TAG, "PFA no intent");
            return -1;
        }
        Bundle extras = launchingIntent.getExtras();
        if (extras == null) {
            Log.d(LogConfig.TAG, "PFA no extras");
            return -1;
        }
        return extras.getInt(BundleKeys.BUNDLE_ID, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        WindowHelper.configure(this, false);
        this.styleProvider = StyleProviderFactory.create(this);
        this.progressDialog = null;
        int bundleId = readBundleId(getIntent());
        Map<String, Object> contextBundle = BundleStore.getInstance().get(Integer.valueOf(bundleId));
        // The bundle is removed right after it is read, so each launch id is used once. A
        // recreated activity finds nothing and finishes.
        BundleStore.getInstance().remove(Integer.valueOf(bundleId));
        Log.d(LogConfig.TAG, "PFA bundleId = " + bundleId);
        if (contextBundle == null) {
            Log.d(LogConfig.TAG, "PFA bundle is empty");
            finish();
            return;
        }
        // Bundle keys read with a plain cast assume the launcher always supplies them. If
        // TIMESTAMP or UTC_TIMESTAMP is absent, unboxing throws NullPointerException.
        this.bundleInfo = new HashMap<>(contextBundle);
        FeedbackOptions options = (FeedbackOptions) contextBundle.get(BundleKeys.FEEDBACK_OPTIONS);
        this.feedbackOptions = options;
        if (options == null) {
            this.feedbackOptions = new FeedbackOptions.Builder().build();
        }
        this.flagEnabled = (Boolean) contextBundle.get(BundleKeys.FLAG_ENABLED);
        this.callback = this.feedbackOptions.getCallback();
        this.customVerifier = contextBundle.containsKey(BundleKeys.FEEDBACK_VERIFIER) ? (FeedbackVerifier) contextBundle.get(BundleKeys.FEEDBACK_VERIFIER) : null;
        this.state = (StateHolder) contextBundle.get(BundleKeys.STATE_HOLDER);
        this.screenName = (String) contextBundle.get(BundleKeys.SCREEN_NAME);
        this.screenshot = (Bitmap) contextBundle.get(BundleKeys.SCREENSHOT);
        this.apiClient = (ApiClient) contextBundle.get(BundleKeys.API_CLIENT);
        this.timeOffset = (Float) contextBundle.get(BundleKeys.TIMESTAMP);
        this.utcTimestamp = (Long) contextBundle.get(BundleKeys.UTC_TIMESTAMP);
        this.userId = (String) contextBundle.get(BundleKeys.USER_ID);
        this.screenshotQuality = contextBundle.containsKey(BundleKeys.SCREENSHOT_QUALITY) ? ((Integer) contextBundle.get(BundleKeys.SCREENSHOT_QUALITY)).intValue() : this.screenshotQuality;
        this.screenshotScale = contextBundle.containsKey(BundleKeys.SCREENSHOT_SCALE) ? ((Float) contextBundle.get(BundleKeys.SCREENSHOT_SCALE)).floatValue() : this.screenshotScale;
        this.layoutFactory = contextBundle.containsKey(BundleKeys.LAYOUT_FACTORY) ? (LayoutFactory) contextBundle.get(BundleKeys.LAYOUT_FACTORY) : createLayoutFactory();
        if (contextBundle.containsKey(BundleKeys.SESSION_ATTRIBUTES)) {
            this.sessionAttributes = (Map) contextBundle.get(BundleKeys.SESSION_ATTRIBUTES);
        }
        if (contextBundle.containsKey(BundleKeys.SESSION_TOKEN)) {
            this.sessionToken = (String) contextBundle.get(BundleKeys.SESSION_TOKEN);
        }
        boolean hasPersistentToken = false;
        // With no token in the bundle, the stored token is used and marked persistent even when it
        // is null. useSessionToken can then be true while sessionToken is null, and the token-less
        // send path still handles that case.
        if (TextUtils.isEmpty(this.sessionToken)) {
            String storedToken = loadSessionToken();
            this.sessionToken = storedToken;
            hasPersistentToken = true;
        } else {
            String storedToken = loadSessionToken();
            if (storedToken == null || storedToken.isEmpty()) {
                hasPersistentToken = false;
            } else {
                hasPersistentToken = true;
            }
        }
        // The session-token path is used when the bundle asks for it or when a stored token
        // exists.
        this.useSessionToken = contextBundle.containsKey(BundleKeys.USE_SESSION_TOKEN) ? ((Boolean) contextBundle.get(BundleKeys.USE_SESSION_TOKEN)).booleanValue() || hasPersistentToken : hasPersistentToken;
        if (contextBundle.containsKey(BundleKeys.TOKEN)) {
            this.token = (String) contextBundle.get(BundleKeys.TOKEN);
        }
        if (contextBundle.containsKey(BundleKeys.SESSION_IDENTIFIER)) {
            this.sessionIdentifier = (String) contextBundle.get(BundleKeys.SESSION_IDENTIFIER);
        }
        if (this.screenshot != null) {
            // A square screenshot counts as portrait.
            this.portrait = this.screenshot.getWidth() <= this.screenshot.getHeight();
        }
        String email = loadEmail();
        String message = loadText();
        // Restores attributes only when returning from a screenshot or video request, and resets
        // the state to DONT_CARE so they are consumed once.
        Map<String, String> attributes = consumePendingAttributes();
        StyleProvider provider = this.styleProvider;
        FeedbackOptions currentOptions = this.feedbackOptions;
        Bitmap bitmap = this.screenshot;
        int sessionHash = FeedbackCache.sessionHash(this.sessionIdentifier);
        boolean flag = this.flagEnabled;
        // The token flag passed to the view is true exactly when submitFeedback will take the
        // plain-token path.
        FeedbackView view = new FeedbackView(this, provider, currentOptions, email, message, attributes, bitmap, sessionHash, flag, this.screenshot == null, this.sessionToken == null || !this.useSessionToken, this.layoutFactory, this);
        this.feedbackView = view;
        setContentView(view);
    }

    private void submitFeedback() {
        hideKeyboard();
        String text = this.feedbackView.getText().trim();
        String email = this.feedbackView.getEmail().trim();
        Map<String, String> feedbackCustomData = this.feedbackView.getAttributes();
        this.screenshot = this.feedbackView.getScreenshot();
        float offset = this.timeOffset;
        Bitmap bitmap = null;
        if (!this.feedbackView.isScreenshotDisabled()) {
            bitmap = this.screenshot;
        }
        // The interceptor runs before verification, so verifiers see the content after it was
        // rewritten.
        FeedbackContent content = interceptContent(new FeedbackContent(text, email, offset, bitmap, feedbackCustomData));
        this.feedbackContent = content;
        // Uses the bitmap as the interceptor returned it, so the interceptor can replace or drop
        // the screenshot.
        this.screenshot = content.getBitmap();
        Map<String, String> attributes = this.feedbackContent.getAttributes();
        AlertDialog.Builder dialogBuilder = null;
        DefaultFeedbackVerifier defaultVerifier = new DefaultFeedbackVerifier(this.feedbackOptions);
        FeedbackVerifier verifier = defaultVerifier;
        if (this.customVerifier != null) {
            Log.v(LogConfig.TAG, "Using custom feedbackVerifier: " + this.customVerifier);
            verifier = this.customVerifier;
        }
        if (!verifier.verifyFeedback(this.feedbackContent)) {
            String errorMessage = verifier.getVerificationFailedMessage();
            if (errorMessage == null) {
                errorMessage = Preferences.getString(this, PreferenceKeys.FILL_FORM_MESSAGE, this.styleProvider.resolve("Please fill in the form"));
            }
            Log.v(LogConfig.TAG, "Will display error message: " + errorMessage);
            if (!isFinishing()) {
                dialogBuilder = DialogHelper.newAlertBuilder(this);
                dialogBuilder.setMessage(errorMessage);
                dialogBuilder.setCancelable(true);
            }
            if (dialogBuilder != null) {
                dialogBuilder.create().show();
            }
            this.feedbackView.onVerificationFailed();
            return;
        }
        // Drafts and the saved token are cleared only after verification passes. A rejected form
        // keeps everything for another try.
        saveEmail(email);
        clearText();
        clearSessionToken();
        this.progressDialog = DialogHelper.newProgressDialog(this);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setProgressStyle(0);
        this.progressDialog.setTitle(Preferences.getString(this, PreferenceKeys.SENDING_FEEDBACK_TITLE, this.styleProvider.resolve("Sending feedback...")));
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setProgressNumberFormat(null);
        this.progressDialog.setOnCancelListener(this.cancelListener);
        this.progressDialog.setCancelable(true);
        this.progressDialog.show();
        byte[] screenshotBytes = null;
        final HashMap<String, String> params = new HashMap<>();
        params.put("timestamp", String.valueOf(this.feedbackContent.getTimestamp()));
        params.put("utcTimestamp", String.valueOf(this.utcTimestamp));
        params.put("text", this.feedbackContent.getText());
        params.put("reporterEmail", this.feedbackContent.getEmail());
        params.put("screenName", this.screenName);
        params.put("screenshotDisabledByUser", this.feedbackView.isScreenshotDisabled() ? "true" : "false");
        params.put("token", this.token);
        params.put("userId", this.userId);
        // new JSONObject(null) throws, so sessionAttributes must be set by the bundle before a
        // send.
        params.put("sessionAttributes", new JSONObject(this.sessionAttributes).toString());
        params.put("feedbackAttributes", new JSONObject(attributes).toString());
        params.put("platform", (String) this.bundleInfo.get(BundleKeys.PLATFORM));
        params.put("bundleVersion", (String) this.bundleInfo.get(BundleKeys.BUNDLE_VERSION));
        params.put("bundleShortVersion", (String) this.bundleInfo.get(BundleKeys.BUNDLE_SHORT_VERSION));
        params.put("bundleDisplayName", (String) this.bundleInfo.get(BundleKeys.BUNDLE_DISPLAY_NAME));
        params.put("bundleIdentifier", (String) this.bundleInfo.get(BundleKeys.BUNDLE_IDENTIFIER));
        params.put("testerId", (String) this.bundleInfo.get(BundleKeys.TESTER_ID));
        params.put("deviceData", (String) this.bundleInfo.get(BundleKeys.DEVICE_DATA));
        params.put(RequestKeys.SDK_VERSION, "20211215-e0dd579-1.12.18");
        final i request = new i(params);
        if (!this.feedbackView.isScreenshotDisabled() && this.screenshot != null) {
            Bitmap scaled = this.screenshot;
            // Scales each side by screenshotScale. For example, 1080x1920 at 0.5 becomes 540x960.
            if (this.screenshotScale != 1.0f) {
                scaled = Bitmap.createScaledBitmap(scaled, (int) (((float) scaled.getWidth()) * this.screenshotScale), (int) (((float) this.screenshot.getHeight()) * this.screenshotScale), true);
            }
            byte[] compressed = ImageCompressor.compress(scaled, this.screenshotQuality);
            if (compressed != null) {
                request.a("screenshot", new ByteArrayInputStream(compressed));
                screenshotBytes = compressed;
            } else {
                screenshotBytes = compressed;
            }
        }
        // Sends with the plain token unless a session token is both enabled and present. Each
        // retry callback resends the same request object on the same endpoint.
        if (!this.useSessionToken || this.sessionToken == null) {
            request.a("token", this.token);
            this.apiClient.sendFeedback(request, createUploadTask(params, screenshotBytes, new sessionTime() {
                @Override
                public void retry(UploadCallback uploadCallback) {
                    ProvideFeedbackActivity.this.apiClient.sendFeedback(request, uploadCallback);
                }
            }));
            return;
        }
        request.a("sessionToken", this.sessionToken);
        params.put("sessionToken", this.sessionToken);
        this.apiClient.sendSessionFeedback(request, createUploadTask(params, screenshotBytes, new sessionTime() {
            @Override
            public void retry(UploadCallback uploadCallback) {
                ProvideFeedbackActivity.this.apiClient.sendSessionFeedback(request, uploadCallback);
            }
        }));
    }

    /**
     * Null content, or a null result from the interceptor, becomes empty content with timestamp 0.
     * Intercepted text and email are sanitized again.
     */
    private FeedbackContent interceptContent(FeedbackContent content) {
        if (content == null) {
            return new FeedbackContent("", "", 0.0f, null);
        }
        if (this.feedbackOptions == null || this.feedbackOptions.getFeedbackInterceptor() == null) {
            return content;
        }
        FeedbackContent intercepted = this.feedbackOptions.getFeedbackInterceptor().intercept(content);
        if (intercepted == null) {
            return new FeedbackContent("", "", 0.0f, null);
        }
        return new FeedbackContent(TextSanitizer.sanitize(intercepted.getText()), TextSanitizer.sanitize(intercepted.getEmail()), intercepted.getTimestamp(), intercepted.getBitmap(), intercepted.getAttributes());
    }

    private UploadCallback createUploadTask(HashMap<String, String> params, byte[] screenshotBytes, sessionTime firstCallback) {
        return new ResendingUploadTask(this, params, screenshotBytes, firstCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Exceptions are swallowed because there may be no window token yet.
     */
    private void hideKeyboard() {
        try {
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(((LinearLayout) this.feedbackView).getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    private void persistInputs() {
        saveEmail(this.feedbackView.getEmail().trim());
        saveText(this.feedbackView.getText().trim());
        this.feedbackView.getAttributes();
        storeAttributes(this.feedbackView.getAttributes());
    }

    private void clearText() {
        saveText("");
    }

    private void clearSessionToken() {
        Preferences.remove(this, PreferenceKeys.SESSION_TOKEN);
    }

    private void saveSessionToken(String value) {
        if (value != null && !value.isEmpty()) {
            Preferences.putString(this, PreferenceKeys.SESSION_TOKEN, value);
        }
    }

    private String loadSessionToken() {
        String storedToken = Preferences.getString(this, PreferenceKeys.SESSION_TOKEN);
        // Preferences.getString with no default is treated as never returning null here. An empty
        // value is reported as null.
        if (storedToken.isEmpty()) {
            return null;
        }
        return storedToken;
    }

    /**
     * An empty email never overwrites the saved one.
     */
    private void saveEmail(String email) {
        if (!TextUtils.isEmpty(email)) {
            Preferences.putString(this, PreferenceKeys.REPORTER_EMAIL, email);
        }
    }

    /**
     * Fallback order: the saved email, then userId if it contains "@", then the "email" session
     * attribute if it contains "@". Otherwise the result is empty.
     */
    private String loadEmail() {
        String email = Preferences.getString(this, PreferenceKeys.REPORTER_EMAIL);
        if (TextUtils.isEmpty(email) && !TextUtils.isEmpty(this.userId) && this.userId.contains("@")) {
            email = this.userId;
        }
        if (TextUtils.isEmpty(email)) {
            if (this.sessionAttributes == null) {
                return email;
            }
            String sessionEmail = this.sessionAttributes.containsKey("email") ? this.sessionAttributes.get("email") : "";
            if (sessionEmail.contains("@")) {
                return sessionEmail;
            }
            return "";
        }
        return email;
    }

    private void saveText(String text) {
        if (text == null) {
            text = "";
        }
        Preferences.putString(this, PreferenceKeys.FEEDBACK_TEXT, text);
    }

    private String loadText() {
        return Preferences.getString(this, PreferenceKeys.FEEDBACK_TEXT, "");
    }

    private void storeAttributes(Map<String, String> attributes) {
        this.state.setAttributes(attributes);
    }

    private Map<String, String> consumePendingAttributes() {
        if (this.state != null && (this.state.getState() == FeedbackState.REQUESTING_SCREENSHOT || this.state.getState() == FeedbackState.REQUESTING_VIDEO)) {
            this.state.setState(FeedbackState.DONT_CARE);
            return this.state.getAttributes();
        }
        return null;
    }

    private void clearAttributes() {
        this.state.setAttributes(null);
    }

    private static void showSessionRecordingDialog(final Activity parent, final Runnable onStart) {
        AlertDialog.Builder dialogBuilder = DialogHelper.newAlertBuilder(parent).setTitle(Preferences.getString(parent, PreferenceKeys.RECORDING_DIALOG_TITLE, SESSION_RECORDING_TITLE)).setMessage(Preferences.getString(parent, PreferenceKeys.RECORDING_DIALOG_MESSAGE, SESSION_RECORDING_MESSAGE)).setCancelable(true).setIcon(17301599).setPositiveButton(Preferences.getString(parent, PreferenceKeys.RECORDING_DIALOG_START, START_NOW_LABEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onStart.run();
            }
        }).setNegativeButton(Preferences.getString(parent, PreferenceKeys.RECORDING_DIALOG_CANCEL, CANCEL_LABEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.dismiss(dialog);
            }
        });
        dialogBuilder.create().show();
    }
}
