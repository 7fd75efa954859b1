package com.lanviza.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lanviza.util.views.Screenshot;

import org.json.JSONObject;

import java.io.File;

/**
 * A module of the session: told about the server's start reply and the other session events. Every
 * call does nothing unless a module overrides it.
 */
public abstract class ServerCommand {

    /**
     * The server's start reply.
     */
    public void onSessionStart(Context context, JSONObject json) {
    }

    public void onContext(Context context) {
    }

    public void onStopping() {
    }

    public void onOffline() {
    }

    public void onException(Throwable throwable) {
    }

    public void onUserId(String userId) {
    }

    public void onAttachFile(File file) {
    }

    /**
     * The screenshot may be null.
     */
    public void onCrash(Context context, Screenshot screenshot) {
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
