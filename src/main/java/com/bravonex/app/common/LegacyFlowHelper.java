package com.bravonex.app.common;

import android.app.Activity;

import com.bravonex.app.release.SubscriptionDetailsActivity;

/**
 * The older payment flow of the settings menu's pay-check and purchase items: it shows the
 * subscription's details.
 */
@Deprecated
public class LegacyFlowHelper {
    private final Activity activity;

    private LegacyFlowHelper(Activity activity) {
        this.activity = activity;
    }

    public static LegacyFlowHelper create(boolean fromResult, Activity activity) {
        return new LegacyFlowHelper(activity);
    }

    public void show() {
        SubscriptionDetailsActivity.start(activity);
    }
}
