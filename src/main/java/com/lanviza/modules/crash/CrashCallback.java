/*
 * Receives a crash either as a thread and throwable or as message and stack-trace text.
 */
package com.lanviza.modules.crash;

public interface CrashCallback {

    void didCrash(Thread thread, Throwable throwable);

    void didCrash(String message, String stackTrace);
}
