/*
 * Binds a template card in a download list. The list of local templates and the paid-user and ads
 * flags are taken once, when the holder is built. Each bind then picks between the premium flag
 * and the action button, and hands the progress bar and action button to the TemplateInfo so
 * progress can be shown on this card. It then loads the preview with Glide at the size held in
 * imageWidth and imageHeight. Those two fields are zero until updateLayoutSize or the setters have
 * run, so sizing should come before bind.
 */
package com.bravonex.app.store.ui.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.R;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.image.ImageLoadOptions;
import com.bravonex.baselib.premium.PremiumCheck;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.ads.AdUtils;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.adapter.BaseTemplateAdapter;
import com.bravonex.cloudlib.template.adapter.holder.DownloadTemplateHolder;

import java.util.ArrayList;

public class TemplateDownloadHolder extends BaseViewHolder {
    private View imageGroup;
    private ImageView templatePic;
    private ProgressBar progressBar;
    public TextView actionButton;
    private TextView downloadedText;
    public ImageView hotNewBadge;
    private View posterPremiumFlag;

    private View placeHolder;
    private int imageWidth;
    private int imageHeight;

    /**
     * A copy taken in the constructor and never refreshed, so templates stored after the holder
     * was built are not in it.
     */
    private ArrayList<TemplateInfo> localTemplates = new ArrayList<>();
    private boolean premiumUser;
    private boolean adsEnabled;

    public TemplateDownloadHolder(View itemView, Context context) {
        super(itemView);

        // If the manager returns null the list stays empty, and every template then counts as not
        // local in the plus-sign test.
        if (TemplateManager.getInstance().getLocalTemplates() != null) {
            localTemplates.clear();
            localTemplates.addAll(TemplateManager.getInstance().getLocalTemplates());
        }

        // Read once per holder; later binds reuse these values even if the user's status changes.
        premiumUser = PremiumCheck.isPaidUser();
        adsEnabled = AdUtils.isAdsEnabled();
    }

    @Override
    protected void initViews(View view) {
        imageGroup = view.findViewById(R.id.template_image_group);
        templatePic = (ImageView) view.findViewById(R.id.template_pic);
        downloadedText = (TextView) view.findViewById(R.id.template_downloaded);
        progressBar = (ProgressBar) view.findViewById(R.id.template_progress_bar);
        placeHolder = view.findViewById(R.id.place_holder);
        hotNewBadge = (ImageView)view.findViewById(R.id.template_hot_new);
        actionButton = (TextView) view.findViewById(R.id.template_action);
        posterPremiumFlag = view.findViewById(R.id.poster_premium_flag);
    }

    @Override
    public void bind(BaseResourcesInfo resourcesInfo, String resourceUrl, View.OnClickListener clickListener) {
        if (resourcesInfo == null || !(resourcesInfo instanceof TemplateInfo)) {
            return;
        }
        TemplateInfo info = (TemplateInfo)resourcesInfo;

        // Unlike localTemplates, this asks the manager at bind time.
        if (TemplateManager.getInstance().isLocal(info)) {
            DownloadTemplateHolder.setDownloadState(this.downloadedText, BaseTemplateAdapter.DownloadState.DOWNLOADED);
        } else {
            DownloadTemplateHolder.setDownloadState(this.downloadedText, BaseTemplateAdapter.DownloadState.UNDOWNLOAD);
        }

        // The plus sign needs all five conditions at once: not in the snapshot, not a paid user,
        // value type 0, not unlocked, and ads disabled. For example, any paid user gets false.
        boolean bShowPlusSign = !localTemplates.contains(info) && !premiumUser && info.getValueType() == 0 && !TemplateManager.getInstance().isUnlocked(info) && !adsEnabled;
        // The flag branch is taken only when the live IabUtils check says premium and the resource
        // needs a crown. Otherwise the flag is hidden, and the action button shows only for the
        // plus sign.
        if (!IabUtils.isPremiumUser() || !BaseResourcesInfo.needToShowCrownIcon(resourcesInfo)) {
            // The layout may lack this view, so it is null-checked.
            if (posterPremiumFlag != null) {
                posterPremiumFlag.setVisibility(View.GONE);
            }
            if (!bShowPlusSign) {
                actionButton.setVisibility(View.GONE);
            }
            else {
                actionButton.setText(R.string.photo_drow_teg);
                actionButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (posterPremiumFlag != null) {
                posterPremiumFlag.setVisibility(View.VISIBLE);
            }
            actionButton.setVisibility(View.GONE);
        }

        // The bar is tagged with the template id, and the info keeps this card's bar and button so
        // code holding the info can update them.
        progressBar.setTag(info.getTemplateId());
        info.setProgressBar(progressBar);
        info.setNameView(actionButton);

        imageGroup.setTag(info);
        imageGroup.setOnClickListener(clickListener);
        // The placeholder is shown on every bind and hidden only when the image arrives; on a
        // failed load it stays up.
        placeHolder.setVisibility(View.VISIBLE);
        loadImage(templatePic, resourceUrl);
    }

    @Override
    public void loadImage(ImageView imageView, String url) {
        // Uses the application context, so the request follows the app's lifecycle, not a
        // screen's. It decodes at the stored override size and caches only the source data on
        // disk.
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
                        // Returning false lets Glide carry on with its own failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        if (placeHolder != null) {
                            placeHolder.setVisibility(View.GONE);
                        }
                        // Returning false lets Glide still set the bitmap on the ImageView.
                        return false;
                    }

                })
                .into(imageView);
    }

    /**
     * Height keeps the template's aspect ratio. For example, width 300 and a 600x900 template give
     * round(300*900/600) = 450. If either template dimension is 0 or less, the card is square. The
     * stored size feeds the Glide override, and the same LayoutParams object is handed to the
     * progress bar's parent, which must be a RelativeLayout.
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
            ((RelativeLayout)progressBar.getParent()).setLayoutParams(layoutParams);
        }
    }

    /**
     * Stored for the Glide override in loadImage.
     */
    public void setWidth(int width) {
        this.imageWidth = width;
    }

    public void setHeight(int height) {
        this.imageHeight = height;
    }
}
