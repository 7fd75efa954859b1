package com.lanviza.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanviza.util.ui.DialogHelper;

import java.lang.ref.WeakReference;

/**
 * Dialog window that floats over an activity without dimming it or taking touches outside its own
 * bounds, and forwards key events back to the activity.
 */
public class OverlayDialog extends Dialog implements DialogInterface.OnKeyListener {
	
	private View content;
	
	private WeakReference<Activity> activityRef;

	public OverlayDialog(Activity activity, View content, int gravity) {
		super(activity);
		
		this.content = content;
		this.activityRef = new WeakReference<Activity>(activity);
		
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setOnKeyListener(this);
		
		Window window = this.getWindow();
		if (window != null) {
			// Fully transparent background so only the content view is visible.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			
			WindowManager.LayoutParams params = window.getAttributes();
			params.gravity = gravity;
			window.setAttributes(params);
			
		}
		
		content.invalidate();
		
	}
	
	/**
	 * Closes the dialog and drops the content view; onCreate after this would set null content.
	 */
	public synchronized void release() {
		DialogHelper.dismiss(this);
		content = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(content);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		
		// Held weakly so the dialog does not keep a finished activity alive; key events are
		// dropped once it is collected.
		Activity activity = activityRef.get();
		
		if (activity != null) {
			activity.dispatchKeyEvent(event);		
		}
		
		// Returning false leaves the event unconsumed, so the dialog still handles it as well.
		return false;
	}

}
