package com.bravonex.imagelib.filter;

import android.content.Context;

import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

/**
 * Supplies one filter page: lifecycle callbacks, its title and the adapter for a group.
 */
public interface FilterPageProvider {
    void onResume();

    void onPause();

    void onDestroy();

    String getTitle();

    FilterInfoAdapter createAdapter(FilterGroupInfo group, Context context);
}
