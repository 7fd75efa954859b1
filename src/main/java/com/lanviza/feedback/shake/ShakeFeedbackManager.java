/*
 * Detects shakes and turns each one into a yes/no prompt, then opens the feedback activity or an
 * external feedback URL. A shake, or triggerShake, goes through shakeListener to tryShowDialog,
 * which claims the shakeInProgress guard and checks the limits. It then collects session data and
 * a screenshot through collectFeedbackData, caches the result in FeedbackBundleCache and shows the
 * prompt. openFeedbackScreen skips the prompt and uses ShakeDataCallback instead. Both paths share
 * the guard, bundleId and timestamp, and each exit must release the guard. The constructor has to
 * run before startListening, since it picks the detector.
 */
package com.lanviza.feedback.shake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.SdkInfo;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.lifecycle.Settings;
import com.lanviza.agent.Agent;
import com.lanviza.events.AccelerometerBrokenEvent;
import com.lanviza.events.ShakeDisabledEvent;
import com.lanviza.feedback.shake.detectors.DisabledShakeDetector;
import com.lanviza.screenshot.ScreenshotResultCallback;
import com.lanviza.screenshot.ScreenshotTask;
import com.lanviza.localization.loader.LocalizerFactory;
import com.lanviza.localization.text.Localizer;
import com.lanviza.network.ApiClient;
import com.lanviza.util.constants.BundleKeys;
import com.lanviza.util.constants.LogMessages;
import com.lanviza.util.constants.StringKeys;
import com.lanviza.util.app.AppInfo;
import com.lanviza.util.ui.DialogHelper;
import com.lanviza.util.helpers.FeedbackBundleCache;
import com.lanviza.util.views.Screenshot;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Turns device shakes into a feedback prompt, then opens the feedback screen or an external
 * feedback URL. Shake state persists in the "lanviza.feedback" preferences, so a disabled shake
 * or a broken accelerometer stays in effect across launches until the config asks for a reset.
 */
public class ShakeFeedbackManager {

	/**
	 * Preferences file holding the "shakeEnabled" and "accelerometerBroken" flags; clearPrefs
	 * wipes it when the configuration asks for a reset.
	 */
	private static final String PREFS_NAME = "lanviza.feedback";

	private final Settings activityProvider;
	private final Agent agent;
	private final SensorManager sensorManager;
	private final ProvideFeedbackActivity.StatusHolder requestState;
	private final Localizer localizer;

	/**
	 * Prompts attempted while this instance lives, checked against the configured maximum; it
	 * drops by one when a prompt fails to show or is hidden.
	 */
	private int shakeCount = 0;
	/**
	 * Counts No answers and cancels; reaching the configured maximum blocks further prompts and
	 * also writes shake as disabled to the preferences.
	 */
	private int rejectCount = 0;
	/**
	 * In-memory copy of the broken state; while true, startListening returns before registering
	 * the sensor.
	 */
	private boolean accelerometerBroken = false;

	private FeedbackOptions feedbackOptions;
	private FeedbackVerifier feedbackVerifier;

	/**
	 * A DisabledShakeDetector when the sensor was already marked broken, otherwise the monitored
	 * accelerometer detector; it stays null when the feedback activity is missing from the
	 * manifest.
	 */
	private ShakeDetector shakeDetector;
	private boolean listening;
	/**
	 * Runtime switch for this instance only, separate from the persisted "shakeEnabled"
	 * preference; onShake checks both.
	 */
	private boolean shakeEnabled = true;

	// package-private, since ShakeDataCallback uses them
	AtomicBoolean shakeInProgress = new AtomicBoolean(false);
	/**
	 * Session-elapsed seconds belonging to the cached bundle, kept beside bundleId so a reused
	 * bundle keeps its original time.
	 */
	float timestamp;
	/**
	 * Id of the data cached in FeedbackBundleCache, or null when none is cached; a non-null id
	 * makes tryShowDialog and openFeedbackScreen skip collection. It is cleared once the feedback
	 * screen opens or the prompt is rejected.
	 */
	Integer bundleId;

