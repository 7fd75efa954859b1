package com.lanviza.feedback.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;
import com.lanviza.feedback.shake.views.DrawingBoardLayout;
import com.lanviza.feedback.shake.views.FeedbackBar;
import com.lanviza.feedback.shake.views.FeedbackCallback;
import com.lanviza.localization.text.Localizer;
import com.lanviza.util.views.DisplayUtils;
import com.lanviza.utils.system.SystemBars;

import java.util.HashMap;
import java.util.Map;

/**
 * The feedback form, built in code: a header with close and send, the email and text fields, the
 * screenshot thumbnail and the screenshot and recording buttons the options allow. The drawing
 * board for sketching on the screenshot is built hidden and replaces the form while it is shown.
 */
public class FeedbackView extends LinearLayout implements FeedbackCallback {

    private final Activity activity;
    private final FeedbackActions actions;
    private final FeedbackBar header;
    private final LinearLayout form;
    private final EditText emailField;
    private final EditText descriptionField;
    private final LinearLayout screenshotRow;
    private final ImageView thumbnail;
    private final DrawingBoardLayout board;
    private Bitmap screenshot;
    private boolean noScreenshot;

    public FeedbackView(Activity activity,
                        Localizer localizer,
                        FeedbackOptions options,
                        String email,
                        String text,
                        Bitmap screenshot,
                        int pending,
                        Boolean videoEnabled,
                        boolean noScreenshot,
                        boolean noSession,
                        FeedbackTheme theme,
                        FeedbackActions actions) {
        super(activity);
        this.activity = activity;
        this.actions = actions;
        this.screenshot = screenshot;
        this.noScreenshot = noScreenshot;

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(theme.getBackgroundColor());

        final int textColor = textColorOn(theme.getBackgroundColor());
        final int spacing = (int) DisplayUtils.dpToPx(activity, 8);

        // The form's padding keeps it clear of the system bars (updateInsets); that strip shows
        // the header colour.
        form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setBackgroundColor(theme.getHeaderBackgroundColor());

        header = new FeedbackBar(activity, localizer, theme, this);
        form.addView(header);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(theme.getBackgroundColor());
        content.setPadding(2 * spacing, spacing, 2 * spacing, spacing);

        // email; kept when hidden, so a stored email still goes with the feedback
        emailField = createField(activity, textColor);
        emailField.setHint(localizer.getString("Your email"));
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setSingleLine(true);
        emailField.setText(email);
        if (options.isEmailFieldVisible()) {
            content.addView(emailField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // description; the options' default text fills it when no draft is stored
        descriptionField = createField(activity, textColor);
        descriptionField.setHint(localizer.getString("Describe your feedback"));
        descriptionField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        descriptionField.setGravity(Gravity.TOP | Gravity.START);
        descriptionField.setText(TextUtils.isEmpty(text) ? options.getDefaultText() : text);
        content.addView(descriptionField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // earlier feedback of this session that still waits for its retry
        if (pending > 0) {
            TextView pendingNote = new TextView(activity);
            pendingNote.setText(localizer.getString("Feedback waiting to be sent") + ": " + pending);
            pendingNote.setTextColor(textColor);
            pendingNote.setPadding(0, spacing, 0, spacing);
            content.addView(pendingNote);
        }

        // screenshot thumbnail: a click opens the drawing board
        screenshotRow = new LinearLayout(activity);
        screenshotRow.setOrientation(LinearLayout.HORIZONTAL);
        screenshotRow.setGravity(Gravity.CENTER_VERTICAL);

        thumbnail = new ImageView(activity);
        thumbnail.setContentDescription(localizer.getString("Edit screenshot"));
        thumbnail.setAdjustViewBounds(true);
        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumbnail.setImageBitmap(screenshot);
        thumbnail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackView.this.actions.onEditScreenshotClicked(v);
            }
        });
        screenshotRow.addView(thumbnail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) DisplayUtils.dpToPx(activity, 120)));

        Button removeButton = createButton(activity, localizer.getString("Remove screenshot"), theme, spacing);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackView.this.actions.onScreenshotRemoved();
            }
        });
        screenshotRow.addView(removeButton, buttonParams(spacing));

        screenshotRow.setVisibility(screenshot != null && !noScreenshot ? VISIBLE : GONE);
        content.addView(screenshotRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // screenshot and recording requests close the form; a recording needs a session
        LinearLayout requestRow = new LinearLayout(activity);
        requestRow.setOrientation(LinearLayout.HORIZONTAL);

        if (options.isTakeScreenshotButtonVisible()) {
            Button screenshotButton = createButton(activity, localizer.getString("Take screenshot"), theme, spacing);
            screenshotButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedbackView.this.actions.onScreenshotRequested();
                }
            });
            requestRow.addView(screenshotButton, buttonParams(spacing));
        }

        if (options.isTakeRecordingButtonVisible() && Boolean.TRUE.equals(videoEnabled) && !noSession) {
            Button videoButton = createButton(activity, localizer.getString("Record video"), theme, spacing);
            videoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedbackView.this.actions.onVideoRequested();
                }
            });
            requestRow.addView(videoButton, buttonParams(spacing));
        }

        if (requestRow.getChildCount() > 0) {
            content.addView(requestRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        form.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(form, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // the drawing board hides itself when built
        board = new DrawingBoardLayout(activity, localizer, screenshot, theme, this);
        addView(board, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static EditText createField(Activity activity, int textColor) {
        EditText field = new EditText(activity);
        field.setTextColor(textColor);
        // the hint in the text colour at half opacity
        field.setHintTextColor((textColor & 0x00FFFFFF) | 0x80000000);
        DisplayUtils.tintCursor(field, textColor);
        return field;
    }

    private static Button createButton(Activity activity, String text, FeedbackTheme theme, int padding) {
        // No icons: the button shows its word.
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(theme.getHeaderTextColor());
        button.setBackgroundColor(theme.getHeaderBackgroundColor());
        button.setPadding(2 * padding, padding, 2 * padding, padding);
        return button;
    }

    private static LinearLayout.LayoutParams buttonParams(int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    /**
     * Black or white, whichever reads better on the background.
     */
    private static int textColorOn(int background) {
        int luminance = (Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114) / 1000;
        return luminance < 128 ? Color.WHITE : Color.BLACK;
    }

    public String getDescription() {
        return descriptionField.getText().toString();
    }

    /**
     * The email entered in the form.
     */
    public String getEmail() {
        return emailField.getText().toString();
    }

    /**
     * Attributes the form adds to the session attributes. The form has no fields beyond text and
     * email, so the map is empty.
     */
    public Map<String, String> getMetadata() {
        return new HashMap<String, String>();
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    /**
     * True when there is no screenshot or the user removed it.
     */
    public boolean hasNoScreenshot() {
        return noScreenshot;
    }

    /**
     * Enables send again after a refused attempt.
     */
    public void enableSend() {
        header.enableSend();
    }

    /**
     * May be called from any thread; the form is updated on the UI thread.
     */
    public void setScreenshot(final Bitmap bitmap) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screenshot = bitmap;
                noScreenshot = bitmap == null;
                thumbnail.setImageBitmap(bitmap);
                screenshotRow.setVisibility(bitmap != null ? VISIBLE : GONE);
                board.setImage(bitmap);
            }
        });
    }

    public boolean isEditorVisible() {
        return board.getVisibility() == VISIBLE;
    }

    /**
     * Leaves the drawing board and shows the form again.
     */
    public void closeEditor() {
        board.hide();
        form.setVisibility(VISIBLE);
    }

    /**
     * Leaves the form for the drawing board with the current screenshot.
     */
    public void openEditor() {
        board.setImage(screenshot);
        form.setVisibility(GONE);
        board.show();
    }

    /**
     * Takes the sketch into the screenshot. The board is captured at once, before a new layout
     * pass can drop the size of the just hidden board.
     */
    public void applyEdits() {
        Bitmap edited = board.captureBitmap();
        board.clear();
        closeEditor();
        setScreenshot(edited);
    }

    /**
     * Keeps the form clear of the status and navigation bars when the window lays it out behind
     * them. Measured after the next layout pass.
     */
    public void updateInsets(Activity activity) {
        final Window window = activity.getWindow();
        final int navigationBarHeight = SystemBars.getNavigationBarHeight(activity);
        post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                getLocationInWindow(location);
                int windowHeight = window.getDecorView().getHeight();
                int top = Math.max(0, SystemBars.getStatusBarHeight(window) - location[1]);
                int bottom = Math.max(0, location[1] + getHeight() - (windowHeight - navigationBarHeight));
                form.setPadding(0, top, 0, bottom);
            }
        });
    }

    @Override
    public void onCloseClicked(View v) {
        actions.onCancelClicked(v);
    }

    @Override
    public void onSendClicked(View v) {
        actions.onSendClicked(v);
    }

    @Override
    public void closeDrawingBoard() {
        actions.onEditCancelled();
    }

    @Override
    public void applyDrawing() {
        actions.onEditApplied();
    }

    @Override
    public void discardDrawing() {
        board.clear();
    }
}
