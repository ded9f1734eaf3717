package com.bravonex.baselib.hlistview;

import android.content.Context;
import android.util.AttributeSet;

/** The horizontal list of the filter, sticker and share strips. */
public class HListView extends AbsHListView {
    public HListView(Context context) {
        super(context);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
