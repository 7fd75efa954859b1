package com.lanviza.core.files;

import java.io.File;

public class DirectoryUtils {

    /**
     * Deletes the directory with everything in it; returns whether it is gone.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }
}
