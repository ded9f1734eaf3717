package com.bravonex.cloudlib.common;

import android.content.res.Resources;

/**
 * dp to pixels for the template and store screens (a missing class: written from its callers).
 */
public class UIUtils {
    public static int dpToPx(Resources resources, float dp) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }
}
