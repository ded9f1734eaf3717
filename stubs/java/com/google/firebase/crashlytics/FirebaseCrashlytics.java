package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics: the real library needs a Firebase project (the app has none,
 * so its getInstance() throws) and sends to Google's hosts. This one keeps the report in the
 * process (breadcrumb log, custom keys, user id, recorded exceptions, while collection is on) and
 * writes it to the log; it sends nothing.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> log = new ArrayList<>();
    private final Map<String, String> keys = new LinkedHashMap<>();
    private final List<Throwable> exceptions = new ArrayList<>();
    private volatile boolean collectionEnabled = true;
    private String userId = "";

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void log(String message) {
        if (collectionEnabled) {
            log.add(message);
            Log.d(TAG, message);
        }
    }

    public synchronized void recordException(Throwable throwable) {
        if (collectionEnabled && throwable != null) {
            exceptions.add(throwable);
            Log.w(TAG, "recorded", throwable);
        }
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void setUserId(String id) {
        userId = id == null ? "" : id;
    }
}
