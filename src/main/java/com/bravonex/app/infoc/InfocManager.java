package com.bravonex.app.infoc;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.TheApplication;

/**
 * The channel figures the statistics records carry: the app's own channel id and the channel it
 * was installed from on Google Play (the install referrer's utm_source, once known).
 */
public class InfocManager {
    private static final InfocManager INSTANCE = new InfocManager();

    public static InfocManager getInstance() {
        return INSTANCE;
    }

    /** The app's channel id (the tracking id its requests send as X-Channel). */
    public String getChannel() {
        return AppConfig.INSTANCE.getTrackingId();
    }

    /** The Google Play install source, "" until InfocReporter has recorded it. */
    public String getGPChannel() {
        SharedPreferences prefs = prefs();
        return prefs == null ? "" : prefs.getString("gp_channel", "");
    }

    void setGPChannel(String channel) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString("gp_channel", channel).apply();
        }
    }

    private static SharedPreferences prefs() {
        Context context = TheApplication.getAppContext();
        return context == null ? null : context.getSharedPreferences("infoc", Context.MODE_PRIVATE);
    }
}
