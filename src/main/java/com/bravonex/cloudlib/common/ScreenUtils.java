package com.bravonex.cloudlib.common;

import android.content.Context;

import com.bravonex.app.common.util.DisplayUtils;

/**
 * The screen width in pixels for the template grids (a missing class: written from its callers).
 */
public class ScreenUtils {
    public static int getScreenWidth(Context context) {
        return DisplayUtils.getScreenWidth(context);
    }
}
