/*
 * Variant of ImageSelectorAdapter used for the all tab. It narrows getItem, and it gives camera
 * cells a click listener that routes into the base onClick, where the camera root id triggers
 * onCameraClick.
 */
package com.bravonex.app.release.imageselector;

import android.content.Context;

import com.bumptech.glide.RequestManager;
import com.bravonex.app.release.AbstractItemHolder;

public class ImageSelectorGridFullAdapter extends ImageSelectorAdapter {

    public ImageSelectorGridFullAdapter(Context ctx, String tab, RequestManager requestManager, int rowItemCount, int layoutStyle) {
        super(ctx, tab, requestManager, rowItemCount, layoutStyle);
    }

    @Override
    public Object getItem(int i) {
        // Index 0 and any out-of-range index return null rather than throwing.
        if(i > 0 && i < mPics.size())
            return mPics.get(i);
        else
            return null;
    }

    @Override
    public int getItemCount() {
        return mPics.size() ;
    }

    @Override
    public void onBindViewHolder(AbstractItemHolder holder, int position) {
        if (getItemViewType(position) == ImageSelectorAdapter.TYPE_CAMERA) {
            ((ImageSelectorAdapter.CameraHolder)holder).cameraRoot.setOnClickListener(this);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }
}
