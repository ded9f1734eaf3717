package com.bravonex.videolib.christmas;

/** The time range (ms) in which an effect shows its clip of this index. */
public class TimeMark {
    public final int index;
    public final long start;
    public final long end;

    public TimeMark(int index, long start, long end) {
        this.index = index;
        this.start = start;
        this.end = end;
    }
}
