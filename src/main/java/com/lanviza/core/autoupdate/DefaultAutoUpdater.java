package com.lanviza.core.autoupdate;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * Keeps the update reply for the session listeners and does not start an update itself.
 */
public class DefaultAutoUpdater implements AutoUpdater {

    private volatile JSONObject info;

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void handleResponse(JSONObject json) {
        info = json;
    }

    @Override
    public void setUpdateInfo(Activity activity, Context context) {
    }

    @Override
    public JSONObject getInfo() {
        return info;
    }
}
