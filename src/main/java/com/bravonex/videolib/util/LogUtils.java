package com.bravonex.videolib.util;

import android.util.Log;

/**
 * Debug log of the video library's background work.
 */
public class LogUtils {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
