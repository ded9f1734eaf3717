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

    /** A time in milliseconds as mm:ss.SSS, or h:mm:ss.SSS from an hour on (ffmpeg's time syntax); 61500 gives "01:01.500". */
    public static String format(long millis) {
        long ms = Math.max(0, millis);
        long hours = ms / 3600000;
        String time = String.format(Locale.US, "%02d:%02d.%03d", ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
        return hours > 0 ? hours + ":" + time : time;
    }
}
