package com.bravonex.app.videogrid;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageParams;

/**
 * Limits of the video grid.
 */
public class VideoGridUtils {
    /** The editor lays out video clips (the video grid), not photos. */
    public static boolean isEnabled() {
        return ImageContainer.getInstance().isVideoGridMode();
    }

    /** Longest clip a video grid takes, in ms (the crop screen's default limit). */
    public static long getMaxRecordDuration() {
        return 30000L;
    }

    /** Longest part of a clip the crop screen lets a video grid keep, in ms. */
    public static long getMaxClipMs() {
        return getMaxRecordDuration();
    }

    /** Whether clips longer than 30 s may be kept (wider thumbnail steps on the crop screen). */
    public static boolean isLongVideoEnabled() {
        return getMaxClipMs() > 30000L;
    }

    /** The first frame of the clip of params, or null when it cannot be read. */
    public static Bitmap getFrameBitmap(ImageParams params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params.path != null ? params.path : params.name);
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
