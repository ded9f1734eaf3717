/*
 * Parses a list response: the "data" object, when present, fills items, and items.rebuildList then
 * runs with the same dataType even when data is absent, on the empty list.
 */
package com.bravonex.app.resources.background;

import com.bravonex.baselib.resources.JsonInitializable;

import org.json.JSONObject;

public class BackgroundResourceResponse implements JsonInitializable {

    public BackgroundResourceList items = new BackgroundResourceList();

    @Override
    public void parseJson(JSONObject json, boolean isUpdate, boolean cache, int dataType) {
        JSONObject data = json.optJSONObject("data");
        if (null != data) {
            items.parseJson(data, isUpdate, cache, dataType);
        }
        setIndex(dataType);
    }

    public void setIndex(int dataType) {
        this.items.rebuildList(dataType);
    }

}
