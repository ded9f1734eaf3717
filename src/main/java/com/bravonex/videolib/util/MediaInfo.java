package com.bravonex.videolib.util;

import com.bravonex.videolib.core.MediaDecoder;

/**
 * A video file (path) and a time in it (timeMs): the crop screen's whole clip, or one thumbnail
 * of its strip. load reads the clip's duration.
 */
public class MediaInfo {
    public String path;
    public int timeMs;
    private MediaDecoder decoder;

    /** Reads the file at path; width and height are the frame size wanted, -1 for the file's own. */
    public void load(String path, int width, int height) {
        this.path = path;
        release();
        decoder = new MediaDecoder(path);
        decoder.prepare();
    }

    /** The duration in ms, 0 before load or for an unreadable file. */
    public int getDuration() {
        return decoder == null ? 0 : decoder.getDuration();
    }

    public void release() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }
}
