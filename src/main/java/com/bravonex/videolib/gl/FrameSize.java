package com.bravonex.videolib.gl;

/** The size of a video frame in pixels. */
public class FrameSize {
    public final int width;
    public final int height;

    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
