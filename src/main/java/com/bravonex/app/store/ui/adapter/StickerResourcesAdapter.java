/*
 * Adapter for StickerInfo items that keeps an int-keyed SparseArray of them for callers to get or
 * replace, while list binding and clicks come from the base class.
 */
package com.bravonex.app.store.ui.adapter;

import android.content.Context;
import android.util.SparseArray;

import com.bravonex.app.resources.sticker.StickerInfo;

public class StickerResourcesAdapter extends BaseResourcesAdapter<StickerInfo> {

    private SparseArray<StickerInfo> resourceMap;

    public StickerResourcesAdapter(Context context) {
        super(context);
        resourceMap = new SparseArray<>();
    }

    public SparseArray<StickerInfo> getResourceMap() {
        return resourceMap;
    }

    public void setResourceMap(SparseArray<StickerInfo> resourceMap) {
        this.resourceMap = resourceMap;
    }

}
