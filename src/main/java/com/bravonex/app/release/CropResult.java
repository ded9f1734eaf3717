/*
 * Plain mutable record of one media item: callers read and write the public fields directly, and
 * basicInfo can only be set. reset() returns slotIndex, frame, start and end times, speed,
 * playCount and the loaded and prepared flags to their start values, and leaves path, size, crop,
 * sound and the other fields as they are.
 */
package com.bravonex.app.release;

import com.bravonex.app.videogrid.VideoBasicInfo;
import com.bravonex.ffmpeg.MediaClip;

public class CropResult {
    private VideoBasicInfo basicInfo;
    public String path;
    public float duration;
    public float rotation;
    public float offsetX;
    public int width;
    public int height;
    public boolean looping;
    public int slotIndex;
    public int playCount;
    public float startTime;
    public float endTime;
    public boolean loaded;
    public MediaClip media;
    public int order;
    public int index;
    public float offsetY;
    public boolean paused;
    public int frame = 0;
    public boolean selected = false;
    public int thumbIndex = 0;
    public int thumbOffset = 0;
    /**
     * progressLow and progressHigh start at the full span of 0 to 100.
     */
    public float progressLow = 0.0f;
    public float progressHigh = 100.0f;
    public boolean modified = false;
    public float speed = 1.0f;
    public boolean prepared = false;
    public boolean hasSound;
    public int cropLeft;
    public int cropTop;
    public int cropRight;
    public int cropBottom;

    public void setBasicInfo(VideoBasicInfo basicInfo) {
        this.basicInfo = basicInfo;
    }

    public void reset() {
        // Set to -1 here, while a new instance starts at 0 until reset is called.
        this.slotIndex = -1;
        this.frame = 0;
        this.startTime = 0.0f;
        this.endTime = 0.0f;
        this.speed = 1.0f;
        this.loaded = false;
        this.playCount = 0;
        this.prepared = false;
    }
}
