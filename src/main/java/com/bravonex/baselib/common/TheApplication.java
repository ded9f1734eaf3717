package com.bravonex.baselib.common;

import android.app.Application;
import android.content.Context;

/**
 * Process-wide holder of the Application, set by CollageApplication.onCreate through init and
 * cleared by terminate. Library code reaches the app context through it.
 */
public class TheApplication {
    private static TheApplication instance;

    private final Application application;
    private String gaid;

    private TheApplication(Application application) {
        this.application = application;
    }

    public static void init(Application application) {
        instance = new TheApplication(application);
    }

    public static void terminate() {
        instance = null;
    }

    public static TheApplication getInstance() {
        return instance;
    }

    /** The Application, or null before init. */
    public static Application getApplication() {
        return instance == null ? null : instance.application;
    }

    /** The application context, or null before init. */
    public static Context getAppContext() {
        Application app = getApplication();
        return app == null ? null : app.getApplicationContext();
    }

    /** The advertising id, or "limited" when the user limits ad tracking. */
    public void setGaid(String gaid) {
        this.gaid = gaid;
    }
}
