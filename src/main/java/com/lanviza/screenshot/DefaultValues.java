/*
 * Holds the zero used as the lower clamp when hidden regions are painted black.
 */
package com.lanviza.screenshot;

public class DefaultValues {
    public static final int ZERO = 0;
}
