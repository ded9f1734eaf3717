package com.bravonex.baselib.config;

import android.content.Context;
import android.content.res.Resources;

/** Screen measures: the height of the system navigation bar (0 where the system has none). */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
