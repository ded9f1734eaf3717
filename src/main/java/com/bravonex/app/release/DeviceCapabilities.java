package com.bravonex.app.release;

import android.app.ActivityManager;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Tells devices that can render at the large output sizes from their memory class and cores.
 */
public class DeviceCapabilities {

    /** At least 256 MB of heap for the app. */
    public static boolean isHighEnd(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.getMemoryClass() >= 256;
    }

    /** High-end memory and at least four cores. */
    public static boolean isHighPerformance(Context context) {
        return isHighEnd(context) && Runtime.getRuntime().availableProcessors() >= 4;
    }

    /** Settings of the saved picture (SettingActivity): an extra high-resolution size, the 2048 size, PNG. */
    public static final String PREF_HIGH_RES_SAVE = "high_res_save";
    public static final String PREF_MAX_RES_SAVE = "max_res_save";
    public static final String PREF_PNG_FORMAT = "png_format";

    public static boolean isHighResSaveEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_HIGH_RES_SAVE, false);
    }

    public static boolean isMaxResSaveEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_MAX_RES_SAVE, false);
    }

    public static boolean isPngFormat(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PNG_FORMAT, false);
    }
}
