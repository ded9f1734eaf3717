/*
 * Reports whether the device runs Android 7.0 (API 24) or newer.
 */
package com.bravonex.baselib.config;

import android.os.Build;

public class VersionUtils {

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
