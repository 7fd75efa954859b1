package com.lanviza.core.autoupdate;

public interface AutoUpdateListener {

    /**
     * The update flow ended with the given status (101 = the update could not be started).
     */
    void onUpdateFinished(int status);

    void onDownloadStarted();
}
