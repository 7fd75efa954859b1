package com.lanviza.modules.crash;

import android.text.format.DateUtils;
import android.util.Log;

import com.lanviza.SdkInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The process's uncaught-exception handler: hands the crash to the callback, then to the handler
 * that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;

    private final CrashCallback callback;
    private volatile String dir;
    private volatile String sessionId;
    private Thread.UncaughtExceptionHandler previous;

    private CrashHandler(CrashCallback callback, String dir) {
        this.callback = callback;
        this.dir = dir;
    }

    /**
     * True while the SDK's handler is the process's default handler.
     */
    public static synchronized boolean isEnabled() {
        return instance != null && Thread.getDefaultUncaughtExceptionHandler() == instance;
    }

    public static synchronized void enable(CrashCallback callback, String dir) {
        CrashHandler handler = new CrashHandler(callback, dir);
        if (instance != null) {
            handler.sessionId = instance.sessionId;
        }
        handler.setAsDefault();
    }

    public static synchronized void disable() {
        if (instance == null) {
            return;
        }
        if (Thread.getDefaultUncaughtExceptionHandler() == instance) {
            Thread.setDefaultUncaughtExceptionHandler(instance.previous);
        }
        instance = null;
    }

    /**
     * Points an enabled handler at the session's directory and puts it back on top when the app
     * replaced it. Does nothing while crash reporting is disabled.
     */
    public static synchronized void install(String dir, String sessionId) {
        if (instance == null) {
            return;
        }
        instance.dir = dir;
        instance.sessionId = sessionId;
        if (Thread.getDefaultUncaughtExceptionHandler() != instance) {
            instance.setAsDefault();
        }
    }

    private void setAsDefault() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CrashHandler) {
            // never chain to an SDK handler, only to the app's one
            previous = ((CrashHandler) current).previous;
        } else {
            previous = current;
        }
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            callback.didCrash(thread, throwable);
        } catch (Throwable t) {
            Log.e(SdkInfo.sdkName, "Crash report failed, keeping the stack trace", t);
            store(throwable);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    /**
     * Stores the crash in the directory the way CrashReporter stores its reports, so it is sent
     * on the next start.
     */
    private void store(Throwable throwable) {
        OutputStream out = null;
        try {
            JSONObject report = new JSONObject();
            report.put("message", String.valueOf(throwable.getMessage()));
            report.put("stackTrace", Log.getStackTraceString(throwable));
            report.put("timestamp", String.valueOf(System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS));
            if (sessionId != null) {
                report.put("sessionToken", sessionId);
            }
            File directory = new File(dir);
            directory.mkdirs();
            out = new FileOutputStream(new File(directory, CrashReporter.newFileName()));
            out.write(report.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
