/*
 * Uses the reply stored by the superclass: setUpdateInfo reads its url and asks the system to view
 * it. It tells the listener either that the download started or, when there is no url, no context
 * or no activity to handle it, that the update failed.
 */
package com.lanviza.core.autoupdate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the new build's download URL from the update reply and reports the outcome.
 */
public class ListenerAutoUpdater extends DefaultAutoUpdater {

    static final int STATUS_FAILED = 101;
    private static final String KEY_URL = "url";

    private final AutoUpdateListener listener;

    public ListenerAutoUpdater(AutoUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void setUpdateInfo(Activity activity, Context context) {
        String url = getInfo() != null ? getInfo().optString(KEY_URL, null) : null;
        // An Activity is preferred, and the plain context is the fallback.
        Context starter = activity != null ? activity : context;
        if (url == null || starter == null) {
            listener.onUpdateFinished(STATUS_FAILED);
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A non-Activity context can only start an activity in a new task.
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            starter.startActivity(intent);
            listener.onDownloadStarted();
        } catch (ActivityNotFoundException e) {
            listener.onUpdateFinished(STATUS_FAILED);
        }
    }
}
