package com.lanviza.utils.common;

import java.io.File;

/**
 * Directories below the SDK's files dir.
 */
public class FilePaths {

    static final String ROOT = "lanviza";
    static final String NO_SESSION = "nosession";

    /**
     * The directory of one session, or of the time before a session id exists when it is null.
     */
    public static String getSessionDir(String filesDir, String sessionId) {
        File dir = new File(new File(filesDir, ROOT), sessionId != null ? sessionId : NO_SESSION);
        return dir.getAbsolutePath();
    }

    /**
     * The directory that holds all session directories.
     */
    public static String getRootDir(String filesDir) {
        return new File(filesDir, ROOT).getAbsolutePath();
    }
}
