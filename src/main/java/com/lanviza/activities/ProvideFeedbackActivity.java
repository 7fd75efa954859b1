/*
 * Runs one feedback form from a parameter map that onCreate takes from FeedbackBundleCache: it
 * restores saved drafts, builds a FeedbackView, and receives the user's actions through the
 * FeedbackActions callbacks. Sending merges attributes, passes the content through the optional
 * interceptor and the verifier, builds form fields with an optionally scaled and compressed
 * screenshot, and posts to the session or anonymous endpoint. A ResendUpload then reports the
 * result; on failure it stores the upload in PendingFeedbackStore and resends it on a one-minute
 * timer until a send succeeds. The shared StatusHolder records how the screen ended. Email, draft
 * text and session token are kept in LocalizationUtils storage so that a later form can restore
 * them.
 */
package com.lanviza.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.SdkInfo;
import com.lanviza.feedback.ui.views.DarkFeedbackTheme;
import com.lanviza.feedback.ui.FeedbackActions;
import com.lanviza.feedback.ui.FeedbackTheme;
import com.lanviza.feedback.ui.FeedbackView;
import com.lanviza.feedback.ui.views.LightFeedbackTheme;
import com.lanviza.library.http.HttpParams;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.network.ApiClient;
import com.lanviza.persistence.feedback.PendingFeedbackStore;
import com.lanviza.localization.loader.LocalizerFactory;
import com.lanviza.localization.text.Localizer;
import com.lanviza.util.constants.BundleKeys;
import com.lanviza.util.constants.LogMessages;
import com.lanviza.util.constants.RequestKeys;
import com.lanviza.util.constants.TextKeys;
import com.lanviza.utils.images.BitmapUtils;
import com.lanviza.util.text.ListJoiner;
import com.lanviza.util.ui.ActivityHelper;
import com.lanviza.util.helpers.FeedbackBundleCache;
import com.lanviza.util.ui.DialogHelper;
import com.lanviza.util.ui.LocalizationUtils;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Feedback screen: collects description, email and an optional screenshot, then uploads them.
 * Everything it needs comes from a FeedbackBundleCache entry whose id arrives in the intent extras.
 */
public class ProvideFeedbackActivity extends Activity implements FeedbackActions {

    /**
     * Shared by all instances: set in onResume and cleared in onPause, so it is true only while
     * one of these screens is in the foreground.
     */
    public static boolean resumed = false;
    private static final String THANK_YOU_MESSAGE = "Thank you for your feedback";
    private static final String SESSION_RECORDING_TITLE = "Session recording";
    private static final String RECORDING_MESSAGE = "By clicking \"start now\" you will start the recording of your usage for quality assurance purposes. If you do not wish to record, please click cancel.";
    private static final String START_NOW_LABEL = "Start Now";
    private static final String CANCEL_LABEL = "Cancel";
    /**
     * Optional verifier from the bundle; when it is null, sendFeedback builds a
     * DefaultFeedbackVerifier from feedbackOptions instead.
     */
    private FeedbackVerifier feedbackVerifier;
    private FeedbackOptions feedbackOptions;
    private FeedbackOptions.Callback feedbackCallback;
    /**
     * Taken from the bundle and shared with whoever created it; this screen writes its exit status
     * here (CANCELED, SENT or REQUESTING_*).
     */
    private StatusHolder statusHolder;
    private ApiClient apiClient;
    private Localizer localizer;

