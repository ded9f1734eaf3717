package com.bravonex.baselib.launch;

/**
 * Holds, for this process, whether the app runs for the first time since install (SplashActivity
 * decides it from the main page's preferences).
 */
public final class FirstLaunchTracker {
    private static final FirstLaunchTracker INSTANCE = new FirstLaunchTracker();
    private boolean firstLaunch;

    public static FirstLaunchTracker getInstance() {
        return INSTANCE;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }
}
