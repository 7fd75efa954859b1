/*
 * Persists each crash report as a JSON object of string pairs under a per-session directory, then
 * hands it to ApiClient.sendCrashLog with a callback tied to the file's path. report() writes and
 * then sends, while start() scans every session directory under the root for crash-*.json files,
 * parses each back into a map and sends it. The static sending set is shared by all instances and
 * keyed on absolute path. It is cleared per path in onFinish, so a file already in flight is not
 * posted again by a concurrent start().
 */
package com.lanviza.modules.crash;

import android.util.Log;

import com.lanviza.SdkInfo;
import com.lanviza.library.http.HttpParams;
import com.lanviza.network.ApiClient;
import com.lanviza.network.FileDeletingCallback;
import com.lanviza.utils.common.FilePaths;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Stores each crash report as a file in the session's directory and posts it (CRASH_LOG); the
 * file is deleted once the server answers "ok", so a report lost with the process is sent again
 * by the next start().
 */
public class CrashReporter {

    /**
     * start() filters on PREFIX and SUFFIX, so changing either leaves files written under the old
     * names unsent.
     */
    private static final String PREFIX = "crash-";
    private static final String SUFFIX = ".json";

    /**
     * Reports posted and not yet answered, so start() does not send them twice.
     */
    private static final Set<String> sending = Collections.synchronizedSet(new HashSet<String>());

    private final ApiClient client;
    private final String filesDir;

    public CrashReporter(ApiClient client, String filesDir) {
        this.client = client;
        this.filesDir = filesDir;
    }

    /**
     * Combining wall-clock millis with nanoTime keeps two reports made in the same millisecond
     * apart, giving names like crash-<millis>-<nanos>.json.
     */
    static String newFileName() {
        return PREFIX + System.currentTimeMillis() + "-" + System.nanoTime() + SUFFIX;
    }

    /**
     * Resends the reports stored by earlier runs.
     */
    public void start() {
        // listFiles returns null when the root is missing or is not a directory, meaning nothing
        // has been stored yet.
        File[] sessionDirs = new File(FilePaths.getRootDir(filesDir)).listFiles();
        if (sessionDirs == null) {
            return;
        }
        for (File sessionDir : sessionDirs) {
            File[] files = sessionDir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Only regular files with the crash- prefix and .json suffix are resent; any other
                // file in a session directory is left alone.
                if (file.isFile() && file.getName().startsWith(PREFIX) && file.getName().endsWith(SUFFIX)) {
                    try {
                        send(file, read(file));
                    } catch (IOException | JSONException e) {
                        Log.d(SdkInfo.sdkName, "Dropping unreadable crash report " + file, e);
                        file.delete();
                    }
                }
            }
        }
    }

    public void report(String sessionId, Map<String, String> params) {
        // params is changed in place, so the caller's map gains sessionToken; with a null
        // sessionId no token is added.
        if (sessionId != null) {
            params.put("sessionToken", sessionId);
        }
        File dir = new File(FilePaths.getSessionDir(filesDir, sessionId));
        File file = new File(dir, newFileName());
        try {
            dir.mkdirs();
            // The result of mkdirs is ignored; a directory that could not be made surfaces as the
            // IOException from the write.
            write(file, new JSONObject(params).toString());
        } catch (IOException e) {
            Log.d(SdkInfo.sdkName, "Could not store crash report", e);
        }
        // The report is sent even when storing failed, so it still goes out once but cannot be
        // resent after a restart.
        send(file, params);
    }

    private void send(File file, Map<String, String> params) {
        final String path = file.getAbsolutePath();
        // add returns false when the path is already in flight, for example when start() finds a
        // file that report() has just posted.
        if (!sending.add(path)) {
            return;
        }
        client.sendCrashLog(new HttpParams(params), new FileDeletingCallback(false, path) {
            @Override
            public void onFinish() {
                // The path is freed only after the parent callback's own handling, so a later
                // start() may post the file again if it still exists.
                super.onFinish();
                sending.remove(path);
            }
        });
    }

    private static Map<String, String> read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Every value is read back with optString, so the map holds strings just as write() stored
        // them.
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        Map<String, String> params = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put(key, json.optString(key));
        }
        return params;
    }

    private static void write(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
