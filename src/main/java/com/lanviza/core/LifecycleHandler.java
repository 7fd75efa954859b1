/*
 * Counts started activities to tell when the app comes forward or goes to the background, and
 * calls LanviZaCore at those two edges. Every activity callback is then forwarded to the module
 * registry. On resume it also retries a pending feedback dialog and starts a session if feedback
 * waits for one. On pause it hides the feedback form.
 */
package com.lanviza.core;

import android.app.Activity;
import android.os.Bundle;

import com.lanviza.feedback.shake.ShakeFeedbackManager;
import com.lanviza.lifecycle.ServerCommand;

/**
 * Turns activity events into app foreground/background changes for LanviZaCore and hands them on
 * to the modules.
 */
class LifecycleHandler extends ServerCommand {

    private final LanviZaCore core;
    private int startedActivities = 0;

    LifecycleHandler(LanviZaCore core) {
        this.core = core;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        core.getModuleRegistry().onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // Only going from 0 to 1 counts as coming forward. When one activity opens another, the
        // new one starts before the old one stops, so the count does not drop to zero between
        // them.
        if (startedActivities == 1) {
            core.onAppForeground();
        }
        core.getModuleRegistry().onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ShakeFeedbackManager form = core.getFeedbackForm();
        if (form != null) {
            form.retryFeedbackDialog();
        }
        // Feedback waiting for a session (a video request) starts one.
        if (core.hasPendingFeedback()) {
            core.startSessionInternal(activity, core.appToken, true);
        }
        core.getModuleRegistry().onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        core.hideFeedbackForm();
        core.getModuleRegistry().onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Ignores a stop with no matching start, such as for an activity started before this
        // handler was registered, so the count never goes negative and no false background is
        // reported.
        if (startedActivities > 0) {
            startedActivities--;
            if (startedActivities == 0) {
                core.onAppBackground();
            }
        }
        core.getModuleRegistry().onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        core.getModuleRegistry().onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        core.getModuleRegistry().onActivityDestroyed(activity);
    }
}
