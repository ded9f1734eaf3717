package com.bravonex.app.videogrid;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Limits of the video grid.
 */
public class VideoGridUtils {
    /** The editor lays out video clips (the video grid), not photos. */
    public static boolean isEnabled() {
        return ImageContainer.getInstance().isVideoGridMode();
    }

    /** The video edit fits its clips in their cells (the container's fit-video-edit state). */
    public static boolean isFitMode() {
        return ImageContainer.getInstance().isFitVideoEdit();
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

    /** The video grid's length in whole seconds (rounded up): its longest clip, as the clips play together. */
    public static int getDuration() {
        float longest = 0;
        for (ImageParams params : clips()) {
            longest = Math.max(longest, params.adjustment.duration);
        }
        return (int) Math.ceil(longest / 1000f);
    }

    /** The video grid's length in sequential play, in whole seconds (rounded up): its clips one after another. */
    public static int getSequentialDuration() {
        float total = 0;
        for (ImageParams params : clips()) {
            total += params.adjustment.duration;
        }
        return (int) Math.ceil(total / 1000f);
    }

    /** The grid's items that are clips (they carry their CropResult). */
    private static List<ImageParams> clips() {
        List<ImageParams> clips = new ArrayList<>();
        ImageParams[] images = ImageContainer.getInstance().getImages();
        for (int i = 0; images != null && i < images.length; i++) {
            if (images[i] != null && images[i].hasExtra()) {
                clips.add(images[i]);
            }
        }
        return clips;
    }

    /** The first frame of the clip of params (of its cut once trimmed, as the cell plays it), or null when it cannot be read. */
    public static Bitmap getFrameBitmap(ImageParams params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params.adjustment != null && params.adjustment.path != null ? params.adjustment.path
                    : params.path != null ? params.path : params.name);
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
