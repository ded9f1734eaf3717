package com.bravonex.baselib.common;

import com.bravonex.baselib.AppConfig;

/** Which build this is: a debug build talks to the staging server. */
public final class BuildEnv {
    private BuildEnv() {
    }

    public static boolean isDebug() {
        return AppConfig.INSTANCE.isDebug();
    }

    public static boolean isStaging() {
        return isDebug();
    }
}
