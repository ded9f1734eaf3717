/*
 * Holds edit statistics as byte and int fields and renders them in toString as key=value pairs
 * joined by &. Its static helpers read three values from a Bundle, falling back to a default when
 * the Bundle is null or the key is missing.
 */
package com.bravonex.baselib.stat.event;

import android.os.Bundle;

public class EditEvent extends BaseReport {

    private byte source;
    private byte entry;
    private byte act;
    private byte ratio;
    private byte direction;
    private byte camera;
    private byte touch;
    private byte timer;
    private int wowId;
    private int filterId;
    private byte eyefaceBarYn;
    private int eyefaceBarChange;
    private int tabId;
    private byte wowdownloadYn;
    private int downloadTime;
    private int netYn;
    private byte reddot;
    private int gesture;
    private int brightness;
    private int activityPop;

    public EditEvent() {

    }

    @Override
    public String toString() {
        // The wire keys differ from the field names (wowId becomes wow_id), and eyeface_bar_change
        // is written before eyeface_bar_y_n, the reverse of the field order.
        return "source=" + source +
                "&entry=" + entry +
                "&act=" + act +
                "&ratio=" + ratio +
                "&direction=" + direction +
                "&camera=" + camera +
                "&touch=" + touch +
                "&timer=" + timer +
                "&wow_id=" + wowId +
                "&filter_id=" + filterId +
                "&eyeface_bar_change=" + eyefaceBarChange +
                "&eyeface_bar_y_n=" + eyefaceBarYn +
                "&tab_id=" + tabId +
                "&wowdownload_yn=" + wowdownloadYn +
                "&downloadtime=" + downloadTime +
                "&net_yn=" + netYn +
                "&reddot=" + reddot +
                "&gesture=" + gesture +
                "&brightness=" + brightness +
                "&activity_pop=" + activityPop;
    }

    public static int getEyefaceBarChange(Bundle extra) {
        // 500 is returned both for a null Bundle and for a missing key, so a caller cannot tell
        // either case apart from a stored 500.
        int eyefaceBarChange = 500;
        if (extra != null) {
            eyefaceBarChange = extra.getInt("bundle_eye_face_bar_change", 500);
        }
        return eyefaceBarChange;
    }

    /**
     * Falls back to 0 for a null Bundle or a missing key; the value must be stored as a byte,
     * because Bundle.getByte returns the default when the key holds another type.
     */
    public static byte getEyefaceBarYn(Bundle extra) {
        byte eyefaceBarYn = 0;
        if (extra != null) {
            eyefaceBarYn = extra.getByte("bundle_eye_face_bar_y_n", (byte) 0);
        }
        return eyefaceBarYn;
    }

    public static byte getDirection(Bundle extra) {
        byte direction = 0;
        if (extra != null) {
            direction = extra.getByte("bundle_direction", (byte) 0);
        }
        return direction;
    }
}
