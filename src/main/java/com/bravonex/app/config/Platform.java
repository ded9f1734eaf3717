package com.bravonex.app.config;

import com.bravonex.baselib.AppConfig;

/**
 * The hosts and timeouts ApiClient builds its services with.
 */
public class Platform {

    public static String getProductionHost() {
        return AppConfig.INSTANCE.getApiUrl();
    }

    public static String getProductionCdnHost() {
        return AppConfig.INSTANCE.getCdnApiUrl();
    }

    public static String getDevCdnHost() {
        return AppConfig.INSTANCE.getDevApiUrl();
    }

    /** The local mock server is a developer's own machine: never used by a build. */
    public static boolean isEnableDevLocalMockServer() {
        return false;
    }

    public static boolean isUseDevServer() {
        return AppConfig.isDebug();
    }

    public static long getTimeoutSeconds() {
        return 30L;
    }
}
