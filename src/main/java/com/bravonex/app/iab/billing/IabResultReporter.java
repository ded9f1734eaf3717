package com.bravonex.app.iab.billing;

import android.app.Activity;

import com.bravonex.baselib.config.Logger;

/** Logs the result code of a purchase that did not go through. */
public final class IabResultReporter {
    private IabResultReporter() {
    }

    public static void report(Activity activity, int resultCode) {
        Logger.warn("purchase not completed, result " + resultCode
                + (activity == null ? "" : " in " + activity.getClass().getSimpleName()));
    }
}
