package com.lanviza.util.views;

import android.graphics.Bitmap;

/**
 * A captured bitmap with the view tree it was taken from (may be null).
 */
public class Screenshot {

    private final Bitmap bitmap;
    private final ViewHierarchy hierarchy;

    public Screenshot(Bitmap bitmap, ViewHierarchy hierarchy) {
        this.bitmap = bitmap;
        this.hierarchy = hierarchy;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ViewHierarchy getHierarchy() {
        return hierarchy;
    }

}
