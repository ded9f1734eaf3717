/*
 * Declares the services an editor screen offers its parts: posting int-coded events with variadic
 * params, and access to the activity, item host and wipe-out tool. It also covers fragment lookup
 * and removal by tag, busy, loading and saving state, and opening a text-item dialog.
 */
package com.bravonex.app.release;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.bravonex.app.release.sticker.wipeout.WipeOutDelegate;
import com.bravonex.app.release.textitem.TextItem2;

public interface EditorHost {
    void postEvent(int messageWhat, Object... params);

    Activity getActivity();

    WipeOutDelegate getWipeoutTool();

    boolean isReady();

    ItemHost getItemHost();

    String getOpenPanelTag(boolean isNewImage);

    void resetEditor();

    void finishEditing();

    void setBusy(boolean busy);

    void showDialog(TextItem2 textItem, Object materialID, boolean captionMode, Mode fancyType);

    boolean isSaving();

    boolean isFeatureEnabled(String feature);

    Fragment findFragment(String tag);

    void hideLoading();

    boolean hasPendingChanges();

    void removeFragment(String tag);

}
