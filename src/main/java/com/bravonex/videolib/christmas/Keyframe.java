package com.bravonex.videolib.christmas;

/**
 * One animated property of a layer between two times: type 1 scale x, 2 scale y, 3 scale, 4
 * translate x, 5 translate y, 6 translate, 7 rotation (about the axis), 8 alpha, from startValue
 * at startTime to endValue at endTime (ms).
 */
public class Keyframe {
    public int type;
    public long startTime;
    public long endTime;
    public float startValue;
    public float endValue;
    public float axisX;
    public float axisY;
    public float axisZ;

    public Keyframe() {
    }

    public Keyframe(int type, long startTime, long endTime, float startValue, float endValue) {
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    public Keyframe(int type, long startTime, long endTime, float startValue, float endValue,
            float axisX, float axisY, float axisZ) {
        this(type, startTime, endTime, startValue, endValue);
        this.axisX = axisX;
        this.axisY = axisY;
        this.axisZ = axisZ;
    }
}
