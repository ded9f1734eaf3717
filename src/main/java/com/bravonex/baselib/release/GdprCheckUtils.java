package com.bravonex.baselib.release;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bravonex.baselib.config.DeviceInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * GDPR state of this install: whether the user is in the EU/EEA (SIM country, else the locale's),
 * which version of the terms the user accepted, and the device ids that may be sent once allowed.
 */
public final class GdprCheckUtils {
    /** Version of the terms the app shows now; an accepted older version asks for the update. */
    private static final int TERMS_VERSION = 2;
    private static final String PREFS = "gdpr_check";
    private static final String KEY_ACCEPTED_VERSION = "accepted_terms_version";
    private static final String KEY_UNIQUE_ID = "unique_id";
    private static final Set<String> EU_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));

    private static Context appContext;

    private GdprCheckUtils() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Upper-case ISO country of the SIM, or of the default locale when there is no SIM. */
    public static String getCountry() {
        String country = null;
        if (appContext != null) {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            country = tm != null ? tm.getSimCountryIso() : null;
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    public static boolean isEuUser(Context context) {
        if (appContext == null && context != null) {
            init(context);
        }
        return EU_COUNTRIES.contains(getCountry());
    }

    public static boolean isGdprRequired() {
        return isEuUser(appContext);
    }

    /** The user accepted terms before, but an older version than the one shown now. */
    public static boolean isNewTermsRequired(Context context) {
        int accepted = prefs(context).getInt(KEY_ACCEPTED_VERSION, 0);
        return accepted > 0 && accepted < TERMS_VERSION;
    }

    public static void setTermsAccepted(boolean accepted) {
        prefs(appContext).edit().putInt(KEY_ACCEPTED_VERSION, accepted ? TERMS_VERSION : 0).commit();
    }

    /** Passed when GDPR does not apply, or the current terms were accepted. */
    public static boolean isGdprPassed(Context context) {
        return !isEuUser(context) || prefs(context).getInt(KEY_ACCEPTED_VERSION, 0) >= TERMS_VERSION;
    }

    public static boolean isConsented() {
        return appContext != null && isGdprPassed(appContext);
    }

    public static boolean isGdprAllowed() {
        return isConsented();
    }

    public static String getAndroidId() {
        return appContext == null ? "" : DeviceInfo.getAndroidId(appContext);
    }

    public static String getAid() {
        return getAndroidId();
    }

    public static String getDeviceId() {
        return getAndroidId();
    }

    public static String getDeviceId(Context context) {
        if (appContext == null && context != null) {
            init(context);
        }
        return getAndroidId();
    }

    /** A random id made once per install, kept in this class's preferences. */
    public static String getUniqueId() {
        if (appContext == null) {
            return "";
        }
        String id = prefs(appContext).getString(KEY_UNIQUE_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            prefs(appContext).edit().putString(KEY_UNIQUE_ID, id).apply();
        }
        return id;
    }
}
