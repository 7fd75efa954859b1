package com.lanviza;

import org.json.JSONObject;

/**
 * Told about session start, stop and failure, and about auto-update progress.
 */
public interface SessionStateListener {

    void onSessionStarted(String sessionUrl);

    void onSessionStopped();

    void onSessionFailed();

    void onNoAutoUpdateAvailable();

    void onAutoUpdateAvailable(JSONObject updateInfo);

    void onAutoUpdateDownloadStarted();

    void onAutoUpdateDownloadFailed();

    void onAutoUpdateDismissed();
}
