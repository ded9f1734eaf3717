package com.bravonex.app.infoc;

import android.content.Context;

import com.bravonex.baselib.common.TheApplication;

/**
 * Keeps the Play install source (the install referrer's utm_source) that InstallReferrerReader
 * reports; InfocManager hands it on as the GP channel.
 */
public class InfocReporter {
    static final String PREFS = "infoc";
    static final String KEY_GP_CHANNEL = "gp_channel";
    private static final InfocReporter INSTANCE = new InfocReporter();

    public static InfocReporter getInstance() {
        return INSTANCE;
    }

    public void report(String source) {
        TheApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_GP_CHANNEL, source).apply();
    }
}
