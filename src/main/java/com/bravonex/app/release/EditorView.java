/*
 * Declares the view side of the editor: context and activity access, refresh, an overlay setter,
 * selection and change-confirmation queries, locking and the item host.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;

public interface EditorView {
    Context getContext();
    Activity getActivity();
    void refresh();
    void setOverlay(int color, int mode, byte entrySource, boolean clipCutoutEnabled);
    boolean hasSelection();
    ItemHost getItemHost();
    boolean confirmChange(boolean flag, boolean isFancy);

    void setLocked(boolean lock);
}
