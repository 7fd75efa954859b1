/*
 * Builds a header bar with a close icon at the left, a bold title to its right and a send icon at
 * the right edge, all centered vertically. Icons are decoded from embedded base64 data and sized
 * from 30 dp. Clicks are forwarded to FeedbackCallback. A send tap first sets sendEnabled false
 * and dims the icon, then calls onSendClicked; later taps are ignored until enableSend is called
 * again.
 */
package com.lanviza.feedback.shake.views;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanviza.feedback.ui.FeedbackTheme;
import com.lanviza.localization.text.Localizer;
import com.lanviza.util.constants.TextKeys;
import com.lanviza.util.ui.LocalizationUtils;
import com.lanviza.util.views.DisplayUtils;
import com.lanviza.utils.ui.DrawableLoader;

/**
 * Implementation for a feedback bar.
 *
 */
public class FeedbackBar extends RelativeLayout {

    /**
     * Scaled pixels, since TextView.setTextSize(float) uses sp.
     */
    private final static float titleTextSize = 22;
	/**
	 * Base64 image data decoded by DrawableLoader.fromBase64 into the close icon; sendIconData
	 * below supplies the send icon the same way.
	 */
	private static final String closeIconData = "iVBORw0KGgoAAAANSUhEUgAAAJAAAACQBAMAAAAVaP+LAAAAKlBMVEUAAAD///////////////////////////////////////////////////+Gu8ovAAAADnRSTlMAKKsMGK/n/8PXz8s88xyWDIwAAAGISURBVHgB7dUBRgZhFEbhOwQIgUEAbaAlDISWERgAom4DYLYwtIQ2EK0iAG0nBAe533Dgxz0reOD1RndpdV3XdV033cWghyXONL/dR9nV+3EKtOYeZY+5nSHNmf+SAMo8ToEy9xqUFQkgkhBAJQkgkBBAJQkgkhBAY9JH/rXXoMyXoaggATQUTWtBAmhbQpEIUiSCDIkgRSLIkAhSJIIMiSBFIsiQCFIkggyJIEUiyJAIUiSCDIkgRSLIkAgSJAMiSYFIciCSFIgkBwLJgUByIJAECCQBAkmCQHIgkCQIJA0CyYMw+9xDhNnzUARIkAAyJIAcCSBFAsiRAPIkgLbVkAA6ZkMCaJkUidehSLwOQyJIkQgyJIIUiSBDIkiRCDIkghSJIEMiSJEIMiSCFIkgQyJIkQgyJIIUiSBDIkiRCDIkghSJIEX6AqgkPUfdN0Al6Snqrn8AKkivNzEiAVSQACpIACGQACpIACGSACpJACGQACpJACGSAKpInzHolqCu67qu67qL6Bdr9VzexWPdYwAAAABJRU5ErkJggg==";
	private static final String sendIconData = "iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAYAAADnRuK4AAACBUlEQVR4Ae3cAYaQARRF4R8hhNACwqAFtIMQAoSWMAgBWkIIIYSWEEIILSGEEEJLGAQIJ0CISjdjTN+3huce4B0AAAAAAAAAAAAA5696W9074G/0w+fqUXX9gD/Vz75Wz6tbx+9AvzblDQe05A0HNOQNByRvv0ULeaOFvNFC3mghb7SQN1rIGy3kjRbyRgt5o3Mw5O3agQManFXPqpMDBzR6U909cECjT9XDC5I3WsgbLeSNFvJGC3mjhbzRQt5oIW+0kDdiyRux5I1Y8kYseSOWvBFL3gh5W4S8LULeFiFvi5C3RcjbIuRtEfK2qE6qO9Vp9aR6Vb2vzmIkb9er29X96nH1onpXfQ55s17yZr3kbWS95A3rJW/WS96sl7xhveTNep1r3rBe8ma95I3qRnW7elA9rl5W76ovXQzfqtfVneP8UV2pTqq71Wn1tHpVfbjgGTurnlY3D/6jFdl9rE6rqweXf0VkyorIlBWRKStyWcmUFZEpKyJTVkSmrIhMWREuQaZaIFMhU4uQqUXI1CJkahEytQiZWoRMLUKmFrFkilgyRSyZIpZMEUumaCFTyNQEmZogUxNkaoJMTZCpCTI1QaYmyNQEmZrgWfYE/4wn+Kg+QaYmyNQEmZogUxNkaoJMTZCpCTI1YcoUTJmCKVMwZQqmTIFMAQAAAAAAAAAAAPBvfQf7ctRUs3TVqwAAAABJRU5ErkJggg==";

	private final ImageView sendButton;
    /**
     * While true a send tap reaches the callback; the click handler clears it and only enableSend
     * sets it again.
     */
    private boolean sendEnabled = true;

	public FeedbackBar(Activity context,
                       Localizer localizer,
                       FeedbackTheme theme,
                       final FeedbackCallback callback) {
		super(context);
		// 30 dp in pixels; at density 3.0 this is 90 px, so both icons are 90x90 and the bar is
		// 140 px tall.
		int iconSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));

		// background
		setBackgroundColor(theme.getHeaderBackgroundColor());

		// close button
		ImageView closeButton = new ImageView(context);
		closeButton.setContentDescription(LocalizationUtils.get(context, TextKeys.CLOSE, localizer.getString("Close")));
		// The id is needed because the title's RIGHT_OF rule refers to this view by id.
		closeButton.setId(DisplayUtils.generateViewId());
		closeButton.setImageDrawable(DrawableLoader.fromBase64(getResources(), closeIconData));
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onCloseClicked(v);
			}
		});

		LayoutParams params = new LayoutParams(iconSize, iconSize);
		params.setMargins(25, 25, 25, 25);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(closeButton, params);

		// title
		TextView title = new TextView(context);
		title.setTextSize(titleTextSize);
		// The whole title is made bold by a span over its full length. The localized string falls
		// back to the localizer's text.
		SpannableString spannable = new SpannableString(LocalizationUtils.get(context, TextKeys.FEEDBACK, localizer.getString("Feedback")));
		spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), 0);
		title.setText(spannable);
		title.setTextColor(theme.getHeaderTextColor());
		title.setPadding((int) DisplayUtils.dpToPx(context, 15), 0, 0, 0);

		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.RIGHT_OF, closeButton.getId());
		// The top margin is 5 dp converted to pixels; the right and bottom margins are raw pixels.
		params.setMargins(0, (int) DisplayUtils.dpToPx(context, 5), 25, 25);

		addView(title, params);


		// send button
		sendButton = new ImageView(context);
		sendButton.setContentDescription(LocalizationUtils.get(context, TextKeys.SEND, localizer.getString("Send")));
		sendButton.setImageDrawable(DrawableLoader.fromBase64(getResources(), sendIconData));
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sendEnabled) {
					// Disabling before the callback means a tap during or after it is dropped; the
					// host must call enableSend to allow another send.
					disableSend();
					callback.onSendClicked(v);
				}
			}
		});

		// Sets full opacity on first build; the flag already starts true.
		enableSend(); // first time

		params = new LayoutParams(iconSize, iconSize);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// Pinned to the right edge whatever the title's width.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(25, 25, 25, 25);

		addView(sendButton, params);

		// Height is the icon size plus the 25 px top and bottom icon margins, e.g. 90 + 50 = 140
		// px.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconSize + 50));
	}

	private void disableSend() {
        sendEnabled = false;
		// Dims to 10% opacity. Clicks still arrive but fail the flag check.
		sendButton.setAlpha(0.1f);
    }

    public void enableSend() {
        sendEnabled = true;
		sendButton.setAlpha(1.0f);
	}
}
