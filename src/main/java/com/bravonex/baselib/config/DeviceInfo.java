/*
 * Reads device identifiers: the Android id, and the mobile country code of the SIM operator, which
 * isChinaCarrier compares against two fixed codes.
 */
package com.bravonex.baselib.config;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    /**
     * get android id
     *
     * @return android id
     */
    public static String getAndroidId(Context context) {
        // Any Throwable raised while reading yields the empty string.
        try {
            return Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getSimOperatorMcc(Context context) {
        if (context != null) {
            TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simOperator = mgr.getSimOperator();
            // The MCC is the first three characters of the operator code, e.g. "46001" gives
            // "460"; a null or shorter string returns "".
            if (simOperator != null && simOperator.length() >= 3) {
                return simOperator.substring(0, 3);
            }
        }
        return "";
    }

    public static boolean isChinaCarrier(Context context) {
        if (context != null) {
            String simOperatorMcc = getSimOperatorMcc(context);
            return ("460".equals(simOperatorMcc) || "461".equals(simOperatorMcc));
        }
        return false;
    }
}
