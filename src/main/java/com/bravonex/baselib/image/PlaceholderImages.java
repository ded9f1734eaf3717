package com.bravonex.baselib.image;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * The plain placeholder shown while a thumbnail loads or when there is none: one grey square.
 */
public class PlaceholderImages {
    private static final int COLOR = 0xFFBDBDBD;
    private static Bitmap bitmap;

    public static Drawable getDefaultPlaceholder() {
        return new ColorDrawable(COLOR);
    }

    public static synchronized Bitmap getDefaultBitmap() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLOR);
        }
        return bitmap;
    }
}
