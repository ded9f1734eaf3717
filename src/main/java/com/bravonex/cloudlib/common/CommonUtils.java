package com.bravonex.cloudlib.common;

import android.content.Context;

import com.bravonex.app.common.util.DisplayUtils;

/**
 * The screen width in pixels, as the store lists size their rows by it (a missing class: written
 * from its caller).
 */
public class CommonUtils {
    public static int getScreenWidth(Context context) {
        return DisplayUtils.getScreenWidth(context);
    }
}
