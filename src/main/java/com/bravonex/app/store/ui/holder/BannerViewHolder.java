/*
 * Binds one downloadable store item as a banner row: image, spaced name, a new badge, a premium
 * flag and one button area chosen from purchase and download state. bind tags each clickable view
 * with the item and gives it the adapter's listener, so the adapter can tell which item was
 * clicked. It then takes one of three paths. Locked products get the premium state, products
 * needing payment get the price state, and all others get the download state, which falls back to
 * the price state when the item is not downloaded.
 */
package com.bravonex.app.store.ui.holder;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.iab.PremiumService;
import com.bravonex.app.resources.DownloadableResource;
import com.bravonex.app.resources.MaterialInfo;
import com.bravonex.app.resources.ResourceUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceStateUtils;

public class BannerViewHolder extends BaseViewHolder {

    protected TextView text;
    protected ImageView banner;

    protected ViewGroup itemButtonGroup;
    protected View downloadedButton;
    protected TextView priceButton;
    protected ViewGroup pointPriceButton;
    protected TextView pointPriceText;

    protected View newIconContainer;
    protected TextView newIconTitle;

    protected View premiumFlag;

    private TextView premiumBtnIcon;

    private View premiumBtnLayout;

    public BannerViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Runs from the BaseViewHolder constructor. The button views are looked up inside
     * itemButtonGroup, so the layout must contain that group.
     */
    @Override
    protected void initViews(View view) {
        banner = (ImageView) findView2(R.id.store_item_banner);
        text = (TextView) findView2(R.id.store_item_text);

        newIconContainer = findView2(R.id.store_new_icon_container);
        newIconTitle = (TextView) findView2(R.id.store_new_icon_title);
        newIconTitle.setText(view.getResources().getText(R.string.photo_wen_gat));

        downloadedButton = findView2(R.id.store_downloaded_btn);
        itemButtonGroup = (ViewGroup) findView2(R.id.store_item_btn);
        premiumBtnIcon = itemButtonGroup.findViewById(R.id.premium_btn_icon);
        premiumBtnLayout = itemButtonGroup.findViewById(R.id.premium_btn_layout);
        priceButton = (TextView) itemButtonGroup.findViewById(R.id.price_btn);
        pointPriceButton = (ViewGroup) itemButtonGroup.findViewById(R.id.point_price_btn);
        pointPriceText = (TextView) itemButtonGroup.findViewById(R.id.point_price_text);

        premiumFlag = findView2(R.id.premium_flag);
    }

    /**
     * Puts a non-breaking space between characters and none after the last, so "AB" becomes A,
     * U+00A0, B. A null or empty name clears the text.
     */
    public void setSpacedText(String text) {
        if (!TextUtils.isEmpty(text)) {
            StringBuilder sb = new StringBuilder();
            int len = text.length();
            for (int i = 0; i < len; i++) {
                char c = text.charAt(i);
                sb.append(c);
                if (i + 1 < len) {
                    sb.append("\u00A0");
                }
            }
            this.text.setText(sb);
        } else {
            this.text.setText("");
        }

    }

    @Override
    public void bind(BaseResourcesInfo res, String banner, View.OnClickListener listener) {
        if (res == null) {
            return;
        }

        // These tags let the adapter's onClick recover this item from whichever view was clicked.
        this.banner.setTag(res);
        this.banner.setOnClickListener(listener);

        newIconContainer.setVisibility(ResourceUtils.isNewResource((MaterialInfo) res)
                ? View.VISIBLE
                : View.GONE);

        pointPriceButton.setTag(res);
        pointPriceButton.setOnClickListener(listener);

        premiumBtnLayout.setTag(res);
        premiumBtnLayout.setOnClickListener(listener);
        downloadedButton.setTag(res);
        downloadedButton.setOnClickListener(listener);

        // Hidden on every bind so a recycled row does not keep it; only the locked branches of
        // updatePriceState show it again.
        premiumBtnIcon.setVisibility(View.GONE);

        // The crown flag shows only for premium users on items that need it. The null checks allow
        // a layout without the flag.
        if (BaseResourcesInfo.needToShowCrownIcon(res) && IabUtils.isPremiumUser()) {
            if (premiumFlag != null) {
                premiumFlag.setVisibility(View.VISIBLE);
            }
        } else {
            if (premiumFlag != null) {
                premiumFlag.setVisibility(View.GONE);
            }
        }

        loadImage(this.banner, banner);

        PremiumService.PremiumPayInfo iabInfo = PremiumService.getInstance().getPayInfo();

        // res must be a DownloadableResource as well as a MaterialInfo, or these casts throw.
        boolean isDownloadedResource = ResourceUtils
                .isDownloadedToLocal((DownloadableResource) res);


        if (ResourceStateUtils.isProductType(res)) {
            boolean isLocked = ResourceStateUtils.isLockedForUser(res, null, iabInfo);

            // Locked products stop here with the premium state and skip the payment check below.
            if (isLocked) {
                updatePremiumState(isDownloadedResource);
                return;
            }

            if (iabInfo.isPayRequired()) {
                updatePriceState(res);
                return;
            }

        }

        updateDownloadState(isDownloadedResource, res);

    }

