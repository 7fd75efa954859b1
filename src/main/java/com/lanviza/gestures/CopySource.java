/*
 * Marks a copy as taken from the window or from a SurfaceView; parse needs an exact constant name.
 */
package com.lanviza.gestures;

enum CopySource {
    WINDOW,
    SURFACE;

    public static CopySource parse(String mode) {
        return Enum.valueOf(CopySource.class, mode);
    }
}
