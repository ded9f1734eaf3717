package com.bravonex.app.release;

import android.graphics.Bitmap;

import com.bravonex.app.utils.svgmask.SvgMaskRenderer;

/**
 * Holds the bitmap of one free-layout photo while it is loaded and filtered: the photo of params
 * decoded to fit width x height.
 */
public class FreeBitmapItem {
    public final int width;
    public final int height;
    public final ImageParams params;
    public Bitmap bitmap;
    /** A small copy of the photo (custom grid cells show it until the photo is set). */
    public Bitmap thumbnail;
    /** The mask placement a custom grid cell keeps when it is given again; null keeps the cell's. */
    public SvgMaskRenderer.SVGMaskConfig transformData;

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
