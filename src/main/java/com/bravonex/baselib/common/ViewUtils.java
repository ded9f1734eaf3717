package com.bravonex.baselib.common;

import android.view.View;

/**
 * View lookups.
 */
public class ViewUtils {

    /** The view with the id inside parent (parent itself included), or null. */
    public static View findView(View parent, int id) {
        return parent == null ? null : parent.findViewById(id);
    }
}
