/*
 * Finishes the direct feedback-screen flow that ShakeFeedbackManager.openFeedbackScreen starts
 * without a prompt. Once data arrives while the manager's in-progress guard is still held, it
 * caches the data, may drop the screenshot from the map, opens the feedback screen, and then
 * releases the guard even if opening failed.
 */
package com.lanviza.feedback.shake;

import android.util.Log;

import com.lanviza.SdkInfo;
import com.lanviza.util.constants.BundleKeys;
import com.lanviza.util.constants.LogMessages;
import com.lanviza.util.helpers.FeedbackBundleCache;

import java.util.HashMap;

class ShakeDataCallback implements ShakeFeedbackManager.DataCallback {

	final ShakeFeedbackManager manager;
	final boolean keepScreenshot;

	ShakeDataCallback(ShakeFeedbackManager shakeFeedbackManager, boolean shouldKeepScreenshot) {
		this.manager = shakeFeedbackManager;
		this.keepScreenshot = shouldKeepScreenshot;
	}

	@Override
	public void onDataCollected(HashMap<String, Object> data) {
		// If the guard is no longer held, the data is dropped without being cached and nothing
		// opens.
		if (!this.manager.shakeInProgress.get()) {
			return;
		}

		try {
			// Null data means a bundle is already cached, so the manager's stored bundleId and
			// timestamp are reused as they are.
			if (data != null) {
				this.manager.timestamp = (Float) data.get(BundleKeys.TIMESTAMP);
				this.manager.bundleId = FeedbackBundleCache.getInstance().put(data);
			}

			if (!this.keepScreenshot && data != null) {
				data.remove(BundleKeys.SCREENSHOT);
			}

			Log.d(SdkInfo.sdkName, LogMessages.OPENING_FEEDBACK + ", bundleId: " + this.manager.bundleId);
			this.manager.openFeedbackActivity(this.manager.bundleId, this.manager.timestamp);
		} catch (Throwable t) {
			Log.e(SdkInfo.sdkName, "Failed opening feedback dialog", t);
		}

		this.manager.shakeInProgress.set(false);
	}
}