	/**
	 * Non-null while a prompt exists, including after hideDialog dismisses it; a button click or
	 * retryFeedbackDialog clears it, and until then new prompts are refused.
	 */
	private AlertDialog feedbackDialog;

	/**
	 * Checks the runtime switch first, then the persisted preference, so a shake that rejections
	 * disabled in an earlier launch stays ignored.
	 */
	private ShakeListener shakeListener = new ShakeListener() {
		@Override
		public void onShake() {
			if (!shakeEnabled) {
				return;
			}

			Log.i(SdkInfo.sdkName, "Shake detected.");

			Activity activity = activityProvider.getCurrentActivity();
			if (activity == null) {
				return;
			}

			if (!ShakeFeedbackManager.isShakeEnabled(activity)) {
				return;
			}

			tryShowDialog();
		}
	};

	/**
	 * Enqueues the event only during an active session, and persists the broken flag only when an
	 * activity is available for a context. The in-memory flag is set either way, so startListening
	 * refuses to register.
	 */
	private MonitoredShakeDetector.BrokenSensorListener brokenSensorListener = new MonitoredShakeDetector.BrokenSensorListener() {
		@Override
		public void onSensorBroken() {
			if (agent.hasActiveSession()) {
				agent.getEventQueue().enqueue(new AccelerometerBrokenEvent());
			}

			Log.w(SdkInfo.sdkName, "This device's accelerometer is detected to be broken. Lanviza SDK will no longer show a feedback dialog if it detects a shake. If you think this is a mistake, please contact support@sdk-vendor.example");
			Activity activity = activityProvider.getCurrentActivity();
			// Without a current activity the broken state is not written, so it is not carried
			// into later launches.
			if (activity != null) {
				ShakeFeedbackManager.markAccelerometerBroken(activity);
			}

			accelerometerBroken = true;
		}
	};

