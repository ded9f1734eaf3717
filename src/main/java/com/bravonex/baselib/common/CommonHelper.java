package com.bravonex.baselib.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.prefs.AppPrefs;

/**
 * Opens pages outside the app: a web address, or a store page (the app's own to rate or update
 * it); keeps the premium role in step with the premium state.
 */
public class CommonHelper {
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** The store app's page of the package, or its web page when no store app is there. */
    public static void openPlayStore(String packageName) {
        Context context = TheApplication.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrl(context, STORE_PAGE + packageName);
        }
    }

    public static void openRatingPage() {
        openPlayStore(TheApplication.getAppContext().getPackageName());
    }

    public static void upgradeApp() {
        openPlayStore(TheApplication.getAppContext().getPackageName());
    }

    public static void openInstallPage() {
        openPlayStore(TheApplication.getAppContext().getPackageName());
    }

    /** After the premium state changed: the premium role follows it (IabUtils' role rules). */
    public static void refresh() {
        if (IabUtils.isPremiumUser()) {
            AppPrefs.getInstance().setPremiumRoleState(true);
        } else {
            IabUtils.setCommonRoleRules();
        }
    }
}
