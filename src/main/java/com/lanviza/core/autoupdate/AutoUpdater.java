package com.lanviza.core.autoupdate;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * Handles the server's "build expired" reply (status 101).
 */
public interface AutoUpdater {

    boolean isBusy();

    void handleResponse(JSONObject json);

    void setUpdateInfo(Activity activity, Context context);

    JSONObject getInfo();
}
