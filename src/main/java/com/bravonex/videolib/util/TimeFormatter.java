package com.bravonex.videolib.util;

import java.util.Locale;

/**
 * Formats media durations for labels.
 */
public class TimeFormatter {

    /** A duration in milliseconds as m:ss, or h:mm:ss from an hour on; 61500 gives "1:01". */
    public static String formatDuration(int millis) {
        long seconds = Math.max(0, millis) / 1000L;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
