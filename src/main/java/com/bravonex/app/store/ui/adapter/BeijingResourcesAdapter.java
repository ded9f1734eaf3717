/*
 * Adapter for BeiJingResourcesInfo items that adds an int-keyed SparseArray, which callers read or
 * replace through the getter and setter, while the base class does all binding.
 */
package com.bravonex.app.store.ui.adapter;

import android.content.Context;
import android.util.SparseArray;

import com.bravonex.app.resources.background.BeiJingResourcesInfo;

public class BeijingResourcesAdapter extends BaseResourcesAdapter<BeiJingResourcesInfo> {

    private SparseArray<BeiJingResourcesInfo> resourceMap;

    public BeijingResourcesAdapter(Context context) {
        super(context);
        resourceMap = new SparseArray<>();
    }

    public SparseArray<BeiJingResourcesInfo> getResourceMap() {
        return resourceMap;
    }

    public void setResourceMap(SparseArray<BeiJingResourcesInfo> resourceMap) {
        this.resourceMap = resourceMap;
    }

}
