/*
 * Passes a response's "data" object to its FilterGroupList and then reorders the list, even when
 * "data" is absent. Nothing here clears the list, so repeated parses append to it.
 */
package com.bravonex.imagelib.resources.filter;

import com.bravonex.baselib.resources.JsonInitializable;

import org.json.JSONObject;

public class FilterGroupLoader implements JsonInitializable {

    public FilterGroupList groupList = new FilterGroupList();

    @Override
    public void parseJson(JSONObject object, boolean forceUpdate, boolean fullInit, int searchLoc) {
        JSONObject data = object.optJSONObject("data");
        if (data != null) {
            groupList.parseJson(data, forceUpdate, fullInit, searchLoc);
        }
        refreshGroups(searchLoc);
    }

    public void refreshGroups(int searchLoc) {
        groupList.reorderGroups(searchLoc);
    }
}
