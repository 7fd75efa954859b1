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

import com.lanviza.Constants;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.core.ActivityProvider;
import com.lanviza.core.Session;
import com.lanviza.events.AccelerometerBrokenEvent;
import com.lanviza.events.ShakeDisabledEvent;
import com.lanviza.feedback.shake.detectors.DisabledShakeDetector;
import com.lanviza.gestures.screenshots.ScreenshotCallback;
import com.lanviza.gestures.screenshots.ScreenshotTaker;
import com.lanviza.localization.loader.LocalizerFactory;
import com.lanviza.localization.text.Localizer;
import com.lanviza.network.request.ApiClient;
import com.lanviza.util.constants.FeedbackKeys;
import com.lanviza.util.constants.LogMessages;
import com.lanviza.util.constants.StringKeys;
import com.lanviza.util.helpers.AppInfo;
import com.lanviza.util.helpers.DialogUtils;
import com.lanviza.util.helpers.FeedbackBundleCache;
import com.lanviza.util.imaging.Screenshot;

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

	private static final String PREFS_NAME = "lanviza.feedback";

	private final ActivityProvider activityProvider;
	private final Session session;
	private final SensorManager sensorManager;
	private final ProvideFeedbackActivity.RequestStateHolder requestState;
	private final Localizer localizer;

	private int shakeCount = 0;
	private int rejectCount = 0;
	private boolean accelerometerBroken = false;

	private FeedbackOptions feedbackOptions;
	private FeedbackVerifier feedbackVerifier;

	private ShakeDetector shakeDetector;
	private boolean listening;
	private boolean shakeEnabled = true;

	// package-protected since accessed from inner classes
	AtomicBoolean shakeInProgress = new AtomicBoolean(false);
	float shakeStrength;
	/**
	 * Cache key of the collected feedback bundle. While it is non-null, the next prompt reuses the
	 * cached data instead of taking a new screenshot, and it is cleared once the bundle is
	 * consumed or rejected.
	 */
	Integer bundleId;

	private AlertDialog feedbackDialog;

	private ShakeListener shakeListener = new ShakeListener() {
		@Override
		public void onShake() {
			if (!shakeEnabled) {
				return;
			}

			Log.i(Constants.LOG_TAG, "Shake detected.");

			Activity activity = activityProvider.getCurrentActivity();
			if (activity == null) {
				return;
			}

			// The persisted flag is checked as well as the in-memory one, so a shake disabled by
			// too many rejections stays disabled after a restart.
			if (!ShakeFeedbackManager.isShakeEnabled(activity)) {
				return;
			}

			tryShowDialog();
		}
	};

	private MonitoredShakeDetector.BrokenSensorListener brokenSensorListener = new MonitoredShakeDetector.BrokenSensorListener() {
		@Override
		public void onSensorBroken() {
			if (session.isActive()) {
				session.getEventQueue().add(new AccelerometerBrokenEvent());
			}

			Log.w(Constants.LOG_TAG, "This device's accelerometer is detected to be broken. Lanviza SDK will no longer show a feedback dialog if it detects a shake. If you think this is a mistake, please contact support@sdk-vendor.example");
			Activity activity = activityProvider.getCurrentActivity();
			if (activity != null) {
				ShakeFeedbackManager.markAccelerometerBroken(activity);
			}

			accelerometerBroken = true;
		}
	};

	public ShakeFeedbackManager(ActivityProvider activityProvider, Session session, Context context, SensorManager sensorManager) {
		this.activityProvider = activityProvider;
		this.sensorManager = sensorManager;
		this.session = session;
		this.localizer = LocalizerFactory.create(context);

		listening = false;
		requestState = new ProvideFeedbackActivity.RequestStateHolder(ProvideFeedbackActivity.RequestState.DONT_CARE);

		// Without the activity in the manifest, shakeDetector is left null and no detector is set
		// up at all.
		if (!AppInfo.isActivityDeclared(context, ProvideFeedbackActivity.class)) {
			Log.w(Constants.LOG_TAG, "ProvideFeedbackActivity is not listed in your " +
					"Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
			return;
		}

		if (session.getConfig().shouldResetFeedbackPreferences()) {
			ShakeFeedbackManager.clearPrefs(context);
		}

		// A broken accelerometer recorded earlier is trusted on startup. The listener still runs
		// to report the event again, and a no-op detector replaces the real one.
		accelerometerBroken = isAccelerometerBroken(context);
		if (accelerometerBroken) {
			brokenSensorListener.onSensorBroken();
			shakeDetector = new DisabledShakeDetector();
			return;
		}

		AccelerometerShakeDetector accelerometerDetector = new AccelerometerShakeDetector();
		MonitoredShakeDetector shakeBasedDetector = new MonitoredShakeDetector(accelerometerDetector, session.getConfig().getShakeThreshold(), brokenSensorListener);
		shakeBasedDetector.setShakeListener(shakeListener);
		shakeDetector = shakeBasedDetector;
	}

	private void tryShowDialog() {
		if (activityProvider.getCurrentActivity() instanceof ProvideFeedbackActivity) {
			return;
		}

		if (feedbackDialog != null && feedbackDialog.isShowing()) {
			return;
		}

		// This is claimed before the count and rejection checks, which is why each of those checks
		// must release it before returning.
		if (!shakeInProgress.compareAndSet(false, true)) {
			return;
		}

		int shakesToTrigger = session.getConfig().getMaxShakes();
		if (shakeCount >= shakesToTrigger) {
			Log.w(Constants.LOG_TAG, "Number of shakes reached maximum, shake ignored");
			shakeInProgress.set(false);
			return;
		}

		final Activity activity = activityProvider.getCurrentActivity();
		if (activity == null) {
			Log.w(Constants.LOG_TAG, "Shake failed, can't find Activity");
			shakeInProgress.set(false);
			return;
		}

		// This is a second dialog check after the guard is held. It also skips when a dialog
		// exists but is not showing, which happens after dismissFeedbackDialog until
		// retryFeedbackDialog clears it.
		if (feedbackDialog != null || ProvideFeedbackActivity.resumed) {
			shakeInProgress.set(false);
			return;
		}

		if (rejectCount >= session.getConfig().getMaxFeedbackRejections()) {
			Log.w(Constants.LOG_TAG, "Number of feedback rejections reached maximum, shakes will be ignored until app is closed.");
			shakeInProgress.set(false);
			return;
		}

		// Counted when the prompt is attempted, not when the user answers; dismissFeedbackDialog
		// undoes one count.
		shakeCount++;
		DataCallback callback = new DataCallback() {
			@Override
			public void onDataCollected(HashMap<String, Object> data) {
				try {
					if (shakeInProgress.get()) {
						if (data != null) {
							// The elapsed session seconds stored under TIMESTAMP double as the
							// "strength" that is passed on to the feedback screen and URL.
							shakeStrength = (Float) data.get(FeedbackKeys.TIMESTAMP);
							bundleId = FeedbackBundleCache.getInstance().put(data);
						}

						Log.d(Constants.LOG_TAG, LogMessages.SHOWING_FEEDBACK_DIALOG + ", bundleId: " + bundleId);
						AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
						builder.setTitle(localizer.getString(StringKeys.SHAKE_DIALOG_TITLE));
						builder.setMessage(localizer.getString(StringKeys.SHAKE_DIALOG_MESSAGE));
						builder.setCancelable(false);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setOnCancelListener(cancelListener);
						// bundleId is auto-unboxed here; if it is still null at this point, the
						// exception is swallowed by the catch below and no dialog appears.
						builder.setPositiveButton(localizer.getString("Yes"), new SendClickListener(bundleId, shakeStrength));
						builder.setNegativeButton(localizer.getString("No"), rejectListener);

						feedbackDialog = builder.create();
						feedbackDialog.show();

						DialogUtils.applyTheme(feedbackDialog);
					}
				} catch (Throwable t) {
					// ignore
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

	private DialogInterface.OnClickListener rejectListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The application context is taken before the dismiss and the null assignment, because
			// feedbackDialog is unusable afterwards.
			Context context = feedbackDialog.getContext().getApplicationContext();

			DialogUtils.dismiss(feedbackDialog);
			feedbackDialog = null;

			FeedbackBundleCache.getInstance().remove(bundleId);
			bundleId = null;

			rejectCount++;

			// Once the limit is reached, shake is persisted as disabled. For example, with a limit
			// of 3, the third "No" writes shakeEnabled=false to preferences.
			if (rejectCount >= session.getConfig().getMaxFeedbackRejections()) {
				Log.w(Constants.LOG_TAG, "Shake dialog is rejected too many times. Shakes gesture detection for feedbacks is disabled for safety and Lanviza SDK will no longer show a feedback dialog if it detects a shake. If you think this is a mistake, please contact support@sdk-vendor.example");

				if (session.isActive()) {
					session.getEventQueue().add(new ShakeDisabledEvent());
				}

				disableShake(context);
			}
		}
	};


	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// A cancel counts as a rejection. The dialog is built non-cancelable, so this runs
			// only if it is cancelled some other way.
			rejectListener.onClick(dialog, 0);
		}
	};

	void openFeedbackActivity(int bundleId, float shakeStrength) {
		Activity activity = activityProvider.getCurrentActivity();
		if (activity == null) {
			Log.w(Constants.LOG_TAG, "openProvideFeedback failed, can't find Activity");
			return;
		}

		Intent intent;
		// A custom feedback URL takes precedence; the cached bundle is then not passed along, but
		// bundleId is still cleared.
		if (feedbackOptions != null && feedbackOptions.getFeedbackUrl() != null) {
			// Send intent to application
			Uri contentUri = buildFeedbackUri(activity, feedbackOptions.getFeedbackUrl(), shakeStrength);
			intent = new Intent(Intent.ACTION_VIEW, contentUri);
		} else {
			intent = new Intent(activity, ProvideFeedbackActivity.class);
			intent.putExtra(FeedbackKeys.BUNDLE_ID, bundleId);
		}

		activity.startActivity(intent);
		// Cleared after launch so the next shake collects fresh data rather than reusing this
		// bundle.
		this.bundleId = null;
	}

	private Uri buildFeedbackUri(Context application, String uri, float timestamp) {
		String sessionUrl = null;
		try {
			// The session URL is encoded here, and appendQueryParameter encodes it a second time.
			// If encoding fails, the value stays null and the parameter is omitted.
			sessionUrl = URLEncoder.encode(session.getServerSession().getSessionUrl(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// ignore
		}

		Uri.Builder uriBuilder = Uri.parse(uri).buildUpon();
		ShakeFeedbackManager.appendParam(uriBuilder, "sessionUrl", sessionUrl);
		ShakeFeedbackManager.appendParam(uriBuilder, "timestamp", String.valueOf(timestamp));
		ShakeFeedbackManager.appendParam(uriBuilder, "user", session.getUserId());
		ShakeFeedbackManager.appendParam(uriBuilder, "platform", "android");
		ShakeFeedbackManager.appendParam(uriBuilder, "packageName", AppInfo.getPackageName(application));
		ShakeFeedbackManager.appendParam(uriBuilder, "versionName", AppInfo.getVersionName(application));
		ShakeFeedbackManager.appendParam(uriBuilder, "versionCode", String.valueOf(AppInfo.getVersionCode(application)));
		ShakeFeedbackManager.appendParam(uriBuilder, "screenName", session.getScreenName());

		return uriBuilder.build();
	}

	private static Uri.Builder appendParam(Uri.Builder builder, String key, String value) {
		// Null values are dropped rather than sent as the text "null".
		if (value == null) {
			return builder;
		}

		return builder.appendQueryParameter(key, value);
	}

	private static boolean isShakeEnabled(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ShakeFeedbackManager.PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean("shakeEnabled", true);
	}

	private static boolean isAccelerometerBroken(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ShakeFeedbackManager.PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean("accelerometerBroken", false);
	}

	private static void disableShake(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ShakeFeedbackManager.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("shakeEnabled", false);
		// commit() writes synchronously, so the flag is on disk before the next shake reads it.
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

	public void collectFeedbackData(final DataCallback callback, Bitmap screenshot) {
		// Elapsed time is a float in seconds since session start, for example 12500 ms gives 12.5;
		// the epoch time is whole seconds.
		final float elapsedSeconds = (System.currentTimeMillis() - session.getStartTime()) / 1000f;
		final long timestampSeconds = System.currentTimeMillis() / 1000L;

		ScreenshotCallback screenshotCallback = new ScreenshotCallback() {
			@Override
			public void onScreenshot(Screenshot bitmapDecorator) {
				HashMap<String, Object> data = new HashMap<String, Object>(32);

				data.put(FeedbackKeys.SESSION_TOKEN, session.getServerSession().getSessionToken());
				data.put(FeedbackKeys.SESSION_ID, session.getServerSession().getSessionId());
				data.put(FeedbackKeys.APP_TOKEN, session.getAppToken());
				data.put(FeedbackKeys.USER_ID, session.getUserId());
				data.put(FeedbackKeys.TIMESTAMP, elapsedSeconds);
				data.put(FeedbackKeys.EPOCH_TIME, timestampSeconds);
				data.put(FeedbackKeys.FEEDBACK_OPTIONS, feedbackOptions);
				data.put(FeedbackKeys.FEEDBACK_VERIFIER, feedbackVerifier);
				data.put(FeedbackKeys.REQUEST_STATE, requestState);
				data.put(FeedbackKeys.FEEDBACK_SETTINGS, session.getConfig().getFeedbackSettings());
				data.put(FeedbackKeys.API_CLIENT, new ApiClient(session.getEndpoint()));
				data.put(FeedbackKeys.SCREEN_NAME, session.getScreenName());
				data.put(FeedbackKeys.RECORDING_SETTINGS, session.getConfig().getRecordingSettings());
				data.put(FeedbackKeys.ATTACHMENT_SETTINGS, session.getConfig().getAttachmentSettings());
				// The screenshot may be absent; the null is stored explicitly rather than leaving
				// the key missing.
				data.put(FeedbackKeys.SCREENSHOT, (null == bitmapDecorator) ? null : bitmapDecorator.getBitmap());
				data.put(FeedbackKeys.DEVICE_DATA, session.getDeviceData());
				data.put(FeedbackKeys.LOCALE, session.getLocale().toString());
				data.put(FeedbackKeys.CUSTOM_ATTRIBUTES, session.getCustomAttributes());
				data.put(FeedbackKeys.USER_EMAIL, session.getUserEmail());
				data.put(FeedbackKeys.PLATFORM_VERSION, session.getPlatformVersion());
				data.put(FeedbackKeys.APP_NAME, session.getAppName());
				data.put(FeedbackKeys.BUILD_NUMBER, session.getBuildNumber());
				data.put(FeedbackKeys.DEVICE_ID, session.getDeviceId());
				data.put(FeedbackKeys.SDK_VERSION, session.getSdkVersion());

				if (null != callback) {
					callback.onDataCollected(data);
				}
			}
		};

		// A screenshot supplied by the caller skips capture and calls back synchronously on the
		// current thread.
		if (screenshot != null) {
			screenshotCallback.onScreenshot(new Screenshot(screenshot, null));
		} else {
			ScreenshotTaker.capture(session, activityProvider, screenshotCallback);
		}
	}

	public void triggerShake() {
		shakeListener.onShake();
	}

	/**
	 * Dismisses without clearing feedbackDialog, so further shakes stay blocked until
	 * retryFeedbackDialog runs. The decrement lets the retry not count against the maximum.
	 */
	public void dismissFeedbackDialog() {
		if (feedbackDialog != null) {
			shakeCount--;

			DialogUtils.dismiss(feedbackDialog);
		}
	}

	public void retryFeedbackDialog() {
		if (feedbackDialog != null) {
			feedbackDialog = null;
			tryShowDialog();
		}
	}

	public boolean isRequestingVideo() {
		return requestState.get() == ProvideFeedbackActivity.RequestState.REQUESTING_VIDEO;
	}

	public boolean isRequestingScreenshot() {
		return requestState.get() == ProvideFeedbackActivity.RequestState.REQUESTING_SCREENSHOT;
	}

	/**
	 * Only the screenshot and video request state carries over. Counters and cached bundle are not
	 * copied.
	 */
	public void copyStateFrom(ShakeFeedbackManager oldManager) {
		if (oldManager != null) {
			requestState.set(oldManager.requestState.get());
		}
	}

	/**
	 * The id and strength are captured at dialog creation, so a later change to the manager fields
	 * does not affect this click.
	 */
	private class SendClickListener implements DialogInterface.OnClickListener {
		private final int bundleId;
		private final float shakeStrength;

		SendClickListener(int bundleId, float shakeStrength) {
			this.bundleId = bundleId;
			this.shakeStrength = shakeStrength;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			DialogUtils.dismiss(feedbackDialog);
			feedbackDialog = null;

			openFeedbackActivity(bundleId, shakeStrength);
		}
	}

	/**
	 * Programmatic entry that opens the feedback screen directly, with no prompt dialog and no
	 * shake count or rejection limits.
	 */
	public void onShake(final boolean shouldKeepScreenshot, Bitmap screenshot) {
		// ignore any calls if already visible
		if (activityProvider.getCurrentActivity() instanceof ProvideFeedbackActivity) {
			return;
		}

		// permit only one active session
		if (!shakeInProgress.compareAndSet(false, true)) {
			return;
		}

		final Activity activity = activityProvider.getCurrentActivity();
		if (activity == null) {
			Log.w(Constants.LOG_TAG, "onShake failed, can't find Activity");
			shakeInProgress.set(false);
			return;
		}

		if (feedbackDialog != null || ProvideFeedbackActivity.resumed) {
			shakeInProgress.set(false);
			return;
		}

		DataCallback callback = new ShakeDataCallback(this, shouldKeepScreenshot);
		// call asynchronous data collection flow only if no feedback is found in cache
		if (bundleId == null) {
			collectFeedbackData(callback, screenshot);
		} else {
			callback.onDataCollected(null);
		}
	}

	public void startListening() {

		if (accelerometerBroken) {
			if (session.isActive()) {
				session.getEventQueue().add(new AccelerometerBrokenEvent());
			}

			Log.w(Constants.LOG_TAG, "This device's accelerometer is detected to be broken. Lanviza SDK will no longer show a feedback dialog if it detects a shake. If you think this is a mistake, please contact support@sdk-vendor.example");
			return;
		}

		listening = true;
		if (shakeEnabled) {
			// Registration is skipped while detection is disabled, but listening is still reported
			// as true.
			sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void stopListening() {
		listening = false;
		// Unregistering always runs, even if registration was skipped.
		sensorManager.unregisterListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

	public boolean isListening() {
		return listening;
	}

	public void enableShakeDetection() {
		shakeEnabled = true;
	}

	public void disableShakeDetection() {
		shakeEnabled = false;
	}

	public void setFeedbackOptions(FeedbackOptions feedbackOptions) {
		this.feedbackOptions = feedbackOptions;
	}

	public void setFeedbackVerifier(FeedbackVerifier verifier) {
		this.feedbackVerifier = verifier;
	}
}