	/**
	 * The manifest check comes first and returns early, leaving no detector. The optional reset
	 * runs before the broken flag is read, so a reset also clears a previously stored broken
	 * state.
	 */
	public ShakeFeedbackManager(Settings activityProvider, Agent agent, Context context, SensorManager sensorManager) {
		this.activityProvider = activityProvider;
		this.sensorManager = sensorManager;
		this.agent = agent;
		this.localizer = LocalizerFactory.create(context);

		listening = false;
		requestState = new ProvideFeedbackActivity.StatusHolder(ProvideFeedbackActivity.FeedbackStatus.DONT_CARE);

		if (!AppInfo.isActivityDeclared(context, ProvideFeedbackActivity.class)) {
			Log.w(SdkInfo.sdkName, "ProvideFeedbackActivity is not listed in your " +
					"Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
			return;
		}

		if (agent.getConfiguration().shouldResetFeedbackPreferences()) {
			ShakeFeedbackManager.clearPrefs(context);
		}

		accelerometerBroken = isAccelerometerBroken(context);
		if (accelerometerBroken) {
			// Called here so the event and warning repeat on each launch where a broken flag is
			// stored.
			brokenSensorListener.onSensorBroken();
			shakeDetector = new DisabledShakeDetector();
			return;
		}

		AccelerometerShakeDetector accelerometerDetector = new AccelerometerShakeDetector();
		// The wrapper gets the configured shake threshold and the broken-sensor listener, and
		// shake events reach shakeListener through it.
		MonitoredShakeDetector monitoredDetector = new MonitoredShakeDetector(accelerometerDetector, agent.getConfiguration().getShakeThreshold(), brokenSensorListener);
		monitoredDetector.setShakeListener(shakeListener);
		shakeDetector = monitoredDetector;
	}

	/**
	 * Checks that need no guard come first. After the compareAndSet, each early return must
	 * release shakeInProgress, or every later shake and openFeedbackScreen call would be refused.
	 */
	private void tryShowDialog() {
		if (activityProvider.getCurrentActivity() instanceof ProvideFeedbackActivity) {
			return;
		}

		if (feedbackDialog != null && feedbackDialog.isShowing()) {
			return;
		}

		if (!shakeInProgress.compareAndSet(false, true)) {
			return;
		}

		// Example: with a maximum of 3, the fourth shake is ignored once three prompts are
		// counted, unless a failed or hidden prompt lowered the count.
		if (shakeCount >= agent.getConfiguration().getMaxShakes()) {
			Log.w(SdkInfo.sdkName, "Number of shakes reached maximum, shake ignored");
			shakeInProgress.set(false);
			return;
		}

		final Activity activity = activityProvider.getCurrentActivity();
		if (activity == null) {
			Log.w(SdkInfo.sdkName, "Shake failed, can't find Activity");
			shakeInProgress.set(false);
			return;
		}

		// This is a second dialog check after the guard is held. It also skips when a dialog
		// exists but is not showing, which happens after hideDialog() until
		// retryFeedbackDialog clears it.
		if (feedbackDialog != null || ProvideFeedbackActivity.resumed) {
			shakeInProgress.set(false);
			return;
		}

		if (rejectCount >= agent.getConfiguration().getMaxFeedbackRejections()) {
			Log.w(SdkInfo.sdkName, "Number of feedback rejections reached maximum, shakes will be ignored until app is closed.");
			shakeInProgress.set(false);
			return;
		}

		// Counted when the prompt is attempted, not when the user answers; hideDialog()
		// undoes one count.
		shakeCount++;
		// Runs once the data is ready, or immediately with null when a bundle is cached. It
		// rechecks the guard before building the prompt and releases the guard at the end on both
		// success and failure.
		DataCallback callback = new DataCallback() {
			@Override
			public void onDataCollected(HashMap<String, Object> data) {
				try {
					if (shakeInProgress.get()) {
						if (data != null) {
							// The elapsed session seconds stored under TIMESTAMP are passed on as
							// the timestamp of the feedback URL.
							timestamp = (Float) data.get(BundleKeys.TIMESTAMP);
							bundleId = FeedbackBundleCache.getInstance().put(data);
						}

						Log.d(SdkInfo.sdkName, LogMessages.SHOWING_FEEDBACK_DIALOG + ", bundleId: " + bundleId);
						AlertDialog.Builder builder = DialogHelper.newBuilder(activity);
						builder.setTitle(localizer.getString(StringKeys.SHAKE_DIALOG_TITLE));
						builder.setMessage(localizer.getString(StringKeys.SHAKE_DIALOG_MESSAGE));
						// Back-press cannot dismiss it; any cancel still goes through
						// cancelListener to the reject path.
						builder.setCancelable(false);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setOnCancelListener(cancelListener);
						builder.setPositiveButton(localizer.getString("Yes"), new SendClickListener(bundleId, timestamp));
						builder.setNegativeButton(localizer.getString("No"), rejectListener);

						feedbackDialog = builder.create();
						feedbackDialog.show();

						// Applied after show(), since an AlertDialog's buttons exist only once it
						// is shown.
						DialogHelper.applyTheme(feedbackDialog);
					}
				} catch (Throwable t) {
					// No prompt is showing (the activity may be gone): a later shake may try again.
					Log.w(SdkInfo.sdkName, "Failed showing feedback dialog", t);
					feedbackDialog = null;
					shakeCount--;
				}

				shakeInProgress.set(false);
			}
		};

		// call asynchronous data collection flow only if no feedback is found in cache
		if (bundleId == null) {
			collectFeedbackData(callback, null);
		} else {
			callback.onDataCollected(null);
		}
	}

	/**
	 * The context is read before the dialog is dismissed and nulled. The cached bundle is removed
	 * so the next prompt collects fresh data. Example: with a maximum of 2, the second No enqueues
	 * ShakeDisabledEvent during an active session and writes shakeEnabled=false, which onShake
	 * reads now and in later launches.
	 */
	private DialogInterface.OnClickListener rejectListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Context context = feedbackDialog.getContext().getApplicationContext();

			DialogHelper.dismiss(feedbackDialog);
			feedbackDialog = null;

			FeedbackBundleCache.getInstance().remove(bundleId);
			bundleId = null;

			rejectCount++;

			if (rejectCount >= agent.getConfiguration().getMaxFeedbackRejections()) {
				Log.w(SdkInfo.sdkName, "Shake dialog is rejected too many times. Shakes gesture detection for feedbacks is disabled for safety and Lanviza SDK will no longer show a feedback dialog if it detects a shake. If you think this is a mistake, please contact support@sdk-vendor.example");

				if (agent.hasActiveSession()) {
					agent.getEventQueue().enqueue(new ShakeDisabledEvent());
				}

				disableShake(context);
			}
		}
	};


	/**
	 * A cancel counts as a rejection; rejectListener ignores the button argument.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			rejectListener.onClick(dialog, 0);
		}
	};

	/**
	 * Shared by the Yes button and ShakeDataCallback. With no current activity it returns before
	 * clearing bundleId, so the next flow reuses the cached bundle.
	 */
	void openFeedbackActivity(int bundleId, float timestamp) {
		Activity activity = activityProvider.getCurrentActivity();
		if (activity == null) {
			Log.w(SdkInfo.sdkName, "openProvideFeedback failed, can't find Activity");
			return;
		}

		Intent intent;
		// A custom feedback URL takes precedence; the cached bundle is then not passed along but
		// removed, and bundleId is still cleared.
		if (feedbackOptions != null && feedbackOptions.getFeedbackUrl() != null) {
			// Send intent to application
			Uri contentUri = buildFeedbackUri(activity, feedbackOptions.getFeedbackUrl(), timestamp);
			intent = new Intent(Intent.ACTION_VIEW, contentUri);
			FeedbackBundleCache.getInstance().remove(bundleId);
		} else {
			intent = new Intent(activity, ProvideFeedbackActivity.class);
			intent.putExtra(BundleKeys.BUNDLE_ID, bundleId);
		}

		activity.startActivity(intent);
		this.bundleId = null;
	}

	/**
	 * appendParam skips null values, so a missing user id, screen name or version name is simply
	 * left out of the URL.
	 */
	private Uri buildFeedbackUri(Context context, String feedbackUrl, float timestamp) {
		String sessionUrl = null;
		try {
			// The session URL is encoded here, and appendQueryParameter encodes it a second time.
			// Without a session URL, or if encoding fails, the value stays null and the parameter
			// is omitted.
			if (agent.getSessionUrl() != null) {
				sessionUrl = URLEncoder.encode(agent.getSessionUrl(), "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// ignore
		}

		Uri.Builder uriBuilder = Uri.parse(feedbackUrl).buildUpon();
		ShakeFeedbackManager.appendParam(uriBuilder, "sessionUrl", sessionUrl);
		ShakeFeedbackManager.appendParam(uriBuilder, "timestamp", String.valueOf(timestamp));
		ShakeFeedbackManager.appendParam(uriBuilder, "user", agent.getUserId());
		ShakeFeedbackManager.appendParam(uriBuilder, "platform", "android");
		ShakeFeedbackManager.appendParam(uriBuilder, "packageName", AppInfo.getPackageName(context));
		ShakeFeedbackManager.appendParam(uriBuilder, "versionName", AppInfo.getVersionName(context));
		ShakeFeedbackManager.appendParam(uriBuilder, "versionCode", String.valueOf(AppInfo.getVersionCode(context)));
		ShakeFeedbackManager.appendParam(uriBuilder, "screenName", agent.getScreenName());

		return uriBuilder.build();
	}

	private static Uri.Builder appendParam(Uri.Builder builder, String key, String value) {
		if (value == null) {
			return builder;
		}

		return builder.appendQueryParameter(key, value);
	}

	/**
	 * Defaults to enabled when the flag was never written or after clearPrefs.
	 */
	private static boolean isShakeEnabled(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ShakeFeedbackManager.PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean("shakeEnabled", true);
	}

	private static boolean isAccelerometerBroken(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ShakeFeedbackManager.PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean("accelerometerBroken", false);
	}

	/**
	 * commit() writes synchronously, so the flag is stored before the method returns.
	 */
	private static void disableShake(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ShakeFeedbackManager.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("shakeEnabled", false);
		editor.commit();
	}

	private static void markAccelerometerBroken(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ShakeFeedbackManager.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("accelerometerBroken", true);
		editor.commit();
	}

	/**
	 * Clears all preferences from this module
	 */
	private static void clearPrefs(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ShakeFeedbackManager.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	public interface DataCallback {
		void onDataCollected(HashMap<String, Object> data);
	}

	/**
	 * Both times are taken at the call, not when the screenshot arrives. Example: a session that
	 * started 90,500 ms earlier gives an elapsed value of 90.5, stored as TIMESTAMP.
	 */
	public void collectFeedbackData(final DataCallback callback, Bitmap screenshot) {
		final float elapsedSeconds = (System.currentTimeMillis() - agent.getSessionStartTime()) / 1000f;
		final long timestampSeconds = System.currentTimeMillis() / 1000L;

		// Builds a fresh map for each collection; a null capture result stores a null screenshot
		// entry.
		ScreenshotResultCallback screenshotCallback = new ScreenshotResultCallback() {
			@Override
			public void onScreenshot(Screenshot captureResult) {
				HashMap<String, Object> data = new HashMap<String, Object>(32);

				// The same session id is stored under both session keys.
				data.put(BundleKeys.SESSION_TOKEN, agent.getSession().getSessionId());
				data.put(BundleKeys.SESSION_KEY, agent.getSession().getSessionId());
				data.put(BundleKeys.API_TOKEN, agent.getAppToken());
				data.put(BundleKeys.USER_ID, agent.getUserId());
				data.put(BundleKeys.TIMESTAMP, elapsedSeconds);
				data.put(BundleKeys.UTC_TIMESTAMP, timestampSeconds);
				data.put(BundleKeys.FEEDBACK_OPTIONS, feedbackOptions);
				data.put(BundleKeys.FEEDBACK_VERIFIER, feedbackVerifier);
				data.put(BundleKeys.STATUS_HOLDER, requestState);
				data.put(BundleKeys.API_CLIENT, new ApiClient(agent.getServerUrl()));
				data.put(BundleKeys.SCREEN_NAME, agent.getScreenName());
				data.put(BundleKeys.VIDEO_ENABLED, agent.getConfiguration().isRecordingEnabled());
				data.put(BundleKeys.SCREENSHOT, (null == captureResult) ? null : captureResult.getBitmap());
				data.put(BundleKeys.DEVICE_DATA, agent.getDeviceData().toString());
				data.put(BundleKeys.SESSION_ATTRIBUTES, agent.getSessionAttributes());
				data.put(BundleKeys.PLATFORM, agent.getPlatform());
				data.put(BundleKeys.BUNDLE_DISPLAY_NAME, agent.getAppName());
				data.put(BundleKeys.BUNDLE_VERSION, agent.getAppVersionCode());
				data.put(BundleKeys.USE_SESSION, agent.hasActiveSession());
				data.put(BundleKeys.BUNDLE_SHORT_VERSION, agent.getAppVersionName());
				data.put(BundleKeys.BUNDLE_IDENTIFIER, agent.getPackageName());

				if (null != callback) {
					callback.onDataCollected(data);
				}
			}
		};

		// A bitmap passed in is wrapped and delivered synchronously; otherwise ScreenshotTask
		// captures one and delivers it through the same callback.
		if (screenshot != null) {
			screenshotCallback.onScreenshot(new Screenshot(screenshot, null));
		} else {
			ScreenshotTask.captureWithCallback(agent, activityProvider, screenshotCallback);
		}
	}

	/**
	 * Goes through the same checks as a detected shake, including both enable switches.
	 */
	public void triggerShake() {
		shakeListener.onShake();
	}

	/**
	 * The field is not nulled, so the hidden prompt still blocks new ones and retryFeedbackDialog
	 * can show it again; the decrement keeps it from counting twice against the maximum.
	 */
	public void hideDialog() {
		if (feedbackDialog != null) {
			shakeCount--;

			DialogHelper.dismiss(feedbackDialog);
		}
	}

	/**
	 * Acts only when a prompt exists; nulling the field lets tryShowDialog pass its dialog checks,
	 * and a cached bundleId lets it reuse the data.
	 */
	public void retryFeedbackDialog() {
		if (feedbackDialog != null) {
			feedbackDialog = null;
			tryShowDialog();
		}
	}

	public boolean isRequestingVideo() {
		return requestState.getStatus() == ProvideFeedbackActivity.FeedbackStatus.REQUESTING_VIDEO;
	}

	public boolean isRequestingScreenshot() {
		return requestState.getStatus() == ProvideFeedbackActivity.FeedbackStatus.REQUESTING_SCREENSHOT;
	}

	/**
	 * Carries over only the request status, so a replacement manager still reports an ongoing
	 * video or screenshot request.
	 */
	public void copyFrom(ShakeFeedbackManager oldManager) {
		if (oldManager != null) {
			requestState.setStatus(oldManager.requestState.getStatus());
		}
	}

	/**
	 * The id and timestamp are captured at dialog creation, so a later change to the manager fields
	 * does not affect this click.
	 */
	private class SendClickListener implements DialogInterface.OnClickListener {
		private final int bundleId;
		private final float timestamp;

		SendClickListener(int bundleId, float timestamp) {
			this.bundleId = bundleId;
			this.timestamp = timestamp;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			DialogHelper.dismiss(feedbackDialog);
			feedbackDialog = null;

			openFeedbackActivity(bundleId, timestamp);
		}
	}

	/**
	 * Opens the feedback screen with no prompt and without the shake or rejection limits, but it
	 * takes the same guard as tryShowDialog, so only one flow runs at a time.
	 */
	public void openFeedbackScreen(final boolean shouldKeepScreenshot, Bitmap screenshot) {
		// ignore any calls if already visible
		if (activityProvider.getCurrentActivity() instanceof ProvideFeedbackActivity) {
			return;
		}

		// permit only one feedback flow at a time
		if (!shakeInProgress.compareAndSet(false, true)) {
			return;
		}

		final Activity activity = activityProvider.getCurrentActivity();
		if (activity == null) {
			Log.w(SdkInfo.sdkName, "onShake failed, can't find Activity");
			shakeInProgress.set(false);
			return;
		}

		if (feedbackDialog != null || ProvideFeedbackActivity.resumed) {
			shakeInProgress.set(false);
			return;
		}

		// ShakeDataCallback removes the screenshot from the data unless it is told to keep it.
		DataCallback callback = new ShakeDataCallback(this, shouldKeepScreenshot);
		// call asynchronous data collection flow only if no feedback is found in cache
		if (bundleId == null) {
			collectFeedbackData(callback, screenshot);
		} else {
			callback.onDataCollected(null);
		}
	}

	/**
	 * Uses the detector chosen by the constructor. While shake is disabled at runtime, listening
	 * is still marked true but no sensor is registered.
	 */
	public void startListening() {

		if (accelerometerBroken) {
			if (agent.hasActiveSession()) {
				agent.getEventQueue().enqueue(new AccelerometerBrokenEvent());
			}

			Log.w(SdkInfo.sdkName, "This device's accelerometer is detected to be broken. Lanviza SDK will no longer show a feedback dialog if it detects a shake. If you think this is a mistake, please contact support@sdk-vendor.example");
			return;
		}

		listening = true;
		if (shakeEnabled) {
			sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Unregisters whether or not registration happened.
	 */
	public void stopListening() {
		listening = false;
		sensorManager.unregisterListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

	public boolean isListening() {
		return listening;
	}

	/**
	 * Only flips the flag; if listening already started while shake was disabled, the sensor stays
	 * unregistered until startListening runs again.
	 */
	public void enableShakeDetection() {
		shakeEnabled = true;
	}

	public void disableShakeDetection() {
		shakeEnabled = false;
	}

	/**
	 * A feedback URL in these options sends the Yes path to an external URL. Options and verifier
	 * are read into the data map at collection time.
	 */
	public void setOptions(FeedbackOptions feedbackOptions) {
		this.feedbackOptions = feedbackOptions;
	}

	public void setVerifier(FeedbackVerifier verifier) {
		this.feedbackVerifier = verifier;
	}
}
