package com.google.firebase.perf;

/**
 * Stand-in for Firebase Performance Monitoring (firebase-perf is not served here): holds the
 * collection switch the app sets; it measures and sends nothing.
 */
public class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private volatile boolean collectionEnabled;

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public void setPerformanceCollectionEnabled(boolean enable) {
        collectionEnabled = enable;
    }
}
