/*
 * View holder for a poster-style template tile. bind uses premium status, local availability and
 * lock state to choose between the premium flag, the premium price layout and the plain title. It
 * also tags the image group with the row position and starts a Glide bitmap load. setSize must run
 * first, since loadImage sizes the request from the imageWidth and imageHeight fields that setSize
 * stores. bindOptions separately wires up the options button.
 */
package com.bravonex.cloudlib.template.adapter.holder;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;

public class PosterTemplateHolder extends BaseTemplateHolder {

    public View imageGroup;
    public TextView price;
    /**
     * These size fields are public and read by loadImage; setSize writes them, and they start at
     * 0.
     */
    public int imageWidth;
    public int imageHeight;

    private View premiumLayout;
    private TextView premiumIcon;
    private View textGroup;
    private TextView posterTitle;
    private TextView posterDescription;

    public PosterTemplateHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void findViews(View itemView) {
        imageGroup = itemView.findViewById(R.id.template_image_group);
        image = itemView.findViewById(R.id.template_pic);
        premiumLayout = itemView.findViewById(R.id.premium_btn_layout);
        premiumIcon = itemView.findViewById(R.id.template_premium_icon);
        price = itemView.findViewById(R.id.template_price);
        placeholder = itemView.findViewById(R.id.place_holder);
        optionsButton = itemView.findViewById(R.id.template_options_btn);
        title = itemView.findViewById(R.id.template_downloaded);

        textGroup = itemView.findViewById(R.id.text_group);
        posterTitle = itemView.findViewById(R.id.poster_title);
        posterDescription = itemView.findViewById(R.id.poster_description);

        premiumFlag = itemView.findViewById(R.id.poster_premium_flag);
    }

    public void bind(BaseResourcesInfo info, int position, String url, View.OnClickListener listener) {
        if (info == null || !(info instanceof TemplateInfo)) {
            return;
        }
        TemplateInfo templateInfo = (TemplateInfo) info;

        // Premium users see only the premium flag for items that need the crown icon; the premium
        // layout and title are hidden.
        if (IabUtils.isPremiumUser() && BaseResourcesInfo.needToShowCrownIcon(templateInfo)) {
            premiumLayout.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            premiumFlag.setVisibility(View.VISIBLE);
        } else {
            boolean isLocal = TemplateManager.getInstance().isLocal(templateInfo);
            // Local items, and product items that are not locked, hide the premium layout. The
            // title is then hidden for local items and shown otherwise. Everything else shows the
            // premium layout with price and icon and hides the title.
            if (isLocal || (ResourceStateUtils.isProductType(templateInfo) && !ResourceStateUtils.isLocked(templateInfo))) {
                premiumLayout.setVisibility(View.GONE);
                title.setVisibility(isLocal ? View.GONE : View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
                premiumLayout.setVisibility(View.VISIBLE);
                price.setVisibility(View.VISIBLE);
                premiumIcon.setVisibility(View.VISIBLE);
            }
        }

        // The tag is the adapter position, which the shared listener reads to find the clicked
        // item.
        imageGroup.setTag(position);
        imageGroup.setOnClickListener(listener);
        loadImage(image, url);
    }

    public void loadImage(ImageView view, String url) {
        // The request uses the application context, so it is not tied to the row's activity
        // lifecycle. Unlike the base load, it applies no default ImageLoadConfig options. The
        // placeholder is hidden only on success.
        com.bumptech.glide.Glide.with(TheApplication.getAppContext()).asBitmap()
                .load(url)
                .override(imageWidth, imageHeight)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontAnimate()
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource,
                                                        boolean isFirstResource) {
                        if (placeholder != null) {
                            placeholder.setVisibility(View.GONE);
                        }
                        return false;
                    }
                })
                .into(view);
    }

    public void setSize(BaseResourcesInfo info, int width) {
        if (!(info instanceof TemplateInfo)) {
            return;
        }
        TemplateInfo templateInfo = (TemplateInfo) info;
        int previewWidth = templateInfo.getPreviewWidth();
        int previewHeight = templateInfo.getPreviewHeight();
        int height;
        if (previewWidth > 0 && previewHeight > 0) {
            // Same aspect rule as TemplateAdapter: width * previewHeight / previewWidth, or square
            // when either value is not positive.
            height = Math.round((float) width * previewHeight / previewWidth);
        } else {
            height = width;
        }
        // The LayoutParams are changed in place and the size is also stored for loadImage; a width
        // of 500 with a 2-wide, 3-high preview gives a height of 750.
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = width;
        params.height = height;
        setImageHeight(height);
        setImageWidth(width);
    }

    public void bindOptions(int position, Rect touchArea, View.OnClickListener listener) {
        // Without a touch area the parent keeps its current touch delegate; the button is always
        // made visible and tagged with the position for the listener.
        if (touchArea != null) {
            ((View) optionsButton.getParent()).setTouchDelegate(new TouchDelegate(touchArea, optionsButton));
        }
        optionsButton.setTag(position);
        optionsButton.setOnClickListener(listener);
        optionsButton.setVisibility(View.VISIBLE);
    }

    public void setImageWidth(int width) {
        imageWidth = width;
    }

    public void setImageHeight(int height) {
        imageHeight = height;
    }
}
