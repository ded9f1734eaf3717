package com.bravonex.app.release;

import android.app.ActivityManager;
import android.content.Context;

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
}
