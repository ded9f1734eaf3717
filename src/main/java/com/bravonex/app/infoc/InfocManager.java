package com.bravonex.app.infoc;

import android.content.Context;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.TheApplication;

/**
 * The app's channels: the build's channel id (sent as X-Channel) and the Play install source.
 */
public class InfocManager {
    private static final InfocManager INSTANCE = new InfocManager();

    public static InfocManager getInstance() {
        return INSTANCE;
    }

    public String getChannel() {
        return AppConfig.INSTANCE.getTrackingId();
    }

    /** The Play install source InfocReporter kept, or "" before one is known. */
    public String getGPChannel() {
        Context context = TheApplication.getAppContext();
        return context == null ? "" : context.getSharedPreferences(InfocReporter.PREFS, Context.MODE_PRIVATE)
                .getString(InfocReporter.KEY_GP_CHANNEL, "");
    }
}
