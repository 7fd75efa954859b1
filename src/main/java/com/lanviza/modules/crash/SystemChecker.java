package com.lanviza.modules.crash;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.lanviza.lifecycle.ServerCommand;

import org.json.JSONObject;

/**
 * Network state for the start request: whether the device is online, and how long events have
 * been kept offline since the last failed start.
 */
public class SystemChecker extends ServerCommand {

    private volatile long offlineSince = 0;

    /**
     * True when the device has a connected network.
     */
    public boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // no ACCESS_NETWORK_STATE
            return false;
        }
    }

    /**
     * Milliseconds since the SDK went offline, 0 while online.
     */
    public long getOfflineMillis(Context context) {
        long since = offlineSince;
        return since == 0 ? 0 : SystemClock.elapsedRealtime() - since;
    }

    @Override
    public void onSessionStart(Context context, JSONObject json) {
        offlineSince = 0;
    }

    @Override
    public void onOffline() {
        if (offlineSince == 0) {
            offlineSince = SystemClock.elapsedRealtime();
        }
    }
}
