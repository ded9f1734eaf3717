package com.bravonex.imagelib.filter;

import android.content.Context;

import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

/**
 * Supplies one filter page: its close, filter-picked and strength-changed callbacks, its title and
 * the adapter for a group.
 */
public interface FilterPageProvider {
    void onClose();

    void onFilterSelected();

    void onStrengthChanged();

    String getTitle();

    FilterInfoAdapter createAdapter(FilterGroupInfo group, Context context);
}
