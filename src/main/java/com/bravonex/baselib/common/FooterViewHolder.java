package com.bravonex.baselib.common;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A plain RecyclerView holder over one item view (a list footer, or an item of the adapters that
 * use it), which finds the item's child views by id and keeps them.
 */
public class FooterViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public FooterViewHolder(View itemView) {
        super(itemView);
    }

    /** The child view with the id, or null when the item has none. */
    public View findView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            if (view != null) {
                views.put(id, view);
            }
        }
        return view;
    }

    public View getView(int id) {
        return findView(id);
    }
}
