package com.bravonex.app.release;

import android.graphics.Bitmap;

/**
 * Holds the bitmap of one free-layout photo while it is loaded and filtered: the photo of params
 * decoded to fit width x height.
 */
public class FreeBitmapItem {
    public final int width;
    public final int height;
    public final ImageParams params;
    public Bitmap bitmap;

    public FreeBitmapItem(int width, int height, ImageParams params) {
        this.width = width;
        this.height = height;
        this.params = params;
    }

    /** Decodes the photo on first use. */
    public Bitmap getBitmap() {
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = BitmapLoader.getInstance().load(params, height, width, false);
        }
        return bitmap;
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
