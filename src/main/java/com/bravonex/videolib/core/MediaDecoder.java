/*
 * prepare must run before the getters; until then they return 0 and false. It opens a
 * MediaMetadataRetriever on the path, reads each value as an integer through parse, swaps width
 * and height for quarter-turned video, and keeps the retriever until release.
 */
package com.bravonex.videolib.core;

import android.media.MediaMetadataRetriever;

/**
 * Reads a video file's duration (ms), frame size and whether it has sound from its container;
 * all are 0 (false) when the file can't be read.
 */
public class MediaDecoder {
    private final String path;
    private MediaMetadataRetriever retriever;
    private int duration;
    private int width;
    private int height;
    private boolean hasAudio;

    public MediaDecoder(String path) {
        this.path = path;
    }

    public void prepare() {
        retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // If setDataSource throws, the catch leaves every value at 0 or false; a value read
            // before a later failure keeps what was read.
            duration = parse(MediaMetadataRetriever.METADATA_KEY_DURATION);
            width = parse(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height = parse(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (parse(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 != 0) { // shown turned, as ffmpeg decodes it
                int stored = width;
                // A 1920 x 1080 clip stored with rotation 90 or 270 reports 1080 x 1920, while
                // rotation 180 keeps 1920 x 1080.
                width = height;
                height = stored;
            }
            hasAudio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private int parse(int key) {
        String value = retriever.extractMetadata(key);
        try {
            // Missing and non-numeric metadata both count as 0.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            // Clearing the field makes a second release do nothing.
            retriever = null;
        }
    }
}
