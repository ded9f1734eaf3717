package com.bravonex.app.common;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-finger gesture measures (the spacing and the angle between the first two pointers), and a
 * record of the paths the editor saved.
 */
public class GestureTracker {
    private static GestureTracker instance;
    private final List<String> records = new ArrayList<>();

    public static synchronized GestureTracker getInstance() {
        if (instance == null) {
            instance = new GestureTracker();
        }
        return instance;
    }

    /** Distance between the first two pointers. */
    public float getSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Angle in degrees of the line from the second pointer to the first. */
    public float getRotation(MotionEvent event) {
        double dx = event.getX(0) - event.getX(1);
        double dy = event.getY(0) - event.getY(1);
        return (float) -Math.toDegrees(Math.atan2(dy, dx));
    }

    public synchronized void record(String path) {
        records.add(path);
    }

    public synchronized List<String> getRecords() {
        return new ArrayList<>(records);
    }
}
