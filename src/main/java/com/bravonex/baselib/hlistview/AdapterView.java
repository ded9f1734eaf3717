/*
 * Base of the horizontal list: a HorizontalScrollView whose subclass supplies and holds the
 * adapter, while this class keeps the one item-click listener and turns a position into its
 * adapter item.
 */
package com.bravonex.baselib.hlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

/**
 * A horizontally scrolling view whose children come from an Adapter; item clicks are reported
 * with the item's position and id.
 */
public abstract class AdapterView<T extends Adapter> extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener onItemClickListener;

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public Object getItemAtPosition(int position) {
        T adapter = getAdapter();
        // Gives null rather than throwing when there is no adapter or the position falls outside 0
        // to getCount() - 1.
        return (adapter == null || position < 0 || position >= adapter.getCount()) ? null : adapter.getItem(position);
    }

    /**
     * Returns whether a listener took the click; with none set, the click is dropped and false
     * comes back.
     */
    public boolean performItemClick(View view, int position, long id) {
        if (onItemClickListener == null) return false;
        onItemClickListener.onItemClick(this, view, position, id);
        return true;
    }
}
