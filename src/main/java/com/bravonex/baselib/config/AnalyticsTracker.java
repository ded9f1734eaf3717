/*
 * Wraps one FirebaseAnalytics handle behind a lazily created shared tracker and sends the app's
 * analytics events through it. The constructor obtains the handle, reports any failure to
 * CrashReporter, and then tags the user with an id and three user properties. The logging methods
 * check the handle first, so when it could not be created they return without logging.
 * logPremiumPlan makes that check only after filling its bundle. Callers reach the shared instance
 * through getInstance, which builds it on first use.
 */
package com.bravonex.baselib.config;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.cloudconfig.CloudConfigDelegate;
import com.bravonex.baselib.release.GdprCheckUtils;

public class AnalyticsTracker {

    /**
     * Null when FirebaseAnalytics.getInstance threw; each method tests this before using it.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * The holder class is loaded on the first call, so the shared tracker and its user tagging are
     * created then, with the class loader making that initialization thread-safe.
     */
    public static AnalyticsTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public AnalyticsTracker() {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(TheApplication.getAppContext());
        } catch (Exception ex) {
            CrashReporter.reportException(ex);
        }
        if (firebaseAnalytics != null) {
            // set custom user id
            String aid = GdprCheckUtils.getAid();
            firebaseAnalytics.setUserId(aid);
            String aid_last_digit = "";
            if (!TextUtils.isEmpty(aid)) {
                // Keeps only the final character, e.g. aid "a1b2c7" gives "7"; a null or empty aid
                // leaves the property as the empty string.
                aid_last_digit = aid.substring(aid.length() - 1);
            }
            // set custom data
            firebaseAnalytics.setUserProperty("aid_last_digit", aid_last_digit);
            // Stored as the string "1" or "0" rather than true or false.
            firebaseAnalytics.setUserProperty("is_eu_user", String.valueOf(GdprCheckUtils.isEuUser(TheApplication.getAppContext()) ? 1 : 0));
            firebaseAnalytics.setUserProperty("gp_channel", CloudConfigDelegate.instance.getGPChannel());
        }
    }

    public void logMainData(String gpchannel, int userLoginType, int userType, int liteInstalled, boolean isForeground, boolean isBootComplete) {
        if (firebaseAnalytics == null) return;
        Bundle params = new Bundle();
        params.putString("process", CloudConfigDelegate.instance.getProcessName());
        params.putString("gpchannel", gpchannel);
        params.putInt("userLoginType", userLoginType);
        params.putInt("userType", userType);
        params.putInt("lite_installed", liteInstalled);
        params.putString("is_foreground", isForeground ? "foreground" : "background");
        params.putString("boot_complete", isBootComplete ? "yes" : "no");
        firebaseAnalytics.logEvent("grid_maindata_android", params);
    }

    public void logInstall(String gpchannel) {
        if (firebaseAnalytics == null) return;
        Bundle params = new Bundle();
        params.putString("gpchannel", gpchannel);
        firebaseAnalytics.logEvent("grid_install", params);
    }

    public void logClassEvent(Class<?> clazz, String eventName) {
        if (firebaseAnalytics == null) return;
        // The event name is the class's simple name with eventName appended, e.g. MainActivity and
        // "_open" give "MainActivity_open"; clazz must not be null.
        String name = clazz.getSimpleName() + eventName;
        firebaseAnalytics.logEvent(name, null);
    }

    public void logEvent(String eventName, Bundle params) {
        if (firebaseAnalytics == null) return;
        firebaseAnalytics.logEvent(eventName, params);
    }

    public void setCurrentScreen(Activity activity, String screenName) {
        if (firebaseAnalytics == null) return;
        firebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    public void logPremiumPlan(byte operation, byte source, String maUid, byte maCat, byte toolSource,
                               int staytime, String skuAnnual, String skuMonthly, int errorcode, byte switchConfig) {
        Bundle params = new Bundle();
        params.putByte("operation", operation);
        params.putByte("source", source);
        params.putString("ma_uid", maUid);
        params.putByte("ma_cat", maCat);
        params.putByte("tool_source", toolSource);
        params.putInt("staytime", staytime);
        params.putString("sku_annual", skuAnnual);
        params.putString("sku_monthly", skuMonthly);
        params.putInt("errorcode", errorcode);
        // The byte switchConfig is widened to an int under the key firebase_config, so readers of
        // the bundle see an int, not a byte.
        params.putInt("firebase_config", switchConfig);
        if (firebaseAnalytics == null) return;
        try {
            firebaseAnalytics.logEvent("grid_premium_plan", params);
        } catch (Error e) {
            CrashReporter.reportException(e);
        }
    }

    /**
     * Initialization-on-demand holder: INSTANCE is built when getInstance first touches this
     * class.
     */
    private static class InstanceHolder {
        static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    }
}