    /**
     * A downloaded item shows only the downloaded button; any other item gets the price state.
     */
    private void updateDownloadState(boolean isDownloadedResource, BaseResourcesInfo info) {
        if (isDownloadedResource) {
            downloadedButton.setVisibility(View.VISIBLE);
            itemButtonGroup.setVisibility(View.GONE);
        } else {
            updatePriceState(info);
        }
    }

    /**
     * Leaves premiumBtnIcon hidden, as bind set it.
     */
    private void updatePremiumState(boolean isDownloaded) {
        if (isDownloaded) {
            downloadedButton.setVisibility(View.VISIBLE);
            itemButtonGroup.setVisibility(View.GONE);
            pointPriceButton.setVisibility(View.GONE);
        } else {
            priceButton.setText(TheApplication.getAppContext().getResources()
                    .getString(R.string.photo_drow_teg));
            pointPriceButton.setVisibility(View.GONE);
            itemButtonGroup.setVisibility(View.VISIBLE);
            downloadedButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the button text and icon by item kind, then shows the button group and hides the
     * downloaded button. The locked case 1 sets both itself and returns early. A product that is
     * not locked gets no setText here and keeps its earlier text.
     */
    private void updatePriceState(BaseResourcesInfo info) {


        if (ResourceStateUtils.isProductType(info)) {
            if (ResourceStateUtils.isLocked(info)) {
                priceButton.setText(TheApplication.getAppContext().getResources()
                        .getString(R.string.photo_drow_teg));
                premiumBtnIcon.setVisibility(View.VISIBLE);
                pointPriceButton.setVisibility(View.GONE);
            }
        } else {
            // For cases 0, 2 and 3, a non-premium user with a locked item sees the locked text,
            // and everyone else sees free. The break inside the check skips the free text.
            switch (info.getValueType()) {
                case 0:
                case 2:
                case 3: {
                    if (!IabUtils.isPremiumUser()) {
                        if (ResourceStateUtils.isLocked(info)) {
                            priceButton.setText(TheApplication.getAppContext().getResources()
                                    .getString(R.string.photo_drow_teg));
                            pointPriceButton.setVisibility(View.GONE);
                            break;
                        }
                    }

                    priceButton.setText(TheApplication.getAppContext().getResources()
                            .getString(R.string.photo_eerf_erots));
                    pointPriceButton.setVisibility(View.GONE);
                    premiumBtnIcon.setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    if (ResourceStateUtils.isLocked(info)) {
                        priceButton.setText(TheApplication.getAppContext().getResources()
                                .getString(R.string.photo_drow_teg));
                        premiumBtnIcon.setVisibility(View.VISIBLE);
                        pointPriceButton.setVisibility(View.GONE);
                        itemButtonGroup.setVisibility(View.VISIBLE);
                        downloadedButton.setVisibility(View.GONE);
                        return;
                    }
                    // not locked: shown as free
                }
                default: {
                    priceButton.setText(TheApplication.getAppContext().getResources()
                            .getString(R.string.photo_eerf_erots));
                    pointPriceButton.setVisibility(View.GONE);
                    premiumBtnIcon.setVisibility(View.GONE);
                }
            }
        }

        itemButtonGroup.setVisibility(View.VISIBLE);
        downloadedButton.setVisibility(View.GONE);
    }

    /**
     * Changes the existing layout params in place, so the banner must already have params from
     * inflation. The adapter passes the screen width and itemWidth.
     */
    public void setBannerSize(int width, int height) {
        if (banner != null) {
            ViewGroup.LayoutParams params = banner.getLayoutParams();
            params.width = width;
            params.height = height;
        }
    }

}
