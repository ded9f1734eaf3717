package com.bravonex.baselib.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import java.util.Locale;

/**
 * The app's region (locale) and the process id saved with an activity's state, which tells a
 * state restored in a new process from one restored in the same process.
 */
public final class RegionHelper {
    private static final String KEY_PID = "region_helper_pid";

    private RegionHelper() {
    }

    /** The locale of the app context, or the default locale before the app is set up. */
    public static Locale getLocale() {
        Context context = TheApplication.getAppContext();
        return context == null ? Locale.getDefault() : getRegion(context);
    }

    /** The locale the app's resources use; the context's own resources where it has no app. */
    public static Locale getRegion(Context context) {
        Context app = context.getApplicationContext();
        Configuration config = (app != null ? app : context).getResources().getConfiguration();
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? config.getLocales().get(0) : config.locale;
        return locale == null ? Locale.getDefault() : locale;
    }

    /** Makes the context's resources use the given locale. */
    public static void applyRegion(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void savePid(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.putInt(KEY_PID, Process.myPid());
        }
    }

    /** True when the state was saved by another process, that is the app was restarted since. */
    public static boolean isNewProcess(Bundle savedInstanceState) {
        return savedInstanceState != null && savedInstanceState.containsKey(KEY_PID)
                && savedInstanceState.getInt(KEY_PID) != Process.myPid();
    }
}
