package com.bravonex.videolib.christmas;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

/**
 * Draws a video effect (a BaseTransition with its layers set and prepared) frame by frame: for a
 * frame's time the effect picks its layer group and moves the layers on its tracks, and the group
 * draws them. Playback loops over the effect's duration; an export runs to its end and stops there.
 */
public class TimelineFilter {
    private final BaseTransition transition;
    private GPUImageFilterGroup group;
    private float intensity = 1.0f;
    private boolean export;
    private boolean loopedBack;
    private long lastTime;

    public TimelineFilter(BaseTransition transition) {
        this.transition = transition;
    }

    public void init() {
        group = transition.selectLayerAt(lastTime);
        group.ifNeedInit();
    }

    public void destroy() {
        if (group != null) {
            // all the effect's layers, not only the frame's, so that a new surface sets them all up
            group.setLayers(transition.renderList);
            group.reset();
        }
    }

    /** How strongly the effect shows over the frame (its alpha), 0 to 1. */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void onOutputSizeChanged(int width, int height) {
        transition.draw(width, height);
    }

    /** Picks the layers of the frame shown last, before it is drawn again. */
    public void prepareFrame() {
        group = transition.selectLayerAt(lastTime);
    }

    /** When the clip of this index starts. */
    public long getFrameTime(int index, boolean exact) {
        return transition.timeOfIndex(index, exact);
    }

    public long getDuration() {
        return transition.totalDuration;
    }

    /** Draws the frame at this time (ms) and returns the effect's time it showed. */
    public long draw(int texture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, long time) {
        long duration = getDuration();
        long t = duration <= 0 ? time : export ? Math.min(time, duration) : time % duration;
        loopedBack = t < lastTime;
        lastTime = t;
        group = transition.selectLayerAt(t);
        group.setAlpha(intensity);
        group.onDraw(texture, cubeBuffer, textureBuffer, t, null);
        return t;
    }

    /** Whether the last frame drawn started the effect over. */
    public boolean isLoopedBack() {
        return loopedBack;
    }

    /** 1 while exporting, 0 while playing. */
    public void setExportMode(int mode) {
        export = mode == 1;
    }

    /** The index of the clip shown at this time. */
    public int sample(long time, boolean exact) {
        return transition.indexOfTime(time, exact);
    }
}
