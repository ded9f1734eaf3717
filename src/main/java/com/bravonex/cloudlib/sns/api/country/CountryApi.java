package com.bravonex.cloudlib.sns.api.country;

import android.text.TextUtils;

import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.release.GdprCheckUtils;

/**
 * The country the app's requests name: kept once known (AppPrefs), taken again from the device
 * (SIM, else locale) when asked to update or while none is kept.
 */
public class CountryApi {
    public static String getRequestCountry(boolean forceUpdate, String defaultValue) {
        String kept = AppPrefs.getInstance().getRequestCountry();
        if (!forceUpdate && !TextUtils.isEmpty(kept)) {
            return kept;
        }
        String country = GdprCheckUtils.getCountry();
        if (TextUtils.isEmpty(country)) {
            return TextUtils.isEmpty(kept) ? defaultValue : kept;
        }
        AppPrefs.getInstance().setRequestCountry(country);
        AppPrefs.getInstance().setRequestCountryMillis(System.currentTimeMillis());
        return country;
    }
}
