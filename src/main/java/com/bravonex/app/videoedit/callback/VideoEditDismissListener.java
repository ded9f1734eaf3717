package com.bravonex.app.videoedit.callback;

/**
 * An activity that wants to know when a store detail preview it opened was dismissed (a missing
 * interface: written from its caller, DetailPreviewDlgFragment).
 */
public interface VideoEditDismissListener {
    void onDismissed();
}
