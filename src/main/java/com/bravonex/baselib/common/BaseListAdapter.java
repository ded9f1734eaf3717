package com.bravonex.baselib.common;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items (a missing class: written from its callers, with
 * the members they call). Changes to the list notify the view unless notifications were switched
 * off for a batch of changes (setNotifyEnabled) or while the list is swapped (setLoadEnabled), so
 * that an empty list in between does not reach the view and start a page load.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<T> items = new ArrayList<>();
    private boolean notifyEnabled = true;
    private boolean loadEnabled = true;

    public BaseListAdapter(Context context) {
    }

    public List<T> getItems() {
        return items;
    }

    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<? extends T> list) {
        items.clear();
        addItems(list);
    }

    public void setItems(T[] array) {
        setItems(array == null ? null : Arrays.asList(array));
    }

    public void addItems(List<? extends T> list) {
        if (list != null) {
            items.addAll(list);
        }
        changed();
    }

    public void clear() {
        items.clear();
        changed();
    }

    public void clearItems() {
        clear();
    }

    public void setNotifyEnabled(boolean enabled) {
        notifyEnabled = enabled;
    }

    public void setLoadEnabled(boolean enabled) {
        loadEnabled = enabled;
    }

    private void changed() {
        if (notifyEnabled && loadEnabled) {
            notifyDataSetChanged();
        }
    }
}
