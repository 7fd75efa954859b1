/*
 * Runnable posted by DrawingBoardLayout that writes a captured width and height into the sketch
 * view's existing layout params and requests layout.
 */
package com.lanviza.feedback.shake.views;

import android.util.Log;

import com.lanviza.SdkInfo;

class LayoutParamsUpdater implements Runnable {
	final int width;
	final int height;
	final DrawingBoardLayout owner;

	LayoutParamsUpdater(DrawingBoardLayout owner, int width, int height) {
		this.owner = owner;
		this.width = width;
		this.height = height;
	}

	@Override
	public void run() {
		Log.d(SdkInfo.sdkName, "run: set new LayoutParams");
		owner.sketchView.getLayoutParams().width = width;
		owner.sketchView.getLayoutParams().height = height;
		owner.sketchView.requestLayout();
	}
}
