package com.bravonex.app.common;

import android.content.Context;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.release.GdprCheckUtils;

/** The device as the app's reports name it: its id, and whether it is a phone or a tablet. */
public final class DeviceInfo {
    public static final byte TYPE_PHONE = 1;
    public static final byte TYPE_TABLET = 2;

    /** The tool the edit was started from, -1 while unset. */
    private static byte toolSource = -1;

    private DeviceInfo() {
    }

    public static byte getToolSource() {
        return toolSource;
    }

    public static String getDeviceId() {
        return GdprCheckUtils.getDeviceId(TheApplication.getAppContext());
    }

    public static byte getDeviceType() {
        Context context = TheApplication.getAppContext();
        return context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600
                ? TYPE_TABLET : TYPE_PHONE;
    }
}
