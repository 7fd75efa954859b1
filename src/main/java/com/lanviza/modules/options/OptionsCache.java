/*
 * Writes the client's base URL to a fixed file in the given directory. The last value written is
 * kept in a static field, so a repeat call with the same URL skips the disk. The method is static
 * and synchronized, so all callers share one remembered value and only one writes at a time.
 */
package com.lanviza.modules.options;

import android.util.Log;

import com.lanviza.SdkInfo;
import com.lanviza.network.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the server URL the SDK talks to in a file of the files dir, rewritten only when it
 * changes.
 */
public class OptionsCache {

    private static final String FILE_NAME = "lanviza_server";
    private static String saved;

    public static synchronized void save(String dir, ApiClient client) {
        if (dir == null || client == null) {
            return;
        }
        String url = client.getBaseUrl();
        if (url == null || url.equals(saved)) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, FILE_NAME));
            out.write(url.getBytes(StandardCharsets.UTF_8));
            // saved is set only after a successful write, so a failed write is tried again on the
            // next call.
            saved = url;
        } catch (IOException e) {
            Log.d(SdkInfo.sdkName, "Could not cache the server URL", e);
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
