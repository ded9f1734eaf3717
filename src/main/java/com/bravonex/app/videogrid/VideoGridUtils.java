package com.bravonex.app.videogrid;

/**
 * Limits of the video grid.
 */
public class VideoGridUtils {
    /** Longest clip a video grid takes, in ms (the crop screen's default limit). */
    public static long getMaxRecordDuration() {
        return 30000L;
    }
}
