/*
 * Each method reads the display metrics of the context's resources afresh, so results follow
 * configuration changes such as rotation. Dp values become pixels by multiplying by the density,
 * and pixel sizes become dp by dividing by it.
 */
package com.bravonex.app.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Conversions between dp and pixels, and the screen size.
 */
public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel. For example, at density 2.75, 10 dp is 27.5 px, which
        // becomes 28.
        return Math.round(toPx(context, dp));
    }

    public static int dpToPx(Context context, int dp) {
        return dpToPx(context, (float) dp);
    }

    public static float toPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Rounds to the nearest dp. For example, 1080 px at density 2.625 is 411.43, so the result
        // is 411.
        return Math.round(metrics.widthPixels / metrics.density);
    }

    /** The screen's width in dp when held upright: the shorter side. */
    public static int getPortraitWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
    }
}
