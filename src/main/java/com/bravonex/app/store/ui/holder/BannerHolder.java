/*
 * Binds a store resource to a banner row. The banner image and both buttons are tagged with the
 * resource, so the one shared click listener can tell which item was tapped. The "new" indicator
 * and the choice between the two buttons follow the resource's state, and the banner image is
 * loaded last.
 */
package com.bravonex.app.store.ui.holder;

import android.view.View;
import android.widget.ImageView;

import com.bravonex.app.R;
import com.bravonex.app.resources.DownloadableResource;
import com.bravonex.app.resources.MaterialInfo;
import com.bravonex.app.resources.ResourceUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;

public class BannerHolder extends BaseViewHolder {
    private ImageView bannerImage;
    private View newIconContainer;

    private View itemButton;
    private View downloadedButton;

    public BannerHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void initViews(View view) {
        bannerImage = (ImageView) findView2(R.id.store_item_banner);
        newIconContainer = findView2(R.id.store_new_icon_container);

        itemButton = findView2(R.id.store_item_btn);
        downloadedButton = findView2(R.id.store_downloaded_btn);
    }

    @Override
    public void bind(BaseResourcesInfo resourcesInfo, String resourceUrl, View.OnClickListener clickListener) {
        if (resourcesInfo == null) {
            return;
        }

        bannerImage.setTag(resourcesInfo);
        bannerImage.setOnClickListener(clickListener);

        // The same object is cast to MaterialInfo here and to DownloadableResource below, so a
        // resource that is not both throws ClassCastException.
        if (ResourceUtils.isNewResource((MaterialInfo)resourcesInfo)) {
            newIconContainer.setVisibility(View.VISIBLE);
        } else {
            newIconContainer.setVisibility(View.GONE);
        }

        itemButton.setTag(resourcesInfo);
        itemButton.setOnClickListener(clickListener);
        downloadedButton.setTag(resourcesInfo);
        downloadedButton.setOnClickListener(clickListener);

        // Exactly one of the two buttons is visible after bind: the downloaded button when the
        // resource is stored locally, otherwise the item button.
        if (ResourceUtils.isDownloadedToLocal((DownloadableResource)resourcesInfo)) {
            itemButton.setVisibility(View.GONE);
            downloadedButton.setVisibility(View.VISIBLE);
        } else {
            itemButton.setVisibility(View.VISIBLE);
            downloadedButton.setVisibility(View.GONE);
        }

        loadImage(bannerImage, resourceUrl);
    }

}
