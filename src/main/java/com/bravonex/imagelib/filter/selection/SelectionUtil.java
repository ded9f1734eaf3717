/*
 * Tells whether a filter group exists and has a selected filter.
 */
package com.bravonex.imagelib.filter.selection;

import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

public class SelectionUtil {

    public static boolean hasSelection(FilterGroupInfo data) {
        if (data == null)
            return false;

        return data.getSelFilterInfo() != null;
    }
}
