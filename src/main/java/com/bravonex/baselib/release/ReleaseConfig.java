package com.bravonex.baselib.release;

import android.graphics.Bitmap;

/** Settings of the release build that the bitmap code shares. */
public final class ReleaseConfig {
    /** The pixel format of the bitmaps the app creates. */
    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private ReleaseConfig() {
    }
}
