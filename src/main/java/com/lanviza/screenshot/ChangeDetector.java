package com.lanviza.screenshot;

import android.graphics.Bitmap;

/**
 * Remembers a fingerprint of one frame (size and a hash over all pixels) and tells whether a
 * later frame differs from it. The bitmap itself is not kept, so the caller may recycle it.
 */
class ChangeDetector {

    private final int width;
    private final int height;
    private final long hash;

    ChangeDetector(Bitmap bitmap) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.hash = hashPixels(bitmap);
    }

    boolean hasChanged(Bitmap bitmap) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            return true;
        }
        return hashPixels(bitmap) != hash;
    }

    private static long hashPixels(Bitmap bitmap) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int[] row = new int[w];
        // 64 bit FNV-1a over every pixel, one row at a time.
        long result = 0xcbf29ce484222325L;
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                result ^= row[x];
                result *= 0x100000001b3L;
            }
        }
        return result;
    }

}
