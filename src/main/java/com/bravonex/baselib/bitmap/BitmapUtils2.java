package com.bravonex.baselib.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.File;

/**
 * Image file facts read without decoding the pixels, and bitmap measures for caches.
 */
public class BitmapUtils2 {

    /** Width and height of an image file, or null when it is not a readable image. */
    public static Pair<Integer, Integer> getDimension(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Pair<>(options.outWidth, options.outHeight);
    }

    /** The bytes the bitmap's pixels take, the size an LruCache of bitmaps counts. */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }
}
