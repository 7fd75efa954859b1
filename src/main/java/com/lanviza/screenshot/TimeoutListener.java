package com.lanviza.screenshot;

/**
 * Told when a capture took longer than allowed.
 */
public interface TimeoutListener {

    void onTimeout(long after);

}
