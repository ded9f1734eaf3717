package com.bravonex.baselib.drawable;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** What an icon shows while its image loads: a plain grey square. */
public final class PlaceholderDrawables {
    private PlaceholderDrawables() {
    }

    public static Drawable getDefault() {
        return new ColorDrawable(0xFFBDBDBD);
    }
}
