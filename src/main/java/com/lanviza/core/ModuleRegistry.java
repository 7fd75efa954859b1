/*
 * Fans every event out: each notify method and each activity callback loops over the registered
 * modules in registration order and calls the matching ServerCommand hook on each. It is a
 * ServerCommand itself, so LifecycleHandler forwards its activity callbacks here as to a single
 * module.
 */
package com.lanviza.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lanviza.lifecycle.ServerCommand;
import com.lanviza.util.views.Screenshot;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each session event to every registered module.
 */
public class ModuleRegistry extends ServerCommand {

    /**
     * Copy-on-write, so each loop walks a snapshot. A module registered during a callback does not
     * disturb that loop and only sees later events. Reads need no lock, and each write copies the
     * array.
     */
    private final List<ServerCommand> modules = new CopyOnWriteArrayList<>();

    /**
     * Duplicates are not checked, so a module registered twice gets every event twice. No method
     * here removes a module.
     */
    public void register(ServerCommand module) {
        modules.add(module);
    }

    /**
     * The same JSON object goes to each module in turn, so a change made by one module is seen by
     * the modules after it.
     */
    public void notifySessionStart(Context context, JSONObject json) {
        for (ServerCommand module : modules) {
            module.onSessionStart(context, json);
        }
    }

    public void notifyContext(Context context) {
        for (ServerCommand module : modules) {
            module.onContext(context);
        }
    }

    public void notifyStopping() {
        for (ServerCommand module : modules) {
            module.onStopping();
        }
    }

    public void notifyOffline() {
        for (ServerCommand module : modules) {
            module.onOffline();
        }
    }

    /**
     * An exception thrown by one module's hook ends the loop, so the modules after it miss that
     * event; this holds for every loop in this class.
     */
    public void recordException(Throwable throwable) {
        for (ServerCommand module : modules) {
            module.onException(throwable);
        }
    }

    public void setUserId(String userId) {
        for (ServerCommand module : modules) {
            module.onUserId(userId);
        }
    }

    public void attachFile(File file) {
        for (ServerCommand module : modules) {
            module.onAttachFile(file);
        }
    }

    public void notifyCrash(Context context, Screenshot screenshot) {
        for (ServerCommand module : modules) {
            module.onCrash(context, screenshot);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ServerCommand module : modules) {
            module.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ServerCommand module : modules) {
            module.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ServerCommand module : modules) {
            module.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ServerCommand module : modules) {
            module.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ServerCommand module : modules) {
            module.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ServerCommand module : modules) {
            module.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ServerCommand module : modules) {
            module.onActivityDestroyed(activity);
        }
    }
}
