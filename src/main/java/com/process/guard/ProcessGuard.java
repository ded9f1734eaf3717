package com.process.guard;

import android.content.Context;

import com.bravonex.baselib.common.ProcessCheck;

/**
 * Decides which of the app's processes skip the app-wide setup: all but the main, video-edit and
 * monitor processes.
 */
public class ProcessGuard {
    public static boolean shouldSkipInit(Context context) {
        return !(ProcessCheck.isMainProcess() || ProcessCheck.isVideoEditProcess() || ProcessCheck.isMonitorProcess());
    }
}
