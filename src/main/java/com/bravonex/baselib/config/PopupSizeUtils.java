/*
 * Measures every row with no width limit and returns the widest one in pixels, or 0 for an empty
 * adapter.
 */
package com.bravonex.baselib.config;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Sizes a popup list to its widest row.
 */
public class PopupSizeUtils {
    public static int calculateWidth(Context context, ListAdapter adapter) {
        int width = 0;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // This throwaway parent gives rows layout params; a null convertView makes the adapter
        // build each row afresh.
        ViewGroup parent = new FrameLayout(context);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, parent);
            row.measure(unspecified, unspecified);
            width = Math.max(width, row.getMeasuredWidth());
        }
        return width;
    }
}
