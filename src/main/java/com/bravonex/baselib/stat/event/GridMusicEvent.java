/*
 * Reports a music action as act, type_id and track_id joined by &, with ACTION_1 to ACTION_7 as
 * act codes 1 to 7, and lets only sampled events through send.
 */
package com.bravonex.baselib.stat.event;

public class GridMusicEvent extends BaseReport {

    public static byte ACTION_1 = 1;
    public static byte ACTION_2 = 2;
    public static byte ACTION_3 = 3;
    public static byte ACTION_4 = 4;
    public static byte ACTION_5 = 5;
    public static byte ACTION_6 = 6;
    public static byte ACTION_7 = 7;

    private final String moduleName = "grid_music_android"; //所表示的模块名称
    private byte act;
    private int typeId;
    private int trackId;

    public GridMusicEvent(byte act, int typeId, int trackId) {
        this.act = act;
        this.typeId = typeId;
        this.trackId = trackId;
    }

    // only 10% of the events are reported
    @Override
    public void send() {
        // Events left out of the sample return here and never reach super.send.
        if (!isSampled(10)) {
            return;
        }
        super.send();
    }

    @Override
    public String toString() {
        return "act=" + act +
                "&type_id=" + typeId +
                "&track_id=" + trackId;
    }
}
