/*
 * Binds a template card in the store grid. On each bind it chooses which of the premium flag,
 * price text, premium icon and downloaded text to show. The choice rests on whether the template
 * is stored locally, on its product or lock state, and on the current purchase state and pay info.
 * It then loads the preview with Glide at the size last set by updateLayoutSize, keeping a
 * placeholder up until the bitmap arrives.
 */
package com.bravonex.app.store.ui.holder;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.R;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.iab.PremiumService;
import com.bravonex.app.iab.PurchaseState;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.image.ImageLoadOptions;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;

public class TemplateHolder extends BaseViewHolder {
    private View imageGroup;
    private ImageView templatePic;
    private View premiumIcon;
    private View posterPremiumFlag;
    private TextView priceText;
    private TextView downloadedText;
    private TextView posterTitle;
    private TextView posterDescription;
    private View textGroup;
    private View placeHolder;

    private int imageWidth;
    private int imageHeight;

    public TemplateHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void initViews(View view) {
        imageGroup = view.findViewById(R.id.template_image_group);
        templatePic = (ImageView) view.findViewById(R.id.template_pic);
        premiumIcon = view.findViewById(R.id.template_premium_icon);
        priceText = (TextView) view.findViewById(R.id.template_price);
        downloadedText = (TextView) view.findViewById(R.id.template_downloaded);
        placeHolder = view.findViewById(R.id.place_holder);
        textGroup = view.findViewById(R.id.text_group);
        posterTitle = (TextView) view.findViewById(R.id.poster_title);
        posterDescription = (TextView) view.findViewById(R.id.poster_description);
        posterPremiumFlag = view.findViewById(R.id.poster_premium_flag);
    }

    @Override
    public void bind(BaseResourcesInfo resourcesInfo, String resourceUrl, View.OnClickListener clickListener) {
        if (resourcesInfo == null || !(resourcesInfo instanceof TemplateInfo)) {
            return;
        }

        TemplateInfo info = (TemplateInfo)resourcesInfo;
        // Reset first because only the product branch below turns it on, and a recycled holder
        // would otherwise keep it.
        premiumIcon.setVisibility(View.GONE);

        // Both are read fresh on every bind, so a changed purchase shows up on the next rebind.
        PurchaseState purchaseState = PurchaseStatusLiveData.getInstance().getPurchaseState();
        PremiumService.PremiumPayInfo payInfo = PremiumService.getInstance().getPayInfo();
        // Starts as "stored locally"; the product check below may clear it.
        boolean needToUnlock = TemplateManager.getInstance().isLocal(info);

        boolean isProductType = false;
        // Lock state 3 is handled as a product, just like a resource that ResourceStateUtils
        // reports as one.
        if (ResourceStateUtils.isProductType(resourcesInfo) || resourcesInfo.getLockState() == 3) {
            isProductType = true;
        }

        boolean isLockedForUser = false;
        if (isProductType) {
            isLockedForUser = ResourceStateUtils.isLockedForUser(resourcesInfo, purchaseState, payInfo);
            // payInfo is dereferenced only for product types. A product that is not locked for
            // this user, with an expired payInfo, drops out of the first branch below.
            if (isLockedForUser == false && payInfo.isExpired()) {
                needToUnlock = false;
            }
        }

        // Branches are checked in order and the first match wins. For example, a local template
        // that is not a product hides both texts and shows the flag only for a premium user whose
        // resource needs a crown.
        if (needToUnlock) {
            if (IabUtils.isPremiumUser() && BaseResourcesInfo.needToShowCrownIcon(resourcesInfo) && posterPremiumFlag != null) {
                posterPremiumFlag.setVisibility(View.VISIBLE);
            }
            priceText.setVisibility(View.GONE);
            downloadedText.setVisibility(View.GONE);
        } else if (isProductType && !isLockedForUser) {
            downloadedText.setVisibility(View.GONE);
            priceText.setVisibility(View.VISIBLE);
            premiumIcon.setVisibility(View.VISIBLE);
        } else if (IabUtils.isPremiumUser() && BaseResourcesInfo.needToShowCrownIcon(resourcesInfo)) {
            if (posterPremiumFlag != null) {
                posterPremiumFlag.setVisibility(View.VISIBLE);
            }
            priceText.setVisibility(View.GONE);
            downloadedText.setVisibility(View.GONE);
        } else {
            priceText.setVisibility(View.GONE);
            downloadedText.setVisibility(View.VISIBLE);
        }

        imageGroup.setTag(info);
        imageGroup.setOnClickListener(clickListener);
        // Shown on every bind and hidden only by onResourceReady.
        placeHolder.setVisibility(View.VISIBLE);
        loadImage(templatePic, resourceUrl);
    }

    @Override
    public void loadImage(ImageView imageView, String url) {
        Glide.with(TheApplication.getAppContext())
                .asBitmap()
                .load(url)
                .override(imageWidth, imageHeight)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontAnimate()
                .apply(ImageLoadOptions.getDefault())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Keeps the placeholder up when the image cannot be loaded.
                        if (placeHolder != null) {
                            placeHolder.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        if (placeHolder != null) {
                            placeHolder.setVisibility(View.GONE);
                        }
                        return false;
                    }

                })
                .into(imageView);
    }

    /**
     * Same aspect-ratio sizing as in the download holder (300 wide on a 600x900 template gives
     * 450), but only the picture's params and the Glide override size are set.
     */
    public void updateLayoutSize(BaseResourcesInfo resourcesInfo, int width) {
        if (resourcesInfo instanceof TemplateInfo) {
            TemplateInfo templateInfo = (TemplateInfo) resourcesInfo;
            int templateWidth = templateInfo.getWidth();
            int templateHeight = templateInfo.getHeight();

            int height = width;
            if (templateWidth > 0 && templateHeight > 0) {
                height = Math.round((float)width * templateHeight / templateWidth);
            }

            ViewGroup.LayoutParams layoutParams = templatePic.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            setHeight(height);
            setWidth(width);
        }
    }

    public void setWidth(int width) {
        this.imageWidth = width;
    }

    public void setHeight(int height) {
        this.imageHeight = height;
    }
}
