package com.bravonex.app.videoedit.listener;

/**
 * An activity that wants to know when a filter pack's detail dialog was dismissed (a missing
 * interface: written from its caller, FilterGroupDetailDialog).
 */
public interface DialogDismissListener {
    void onDetailDialogDismissed();
}
