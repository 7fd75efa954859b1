/*
 * Response handler that deletes local files or directories after a successful response, once the
 * body has been parsed as JSON. The deletion goes ahead only if the status field is "ok" or
 * ignoreStatus is set.
 */
package com.lanviza.network;

import com.lanviza.core.files.DirectoryUtils;
import com.lanviza.json.JsonObject;
import com.lanviza.library.http.ResponseHandler;

import java.io.File;

import org.json.JSONException;

public class FileDeletingCallback extends ResponseHandler {

    private String[] paths;
    private final boolean ignoreStatus;

    public FileDeletingCallback(boolean ignoreStatus, String... paths) {
        this.paths = paths;
        this.ignoreStatus = ignoreStatus;
    }

    @Override
    public void onSuccess(String text) {
        super.onSuccess(text);

        // With no paths there is nothing to delete, so the body is not parsed at all.
        if (null == paths || paths.length == 0) {
            return;
        }

        try {
            JsonObject json = new JsonObject(text);
            // A missing status field counts as "fail", so nothing is deleted unless ignoreStatus
            // is set.
            String status = json.optString("status", "fail");
            if (ignoreStatus || status.equals("ok")) {
                for (String path : paths) {
                    // Each path has its own try, so a failure on one path does not stop the
                    // remaining deletions.
                    try {
                        File file = new File(path);
                        if (file.exists() && file.isFile()) {
                            file.delete();
                        } else if (file.exists() && file.isDirectory()) {
                            // Directories are deleted with all their contents, while paths that do
                            // not exist are skipped.
                            DirectoryUtils.deleteRecursively(file);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }
}
