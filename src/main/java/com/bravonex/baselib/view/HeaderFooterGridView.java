package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of a store detail dialog's preview images (a missing class: written from its callers,
 * which use it as a plain GridView).
 */
public class HeaderFooterGridView extends GridView {
    public HeaderFooterGridView(Context context) {
        super(context);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
