package com.bravonex.imagelib.filter;

import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

/** Selection events of the filter strip. */
public final class FilterSelection {
    private FilterSelection() {
    }

    /** Told the group whose filter was just chosen in the panel. */
    public interface OnFilterSelectListener {
        void onFilterSelected(FilterGroupInfo group);
    }
}
