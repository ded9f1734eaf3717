/*
 * Finds a filter group by id in a newly built catalog and marks its second filter as selected. It
 * returns null when the catalog has no list or no group matches.
 */
package com.bravonex.imagelib.filter;

import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.util.ArrayList;

public class FilterGroupLookup {

    public static FilterGroupInfo findById(int groupId) {
        FilterCatalog catalog = new FilterCatalog();
        ArrayList<FilterGroupInfo> groupInfos = catalog.getGroupList();
        if (groupInfos == null)
            return null;
        for (FilterGroupInfo g : groupInfos) {
            if (g.getId() == groupId) {
                // Index 1 is the second entry, so the group's filter list must hold at least two
                // filters.
                g.setSelFilterInfo(g.getFilterInfoList().get(1));
                return g;
            }
        }

        return null;
    }
}
