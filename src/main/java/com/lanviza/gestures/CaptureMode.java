/*
 * Two capture modes; parse needs an exact constant name and throws otherwise.
 */
package com.lanviza.gestures;

public enum CaptureMode {
    SINGLE_USE,
    MULTIPLE_USE;

    public static CaptureMode parse(String mode) {
        return Enum.valueOf(CaptureMode.class, mode);
    }
}
