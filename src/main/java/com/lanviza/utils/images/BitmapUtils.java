package com.lanviza.utils.images;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    private static final int JPEG_QUALITY = 80;

    /**
     * JPEG at quality 80, or null without a bitmap.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        return compress(bitmap, JPEG_QUALITY);
    }

    public static byte[] compress(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * True when every pixel is black (or fully transparent).
     */
    public static boolean isBlack(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                if ((pixel & 0x00FFFFFF) != 0 && (pixel >>> 24) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * GL pixels (RGBA bytes read as little-endian ints, rows bottom-up) to ARGB rows top-down.
     * Null when there are fewer pixels than width * height.
     */
    public static int[] toArgbPixels(int[] rgba, int width, int height) {
        if (rgba == null || width <= 0 || height <= 0 || rgba.length < width * height) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int source = (height - 1 - y) * width;
            int target = y * width;
            for (int x = 0; x < width; x++) {
                int p = rgba[source + x];
                // ABGR -> ARGB: swap red and blue
                argb[target + x] = (p & 0xFF00FF00) | ((p & 0x00FF0000) >>> 16) | ((p & 0x000000FF) << 16);
            }
        }
        return argb;
    }
}
