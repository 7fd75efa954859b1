package com.lanviza.utils.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

/**
 * Makes drawables from images embedded in the code, as the SDK has no resources.
 */
public class DrawableLoader {

    /**
     * Decodes a Base64 encoded image (PNG, JPEG) into a drawable; null when it cannot be decoded.
     */
    public static Drawable fromBase64(Resources resources, String data) {
        byte[] bytes;
        try {
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(resources, bitmap);
    }
}
