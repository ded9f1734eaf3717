package com.bravonex.app.common;

import com.bravonex.baselib.config.CrashReporter;

/**
 * Breadcrumbs for crash reports: screen events and the tracker tag the image library sets.
 */
public class BugTracker {
    private static String tracker;

    public static void setTracker(String name) {
        tracker = name;
    }

    public static String getTracker() {
        return tracker;
    }

    public static void track(String event) {
        CrashReporter.logMessage(tracker == null ? event : tracker + ": " + event);
    }

    public static void log(String message) {
        track(message);
    }
}
