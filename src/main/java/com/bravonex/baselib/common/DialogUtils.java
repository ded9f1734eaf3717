package com.bravonex.baselib.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Locale;

/**
 * Shared helpers: showing dialog fragments, the app's version, the device's country and language
 * as the API requests send them, and checks of installed apps and platform features.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    // ---- dialogs and fragments ----

    /**
     * Adds the dialog under the tag, also after the host saved its state (the dialog then is not
     * restored). Returns false when there is no manager or it is destroyed.
     */
    public static boolean showDialog(FragmentManager manager, DialogFragment dialog, String tag) {
        return addFragment(manager, dialog, tag);
    }

    public static boolean show(FragmentManager manager, DialogFragment dialog, String tag) {
        return showDialog(manager, dialog, tag);
    }

    public static boolean showFragment(FragmentManager manager, DialogFragment dialog, String tag) {
        return showDialog(manager, dialog, tag);
    }

    public static boolean showDialogFragment(FragmentManager manager, DialogFragment dialog, String tag) {
        return showDialog(manager, dialog, tag);
    }

    public static boolean addFragment(FragmentManager manager, Fragment fragment, String tag) {
        if (manager == null || fragment == null || manager.isDestroyed()) {
            return false;
        }
        manager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        return true;
    }

    /** A transparent background, so that touches outside the popup reach it and dismiss it. */
    public static void setupPopupWindow(PopupWindow popupWindow) {
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    // ---- app version and channel ----

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The app's version name, or null when it can't be read. */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static String getAppVersionName(Context context) {
        return getVersionName(context);
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    public static String getVersion(Context context) {
        return getVersionName(context);
    }

    public static String getAppVersion() {
        return getVersionName(TheApplication.getAppContext());
    }

    /** The app's version code, or 0 when it can't be read. */
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo(TheApplication.getAppContext());
        return info == null ? 0 : info.versionCode;
    }

    /** The store that installed the app, or "unknown" for a side-loaded install. */
    public static String getChannel(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return TextUtils.isEmpty(installer) ? "unknown" : installer;
    }

    // ---- country and language ----

    public static String getCountry() {
        return formatCountry(RegionHelper.getLocale().getCountry());
    }

    /** The country code in upper case; an unknown country is the empty string. */
    public static String formatCountry(String country) {
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /** The language code, e.g. "en". */
    public static String getLanguage() {
        return RegionHelper.getLocale().getLanguage();
    }

    /** Language and country, e.g. "en_US"; the language alone where the country is unknown. */
    public static String getLocale() {
        Locale locale = RegionHelper.getLocale();
        return TextUtils.isEmpty(locale.getCountry())
                ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    public static String getLocaleString() {
        return getLocale();
    }

    /** The query the resource lists add after their own parameters: country, locale and version. */
    public static String getUrlParameter() {
        return "&country=" + getCountry() + "&locale=" + getLocale() + "&version=" + getAppVersion()
                + "&platform=android&platform_version=" + Build.VERSION.RELEASE;
    }

    // ---- installed apps and intents ----

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        return context != null && intent != null
                && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** The label of an installed app, or the package name when it is not installed. */
    public static String getAppName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return String.valueOf(pm.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    // ---- platform checks ----

    /** True on the main thread, where the UI-only listener lists may be touched. */
    public static boolean isActive() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean canPostOnAnimation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isStateListAnimatorSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Layout choice in the picker; no setting in this build turns it off. */
    public static boolean isLayoutSelectEnabled() {
        return true;
    }
}
