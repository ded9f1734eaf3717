package com.bravonex.baselib.common;

import android.util.SparseArray;
import android.view.View;

/**
 * The view holder of a list row kept in the row's tag: the child with an id is looked up once.
 */
public class ViewHolderUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View row, int id) {
        SparseArray<View> holder = (SparseArray<View>) row.getTag();
        if (holder == null) {
            holder = new SparseArray<>();
            row.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = row.findViewById(id);
            holder.put(id, child);
        }
        return (T) child;
    }
}
