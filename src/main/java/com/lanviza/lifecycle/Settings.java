/*
 * Receives the application's activity lifecycle callbacks and passes each one on unchanged to a
 * single ServerCommand. It also remembers, through a weak reference, the activity most recently
 * created, started or resumed. The weak reference lets a finished activity be collected, so
 * getCurrentActivity can return null.
 */
package com.lanviza.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity in front and forwards every activity event to its listener.
 */
public class Settings implements Application.ActivityLifecycleCallbacks {

    /**
     * The application context, so holding it does not keep an activity alive.
     */
    private final Context appContext;
    private final ServerCommand listener;
    /**
     * Starts empty, so getCurrentActivity returns null until the first activity is created.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public Settings(Context context, ServerCommand listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * The activity last created or resumed; null when none is known or it was collected.
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * The application context, for the auto updater's download.
     */
    public Context getAppContext() {
        return appContext;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
        listener.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        listener.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        listener.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pausing or stopping leaves the tracked activity in place; only destruction clears it.
        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        listener.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        listener.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the tracked one, so destroying an activity
        // in the back keeps the front one.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
        listener.onActivityDestroyed(activity);
    }
}
