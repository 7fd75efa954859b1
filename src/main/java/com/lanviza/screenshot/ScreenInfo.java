package com.lanviza.screenshot;

/**
 * Raw frame read from GL: RGBA pixels, rows from the bottom up.
 */
public class ScreenInfo {

    private final int[] pixels;
    private final int width;
    private final int height;

    public ScreenInfo(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public int[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

}
