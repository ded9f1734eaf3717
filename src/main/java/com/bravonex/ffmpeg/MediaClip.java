/*
 * Holds one grid cell's source file, timing, audio settings and geometry, and renders that
 * geometry as ffmpeg filter fragments that VideoCommandBuilder joins into its filter graphs.
 */
package com.bravonex.ffmpeg;

public class MediaClip {
    /**
     * In milliseconds; VideoCommandBuilder divides it by 1000 wherever ffmpeg expects seconds.
     */
    private float duration;
    private boolean hasAudio;
    private String path;
    private int width;
    private int height;
    private int cropWidth;
    private int cropHeight;
    private int cropX;
    private int cropY;
    /**
     * The default of 1.0 leaves the level unchanged; the audio concat command treats 0 or less as
     * silence.
     */
    private float volume = 1.0f;
    private int overlayX;
    private int overlayY;
    /**
     * Only values above 0 add a rotate step; ffmpeg's rotate filter reads the angle in radians.
     */
    private double rotation;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public float getDuration() {
        return duration;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setCrop(int cropWidth, int cropHeight, int cropX, int cropY) {
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.cropX = cropX;
        this.cropY = cropY;
    }

    public void setOverlayPosition(int overlayX, int overlayY) {
        this.overlayX = overlayX;
        this.overlayY = overlayY;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    /**
     * Filters run in the order scale, optional rotate, then crop, so crop coordinates refer to the
     * scaled, rotated frame. Example: size 640x360, crop 320x180 at 10,20 and rotation 0 give
     * scale=640:360,crop=320:180:10:20. A rotation sets ow and oh with rotw and roth so the
     * rotated frame is not clipped.
     */
    public String buildScaleFilter() {
        StringBuilder rotateStr = new StringBuilder();
        if (rotation > 0) {
            rotateStr.append(",rotate='" + rotation + ":ow=rotw(" + rotation + "):oh=roth(" + rotation + "):c=0x00000000'");
        }

        return "scale=" + width + ":" + height + rotateStr + ",crop=" + cropWidth + ":" + cropHeight + ":" + cropX + ":" + cropY;
    }

    /**
     * Places the cell's top-left corner at overlayX, overlayY on the frame beneath it.
     */
    public String buildOverlayFilter() {
        return "overlay=" + overlayX + ":" + overlayY;
    }
}
