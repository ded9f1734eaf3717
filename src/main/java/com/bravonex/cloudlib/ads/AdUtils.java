package com.bravonex.cloudlib.ads;

/**
 * The app's view of ads. No ad service is part of this build, so no ad is shown, none unlocks
 * content and no page is made ad-free by one.
 */
public class AdUtils {
    public static boolean shouldHideAds() {
        return true;
    }

    public static boolean isAdsEnabled() {
        return false;
    }

    public static boolean isAdEnabled() {
        return false;
    }

    public static boolean isAdUnlocked() {
        return false;
    }

    public static boolean isAdFree() {
        return false;
    }
}