    /*package*/ abstract class FeedbackUpload extends ResponseHandler {

        /**
         * The form fields, kept so a retry can resend them and a failure can save them to
         * PendingFeedbackStore.
         */
        private final HashMap<String, String> fields;
        private final byte[] screenshotBytes;
        /**
         * Null until the first failure stores the upload; while it is set, the resend timer keeps
         * repeating the request. Success deletes it.
         */
        private PendingFeedbackStore.Entry pendingEntry;
        /**
         * True from onStart until onSendFinished; ResendTask reads it to postpone a resend while a
         * request is still running.
         */
        private boolean sending = false;
        final ProvideFeedbackActivity activity = ProvideFeedbackActivity.this;

        FeedbackUpload(HashMap<String, String> fields, byte[] screenshotBytes){
            this.fields = fields;
            this.screenshotBytes = screenshotBytes;
        }

        public abstract void retry();

        public boolean isSending(){
            return this.sending;
        }

        public boolean isPendingEntryMissing(){
            return this.pendingEntry == null;
        }

        @Override
        public void onStart() {
            super.onStart();

            activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
            sending = true;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            onSendFinished(true);

            // feedbackContent is read from the activity when the callback runs, so the callback
            // gets the content built by the latest sendFeedback.
            feedbackCallback.onFeedbackSent(feedbackContent);
        }

        @Override
        public void onFailure(Throwable throwable, String response) {
            super.onFailure(throwable, response);
            onSendFinished(false);

            // Called on each failed attempt, so an upload that fails twice and then succeeds
            // reports two failures before the success.
            feedbackCallback.onFeedbackFailed(1, feedbackContent);
        }

        /**
         * Shared end of both outcomes: it stores a failed upload, shows the thank-you dialog with
         * a delayed close, and then either schedules a retry or drops the stored copy.
         */
        private void onSendFinished(boolean success) {
            activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

            // Stored only on the first failure; later failures of the same upload reuse the entry,
            // so the store keeps one copy per upload.
            if (!success && pendingEntry == null) {
                pendingEntry = PendingFeedbackStore.save(fields, screenshotBytes, activity.sessionKey);
            }

            // progressDialog is set only by sendFeedback and cleared here, so only the first
            // completion shows the dialog and closes the screen. This block runs on both outcomes,
            // and a later retry completion skips it.
            if (activity.progressDialog != null) {
                DialogHelper.dismiss(activity.progressDialog);
                activity.progressDialog = null;

                // Display feedback sent, wait few secs, dismiss
                final AlertDialog.Builder builder = DialogHelper.newBuilder(activity);

                builder.setMessage(
                        LocalizationUtils.get(
                                activity,
                                TextKeys.THANK_YOU,
                                activity.localizer.getString(THANK_YOU_MESSAGE)
                        )
                );
                final AlertDialog dialog = builder.create();

                // Showing a dialog on a finishing activity can throw, so the show is skipped then.
                // The delayed close below still runs.
                if (!activity.isFinishing()) {
                    dialog.show();
                }

                Log.d(SdkInfo.sdkName, LogMessages.FEEDBACK_SENT);

                // Bound to the main looper, so the delayed close runs on the UI thread even if the
                // response arrives on another thread.
                Handler handler = new Handler(Looper.getMainLooper());
                // Runs on the UI thread about 2.5 seconds after the send finishes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // In case the activity terminated before we got here
                        if (activity.isFinishing()) {
                            return;
                        }

                        DialogHelper.dismiss(dialog);
                        activity.statusHolder.setStatus(FeedbackStatus.SENT);
                        activity.feedbackView.setScreenshot(null);
                        activity.screenshot = null;
                        activity.finish();
                    }
                }, 2500);
            }

            // Cleared before retry() so that a scheduled ResendTask finds the upload idle and
            // resends instead of postponing.
            sending = false;

            if (!success) {
                Log.d(SdkInfo.sdkName, "Retrying sending feedback");
                retry();
            } else {
                // On success the stored copy is no longer needed, and clearing the field stops a
                // pending ResendTask from sending it again.
                if (pendingEntry != null) {
                    pendingEntry.delete();
                    pendingEntry = null;
                }
            }
        }
    }

    /*package*/ interface UploadCallback {
        /**
         * Repeats the original API call, with the same request and endpoint, for a given upload;
         * ResendTask calls it when the timer fires.
         */
        void send(FeedbackUpload upload);
    }

    /**
     * A mutable holder passed in through the bundle, so the code that opened this screen can read
     * how it ended after it has finished.
     */
    public static class StatusHolder {
        private FeedbackStatus status;

        public StatusHolder(FeedbackStatus status) {
            this.status = status;
        }

        public void setStatus(FeedbackStatus status) {
            this.status = status;
        }

        public FeedbackStatus getStatus() {
            return this.status;
        }
    }

    public enum FeedbackStatus {
        DONT_CARE,
        CANCELED,
        SENT,
        REQUESTING_SCREENSHOT,
        REQUESTING_VIDEO;

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static FeedbackStatus fromString(String name) {
            return valueOf(FeedbackStatus.class, name);
        }
    }

    private FeedbackContent feedbackContent;
    private Map<String, String> sessionAttributes;

    private Map<String, Object> bundleInfo;
    private String sessionToken;
    /**
     * Decided in onCreate from the bundle's flag and the stored token; sendFeedback uses the
     * session endpoint only when this is true and sessionToken is not null.
     */
    private boolean useSession = false;
    private String sessionKey;
    private String apiToken;
    private Bitmap screenshot;
    private String screenName = "";
    private Boolean videoEnabled = false;
    private float timestamp;
    private long utcTimestamp;
    private String userId;
    /**
     * JPEG-style quality passed to BitmapUtils.compress; used when the bundle has no
     * SCREENSHOT_QUALITY.
     */
    private int screenshotQuality = 80;
    /**
     * A value of 1 means the screenshot is sent at full size; any other value resizes it before
     * compression.
     */
    private float screenshotScale = 1f;
    /**
     * Set in onCreate from the screenshot's size; a square image counts as portrait.
     */
    private boolean portrait = true;
    private ProgressDialog progressDialog;
    private FeedbackView feedbackView;
    private FeedbackTheme theme;

    /**
     * Runs when the user cancels the sending dialog. It marks the screen CANCELED and closes it
     * without touching the running upload.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            statusHolder.setStatus(FeedbackStatus.CANCELED);
            cancelFeedback();
        }
    };

    /**
     * The single exit path for every non-send case, including screenshot and video requests, so
     * onFeedbackCancelled fires for those as well.
     */
    private void cancelFeedback() {
        Log.d(SdkInfo.sdkName, LogMessages.FEEDBACK_CANCELLED);
        feedbackCallback.onFeedbackCancelled();
        feedbackView.setScreenshot(null);
        screenshot = null;
        this.finish();
    }

    private FeedbackTheme createTheme() {
        // Masks out the night bits of uiMode. Any value other than NIGHT_YES, including
        // "undefined", gives the light theme.
        final int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (nightMode != Configuration.UI_MODE_NIGHT_YES)
            return new LightFeedbackTheme();
        else
            return new DarkFeedbackTheme();
    }

    /**
     * Returns -1 when the intent, its extras or the id key is missing.
     */
    private int getBundleId(Intent intent) {
        if (intent == null) {
            Log.d(SdkInfo.sdkName, "PFA no intent");
            return -1;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d(SdkInfo.sdkName, "PFA no extras");
            return -1;
        }
        return extras.getInt(BundleKeys.BUNDLE_ID, -1);
    }

    private void sendFeedback() {
        hideKeyboard();

        String feedbackText = feedbackView.getDescription().trim();
        String email = feedbackView.getEmail().trim();
        // Copies the session attributes so that merging in the form's metadata does not change the
        // map this screen was given; without attributes in the bundle it starts empty.
        Map<String, String> attributes = this.sessionAttributes == null ? new HashMap<String, String>() : new HashMap<String, String>(this.sessionAttributes);
        try {
            // A failure here leaves the map with the bundle's attributes, plus whatever was merged
            // before the throw.
            attributes.putAll(feedbackView.getMetadata());
        } catch (Throwable error) {
            Log.w(SdkInfo.sdkName, "Cannot determine session attributes during sending feedback. Using original session attributes.", error);
        }

        // Read back from the view so that edits made in the screenshot editor are sent.
        screenshot = feedbackView.getScreenshot();
        feedbackContent = applyInterceptor(new FeedbackContent(
                feedbackText, email, timestamp, feedbackView.hasNoScreenshot() ? null : screenshot,
                attributes
        ));
        // The bitmap and attributes are taken from the intercepted content, so changes made by the
        // interceptor reach the upload fields below.
        screenshot = feedbackContent.getBitmap();
        this.sessionAttributes = feedbackContent.getAttributes();

        FeedbackVerifier verifier = new DefaultFeedbackVerifier(feedbackOptions);
        if (this.feedbackVerifier != null) {
            Log.v(SdkInfo.sdkName, "Using custom feedbackVerifier: " + this.feedbackVerifier);
            verifier = this.feedbackVerifier;
        }

        // On rejection it shows the verifier's message, or a localized "fill in the form"
        // fallback, and re-enables Send; nothing is saved or cleared.
        if (!verifier.verifyFeedback(feedbackContent)) {
            String errorMessage = verifier.getVerificationFailedMessage();
            if (errorMessage == null) {
                errorMessage = LocalizationUtils.get(
                        this,
                        TextKeys.FILL_IN_FORM,
                        this.localizer.getString("Please fill in the form")
                );
            }
            Log.v(SdkInfo.sdkName, "Will display error message: " + errorMessage);
            if (!isFinishing()) {
                AlertDialog.Builder builder = DialogHelper.newBuilder(this);
                builder.setMessage(errorMessage);
                builder.setCancelable(true);
                builder.create().show();
            }

            feedbackView.enableSend();
            return;
        }

        // Past verification, the email is kept for the next form, while the draft text and stored
        // session token are dropped.
        saveEmail(email);
        clearFeedbackText();
        clearSessionToken();

        progressDialog = DialogHelper.newProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.setTitle(LocalizationUtils.get(this, TextKeys.SENDING, this.localizer.getString("Sending feedback...")));
        // This overrides the spinner style set above, so the dialog shows a horizontal bar; a null
        // number format hides the count text.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.setCancelable(true);
        progressDialog.show();

        HashMap<String, String> fields = new HashMap<String, String>();

        // The timestamp comes from the possibly intercepted content, while utcTimestamp is always
        // the bundle's value.
        fields.put("timestamp", String.valueOf(feedbackContent.getTimestamp()));
        fields.put("utcTimestamp", String.valueOf(utcTimestamp));

        fields.put("text", feedbackContent.getText());
        fields.put("reporterEmail", feedbackContent.getEmail());
        fields.put("screenName", screenName);
        fields.put("screenshotDisabledByUser", feedbackView.hasNoScreenshot() ? "true" : "false");
        fields.put("token", apiToken);
        fields.put("userId", userId);

        fields.put("sessionAttributes", new JSONObject(sessionAttributes).toString());
        // Bundle values are cast to String, so a non-string value under any of these keys throws
        // ClassCastException.
        fields.put("platform", (String) bundleInfo.get(BundleKeys.PLATFORM));
        fields.put("bundleVersion", (String) bundleInfo.get(BundleKeys.BUNDLE_VERSION));
        fields.put("bundleShortVersion", (String) bundleInfo.get(BundleKeys.BUNDLE_SHORT_VERSION));
        fields.put("bundleDisplayName", (String) bundleInfo.get(BundleKeys.BUNDLE_DISPLAY_NAME));
        fields.put("bundleIdentifier", (String) bundleInfo.get(BundleKeys.BUNDLE_IDENTIFIER));
        fields.put("testerId", (String) bundleInfo.get(BundleKeys.TESTER_ID));
        fields.put("deviceData", (String) bundleInfo.get(BundleKeys.DEVICE_DATA));
        fields.put(RequestKeys.SDK_VERSION, "20210211-3326615-1.11.43");

        final HttpParams request = new HttpParams(fields);

        // Kept outside the request so that a failed upload can be saved with its screenshot.
        byte[] screenshotBytes = null;
        if (!feedbackView.hasNoScreenshot() && screenshot != null) {
            Bitmap bitmap = screenshot;
            // For example, a 1080x1920 screenshot at scale 0.5 becomes 540x960; the int cast drops
            // any fraction.
            if (screenshotScale != 1f) {
                bitmap = Bitmap.createScaledBitmap(
                        screenshot,
                        (int) (screenshot.getWidth() * screenshotScale),
                        (int) (screenshot.getHeight() * screenshotScale),
                        true
                );
            }

            screenshotBytes = BitmapUtils.compress(bitmap, screenshotQuality);
            // A null result from compress sends the form without a screenshot part.
            if (screenshotBytes != null) {
                request.put("screenshot", new ByteArrayInputStream(screenshotBytes));
            }
        }

        boolean attachToSession = useSession && sessionToken != null;
        if (attachToSession) {
            // Sending feedback attached to the session
            request.put("sessionToken", sessionToken);
            fields.put("sessionToken", sessionToken);

            // The callback repeats the same endpoint with the same HttpParams instance, so every
            // resend carries identical data.
            apiClient.sendFeedback(request, createUpload(fields, screenshotBytes, new UploadCallback() {
                @Override
                public void send(FeedbackUpload upload) {
                    apiClient.sendFeedback(request, upload);
                }
            }));
        } else {
            // Sending anonymous feedback
            request.put("token", apiToken);

            apiClient.sendAnonymousFeedback(request, createUpload(fields, screenshotBytes, new UploadCallback() {
                @Override
                public void send(FeedbackUpload upload) {
                    apiClient.sendAnonymousFeedback(request, upload);
                }
            }));
        }
    }


    /**
     * Returns the input unchanged when there is no interceptor. An interceptor's result has its
     * text and email passed through ListJoiner.sanitize. A null input or a null result becomes
     * empty content with timestamp 0 and no bitmap.
     */
    private FeedbackContent applyInterceptor(FeedbackContent content) {
        if (content == null) {
            return new FeedbackContent("", "", 0, null);
        }

        if (feedbackOptions == null) {
            return content;
        }

        if (feedbackOptions.getInterceptor() == null) {
            return content;
        }

        content = feedbackOptions.getInterceptor().intercept(content);
        if (content == null) {
            return new FeedbackContent("", "", 0, null);
        }

        return new FeedbackContent(
                ListJoiner.sanitize(content.getText()),
                ListJoiner.sanitize(content.getEmail()),
                content.getTimestamp(), content.getBitmap(), content.getAttributes()
        );
    }

    /**
     * Each send gets its own ResendUpload, with its own retry timer and pending entry.
     */
    private FeedbackUpload createUpload(HashMap<String, String> fields, byte[] screenshotBytes, UploadCallback callback) {
        return new ResendUpload(this, fields, screenshotBytes, callback);
    }

    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(feedbackView.getWindowToken(), 0);
        } catch (Exception e) {
            // failing to hide the keyboard is harmless
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the screenshot editor and unlocks the orientation. Only when the
        // editor is closed does it discard the draft and token and cancel the form.
        if (feedbackView.isEditorVisible()) {
            feedbackView.closeEditor();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            clearFeedbackText();
            clearSessionToken();

            statusHolder.setStatus(FeedbackStatus.CANCELED);
            cancelFeedback();
        }
    }

    /**
     * Called before leaving for a screenshot or video capture, so the next form can restore the
     * input through loadEmail and loadFeedbackText.
     */
    private void saveUserInput() {
        saveEmail(feedbackView.getEmail().trim());
        saveFeedbackText(feedbackView.getDescription().trim());
    }

    private void clearFeedbackText() {
        saveFeedbackText("");
    }

    private void clearSessionToken() {
        LocalizationUtils.remove(this, TextKeys.SESSION_TOKEN);
    }

    /**
     * An empty or null token is not written, so any previously stored token stays.
     */
    private void saveSessionToken(String token) {
        if (token == null || token.isEmpty()) {
            return;
        }

        LocalizationUtils.save(this, TextKeys.SESSION_TOKEN, token);
    }

    private String loadSessionToken() {
        String token = LocalizationUtils.load(this, TextKeys.SESSION_TOKEN);
        // An empty stored value is turned into null, so callers only test for null.
        if (token.isEmpty()) {
            token = null;
        }
        return token;
    }

    private void saveEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return;
        }
        LocalizationUtils.save(this, TextKeys.EMAIL, email);
    }

    /**
     * Order of precedence: the stored email, then userId if it contains '@', then the "email"
     * session attribute if it contains '@', otherwise "". For example, with nothing stored, userId
     * "abc" and an attributes email containing '@', that attribute value is returned.
     */
    private String loadEmail() {
        String email = LocalizationUtils.load(this, TextKeys.EMAIL);
        if (TextUtils.isEmpty(email) && !TextUtils.isEmpty(userId) && userId.contains("@")) {
            email = userId;
        }

        if (TextUtils.isEmpty(email) && sessionAttributes != null) {
            email = sessionAttributes.containsKey("email") ? sessionAttributes.get("email") : "";
            if (!email.contains("@")) {
                email = "";
            }
        }

        return email;
    }

    private void saveFeedbackText(String text) {
        if (text == null) {
            text = "";
        }
        LocalizationUtils.save(this, TextKeys.FEEDBACK_TEXT, text);
    }

    private String loadFeedbackText() {
        return LocalizationUtils.get(this, TextKeys.FEEDBACK_TEXT, "");
    }

    /**
     * Unlike a screenshot or video request, an explicit cancel discards the draft and the stored
     * session token.
     */
    @Override
    public void onCancelClicked(View v) {
        clearFeedbackText();
        clearSessionToken();
        statusHolder.setStatus(FeedbackStatus.CANCELED);
        cancelFeedback();
    }

    /**
     * Saves the input, and the session token only when a session is in use, so a new form can pick
     * them up; the holder of the StatusHolder sees REQUESTING_SCREENSHOT.
     */
    @Override
    public void onScreenshotRequested() {
        statusHolder.setStatus(FeedbackStatus.REQUESTING_SCREENSHOT);
        saveUserInput();
        if (useSession) {
            saveSessionToken(sessionToken);
        }
        cancelFeedback();
    }

    /**
     * The positive button runs onConfirm. The negative button and a cancel (back or outside touch)
     * only dismiss the dialog, so nothing happens without consent.
     */
    static private void showRecordingConsent(final Activity activity, final Runnable onConfirm) {
        AlertDialog.Builder builder = DialogHelper.newBuilder(activity);

        builder.setTitle(
                LocalizationUtils.get(
                        activity,
                        TextKeys.RECORDING_TITLE,
                        SESSION_RECORDING_TITLE
                )
        );

        builder.setMessage(
                LocalizationUtils.get(
                        activity,
                        TextKeys.RECORDING_MESSAGE,
                        RECORDING_MESSAGE
                )
        );

        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_popup_sync);
        builder.setPositiveButton(
                LocalizationUtils.get(
                        activity, TextKeys.START_NOW,
                        START_NOW_LABEL
                ), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btn) {
                onConfirm.run();
            }
        });

        builder.setNegativeButton(
                LocalizationUtils.get(activity, TextKeys.CANCEL, CANCEL_LABEL),
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int btn) {
                        DialogHelper.dismiss(dialog);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Unlike the screenshot path, this saves no session token before closing.
     */
    @Override
    public void onVideoRequested() {
        showRecordingConsent(this, new Runnable() {
            @Override
            public void run() {
                statusHolder.setStatus(FeedbackStatus.REQUESTING_VIDEO);
                saveUserInput();
                cancelFeedback();
            }
        });
    }

    @Override
    public void onSendClicked(View v) {
        sendFeedback();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onEditScreenshotClicked(View v) {
        // Without a screenshot there is nothing to edit. Otherwise the orientation is locked to
        // match the screenshot until the editor is closed by back, cancel or apply.
        if (screenshot == null) {
            return;
        }
        feedbackView.openEditor();

        if (portrait && screenshot != null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (screenshot != null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        hideKeyboard();
    }

    @Override
    public void onScreenshotRemoved() {
        screenshot = null;
        feedbackView.setScreenshot(null);
    }

    @Override
    public void onEditCancelled() {
        feedbackView.closeEditor();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onEditApplied() {
        feedbackView.applyEdits();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // feedbackView is null when onCreate finished early because no bundle was found.
        if (feedbackView != null) {
            feedbackView.updateInsets(this);
        }
        resumed = true;
        hideKeyboard();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (feedbackView != null) {
            feedbackView.updateInsets(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ActivityHelper.setup(this, false);

        localizer = LocalizerFactory.create(this);
        progressDialog = null;

        // The cache entry is read by id and then removed, so the map is used once; a missing
        // bundle closes the screen at once.
        int bundleId = getBundleId(getIntent());

        // Fetch bundle information from cache.
        Map<String, Object> bundle = FeedbackBundleCache.getInstance().get(bundleId);
        FeedbackBundleCache.getInstance().remove(bundleId);

        Log.d(SdkInfo.sdkName, "PFA bundleId = " + bundleId);

        // No bundle for this activity? Thats ok, just close our activity.
        if (bundle == null) {
            Log.d(SdkInfo.sdkName, "PFA bundle is empty");
            finish();
            return;
        }

        // A separate copy, read later by sendFeedback for the app and device fields.
        this.bundleInfo = new HashMap<String, Object>(bundle);

        this.feedbackOptions = (FeedbackOptions) bundle.get(BundleKeys.FEEDBACK_OPTIONS);
        if (this.feedbackOptions == null) {
            this.feedbackOptions = new FeedbackOptions.Builder().build();
        }

        videoEnabled = (Boolean) bundle.get(BundleKeys.VIDEO_ENABLED);
        feedbackCallback = feedbackOptions.getCallback();
        feedbackVerifier = bundle.containsKey(BundleKeys.FEEDBACK_VERIFIER) ? (FeedbackVerifier) bundle.get(BundleKeys.FEEDBACK_VERIFIER) : null;
        statusHolder = (StatusHolder) bundle.get(BundleKeys.STATUS_HOLDER);

        screenName = (String) bundle.get(BundleKeys.SCREEN_NAME);
        screenshot = (Bitmap) bundle.get(BundleKeys.SCREENSHOT);
        apiClient = (ApiClient) bundle.get(BundleKeys.API_CLIENT);

        // Both values are unboxed into primitives, so the bundle must contain TIMESTAMP and
        // UTC_TIMESTAMP or this throws NullPointerException.
        timestamp = (Float) bundle.get(BundleKeys.TIMESTAMP);
        utcTimestamp = (Long) bundle.get(BundleKeys.UTC_TIMESTAMP);
        userId = (String) bundle.get(BundleKeys.USER_ID);

        // Quality, scale and theme are optional keys; when a key is absent, the field default or
        // the night-mode theme is used.
        screenshotQuality = bundle.containsKey(BundleKeys.SCREENSHOT_QUALITY)?(Integer)bundle.get(BundleKeys.SCREENSHOT_QUALITY) : screenshotQuality;
        screenshotScale = bundle.containsKey(BundleKeys.SCREENSHOT_SCALE)?(Float)bundle.get(BundleKeys.SCREENSHOT_SCALE) : screenshotScale;
        theme = bundle.containsKey(BundleKeys.THEME) ? (FeedbackTheme) bundle.get(BundleKeys.THEME) : createTheme();

        if (bundle.containsKey(BundleKeys.SESSION_ATTRIBUTES)) {
            //noinspection unchecked
            this.sessionAttributes = (Map<String, String>) bundle.get(BundleKeys.SESSION_ATTRIBUTES);
        }

        if (bundle.containsKey(BundleKeys.SESSION_TOKEN)) {
            sessionToken = (String) bundle.get(BundleKeys.SESSION_TOKEN);
        }

        // Fall back to a session token stored by an earlier screen
        boolean sessionTokenExists = true;
        // Without a bundle token, the stored token is used (null if none) and sessionTokenExists
        // stays true. With a bundle token but nothing stored, sessionTokenExists becomes false.
        if (TextUtils.isEmpty(sessionToken)) {
            sessionToken = loadSessionToken();
        } else {
            String storedToken = loadSessionToken();
            if (storedToken == null || storedToken.isEmpty()) {
                sessionTokenExists = false;
            }
        }

        // The bundle flag is ORed with sessionTokenExists. For example, a bundle token "t" with
        // nothing stored and the flag false gives useSession false, so the send is anonymous.
        if (bundle.containsKey(BundleKeys.USE_SESSION)) {
            useSession = (Boolean) bundle.get(BundleKeys.USE_SESSION) || sessionTokenExists;
        } else {
            useSession = sessionTokenExists;
        }

        if (bundle.containsKey(BundleKeys.API_TOKEN)) {
            apiToken = (String) bundle.get(BundleKeys.API_TOKEN);
        }

        if (bundle.containsKey(BundleKeys.SESSION_KEY)) {
            sessionKey = (String) bundle.get(BundleKeys.SESSION_KEY);
        }

        if (screenshot != null) {
            portrait = screenshot.getWidth() <= screenshot.getHeight();
        }

        // The view gets the restored drafts, the number of uploads still pending for this session
        // key, and flags for no screenshot and for no usable session.
        setContentView(feedbackView = new FeedbackView(
                this,
                this.localizer,
                this.feedbackOptions,
                loadEmail(),
                loadFeedbackText(),
                screenshot,
                PendingFeedbackStore.countPending(sessionKey),
                this.videoEnabled,
                this.screenshot == null,
                this.sessionToken == null || !useSession,
                this.theme,
                this
        ));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
