package com.bravonex.imagelib.util;

import android.graphics.Bitmap;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.imagelib.ImageLibPaths;

/**
 * Bitmap helpers of the crop tools: a creation that answers null when memory runs out, and a
 * recycle that skips null or already recycled bitmaps.
 */
public final class BitmapProcessor {

    private BitmapProcessor() {
    }

    /** The image library's root folder, with a trailing separator, for the app's context. */
    public static String getRootPath() {
        return ImageLibPaths.FilterAnalytics.getRootPath(TheApplication.getAppContext());
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        if (width <= 0 || height <= 0) return null;
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        }
    }

    /** A copy of bitmap scaled down by sampleSize on each side (at least 1 px), or null. */
    public static Bitmap process(Bitmap bitmap, int sampleSize) {
        if (bitmap == null || bitmap.isRecycled() || sampleSize < 1) return null;
        try {
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / sampleSize),
                    Math.max(1, bitmap.getHeight() / sampleSize), true);
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
