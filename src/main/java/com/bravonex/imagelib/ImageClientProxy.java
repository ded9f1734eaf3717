package com.bravonex.imagelib;

import android.content.Context;

/**
 * What the image library asks of the app: its store screen, save folders and sizes, and the
 * editing mode.
 */
public interface ImageClientProxy {
    void setBugTracker(String bugTracker);

    Class<?> getStoreClass();

    Integer[] getSaveLengths(Context context, String srcPath);

    String getSavePath(Context context);

    String getDefaultPath(Context context);

    boolean isSingleEditMode();

    /** Events the app may switch on for the library. */
    enum EventType {
    }
}
