package com.bravonex.baselib.config.report;

import com.bravonex.baselib.config.Logger;

/** Reports a subscription: where the premium page was opened, the plan (1 annual, 2 monthly), the device. */
public final class SubscribeReporter {
    private SubscribeReporter() {
    }

    public static void report(int source, int plan, String deviceId) {
        Logger.info("subscribe source=" + source + " plan=" + plan + " device=" + deviceId);
    }

    public static void report(int source, int plan, byte deviceType) {
        Logger.info("subscribe source=" + source + " plan=" + plan + " deviceType=" + deviceType);
    }
}
