package com.lanviza.feedback.ui;

import android.view.View;

/**
 * What the feedback form asks of its activity.
 */
public interface FeedbackActions {

    void onCancelClicked(View v);

    void onScreenshotRequested();

    void onVideoRequested();

    void onSendClicked(View v);

    void onEditScreenshotClicked(View v);

    void onScreenshotRemoved();

    void onEditCancelled();

    void onEditApplied();
}
