/*
 * Feeds a RecyclerView of store resources. getItemViewType picks a row kind from each item's
 * class, and buildViewHolder inflates the matching holder. bindViewHolder sizes that holder, binds
 * the item with its banner url and itself as click listener, then reports the bind. Clicks on
 * bound views come back to onClick, which reads the item from the clicked view's tag and forwards
 * it to the ItemListener by view id. The screen width and the derived item width are computed once
 * in the constructor and reused for every bind.
 */
package com.bravonex.app.store.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.resources.MaterialInfo;
import com.bravonex.app.resources.ResourceUtils;
import com.bravonex.app.resources.font.FontResourceInfo;
import com.bravonex.app.store.ui.holder.BannerHolder;
import com.bravonex.app.store.ui.holder.BannerViewHolder;
import com.bravonex.app.store.ui.holder.BaseViewHolder;
import com.bravonex.app.store.ui.holder.FontItemViewHolder;
import com.bravonex.app.store.ui.holder.TemplateDownloadHolder;
import com.bravonex.app.store.ui.holder.TemplateHolder;
import com.bravonex.baselib.common.BaseListAdapter;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.common.CommonUtils;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.template.TemplateInfo;

import java.util.HashMap;
import java.util.List;

public class BaseResourcesAdapter<T extends BaseResourcesInfo> extends BaseListAdapter implements
        View.OnClickListener {

    protected int screenWidth;

    protected LayoutInflater inflater;
    /**
     * File names of font items bound with a non-zero type, each stored once with true; only
     * bindViewHolder writes to it here.
     */
    protected HashMap<String, Boolean> loadedFonts = new HashMap<>();

    protected Context context;
    protected ItemListener<T> listener;
    protected int itemWidth;
    /**
     * Ratio the constructor divides the screen width by to get itemWidth, which bindViewHolder
     * passes as the banner height.
     */
    protected float aspectRatio = 2.037736f;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    public BaseResourcesAdapter(Context context) {
        super(context);
        this.context = context;
        screenWidth = CommonUtils.getScreenWidth(context);
        // Rounds rather than truncates: a 1080 px screen gives 1080 / 2.037736 ≈ 530.0, so
        // itemWidth is 530.
        itemWidth = Math.round(screenWidth / aspectRatio);
        inflater = LayoutInflater.from(this.context);
    }


    /**
     * A TemplateInfo gives 3 with tags or 4 without, a FontResourceInfo gives 5, and anything else
     * gives 0. These values must match the cases in buildViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        BaseResourcesInfo info = (BaseResourcesInfo) getItem(position);

        if (info instanceof TemplateInfo) {
            boolean hasTag = ((TemplateInfo) info).hasTags();
            if (hasTag) {
                return 3;
            } else {
                return 4;
            }
        } else if (info instanceof FontResourceInfo) {
            return 5;
        }


        return 0;
    }

    /**
     * Each layout is inflated against the parent without attaching it, so the root gets layout
     * params from the parent. The holder class chosen here is what bindViewHolder later tests with
     * instanceof.
     */
    public BaseViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case 0:
                View view = inflater.inflate(R.layout.photo_tuoyal_meti_esab_erots, parent, false);
                holder = new BannerViewHolder(view);
                break;
            case 2: {
                View banner = inflater.inflate(R.layout.photo_tuoyal_meti_rekcits_knarp_erots, parent,
                        false);
                holder = new BannerHolder(banner);
                break;
            }
            case 3: {
                View view_item = inflater
                        .inflate(R.layout.photo_tsil_sofni_puorg_etalpmet_bilduolc, parent,
                                false);
                holder = new TemplateHolder(view_item);
                break;
            }
            case 4: {
                View materialDownloadView = inflater
                        .inflate(R.layout.photo_tsil_sofni_etalpmet_bilduolc, parent, false);
                holder = new TemplateDownloadHolder(materialDownloadView, context);
                break;
            }
            case 5: {
                View fontView = inflater
                        .inflate(R.layout.photo_tuoyal_meti_tnof_erots, parent, false);
                holder = new FontItemViewHolder(context, fontView);
                break;
            }
        }

        return holder;
    }

    /**
     * One click handler shared by every holder, passed in through bind. The item is read back from
     * the clicked view's tag, which the holder set in bind. Banner and template image open the
     * item, the price, premium and item buttons mean buy, and the downloaded button means
     * download. With no listener, clicks are dropped.
     */
    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        int id = v.getId();
        T info = (T) v.getTag();

        if (R.id.store_item_banner == id) {
            listener.onItemClick(info);
        } else if (R.id.point_price_btn == id
                || R.id.premium_btn_layout == id
                || R.id.store_item_btn == id) {
            listener.onBuyClick(info);
        } else if (R.id.store_downloaded_btn == id) {
            listener.onDownloadClick(info);
        } else if (R.id.template_image_group == id) {
            listener.onItemClick(info);
        }
    }

    /**
     * After this, clicks and binds report nothing until setListener attaches a new listener.
     */
    public void clearListener() {
        listener = null;
    }

    /**
     * Unchecked cast that holds only while every item added is a T.
     */
    @Override
    public List<T> getItems() {
        return (List<T>) super.getItems();
    }

    public void setListener(ItemListener<T> listener) {
        this.listener = listener;
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        BaseResourcesInfo info = (BaseResourcesInfo) getItem(position);
        if (holder instanceof BannerViewHolder) {
            String text = ResourceUtils.getDisplayName((MaterialInfo) info);
            ((BannerViewHolder) holder).setSpacedText(text);

            ((BannerViewHolder) holder).setBannerSize(screenWidth, itemWidth);
        } else if (holder instanceof TemplateDownloadHolder) {
            // Half the screen minus one and a half times 16 dp, in integer math from left to
            // right. With 1080 px and dpToPx returning 48, this gives 540 - 144 / 2 = 468.
            int staticWidth = screenWidth / 2 - UIUtils
                    .dpToPx(context.getResources(), 16.0f) * 3 / 2;
            ((TemplateDownloadHolder) holder).updateLayoutSize(info,
                    staticWidth);
        } else if (holder instanceof TemplateHolder) {
            int staticWidth = screenWidth / 2 - UIUtils
                    .dpToPx(context.getResources(), 16.0f) * 3 / 2;
            ((TemplateHolder) holder).updateLayoutSize(info, staticWidth);
        } else if (holder instanceof FontItemViewHolder) {
            // Font items of type 0 are not recorded. For a repeated name, containsKey keeps the
            // first entry, which already holds the same true.
            if (info instanceof FontResourceInfo && info.type != 0) {
                String fontName = ((FontResourceInfo) info).getFileName();
                if (!loadedFonts.containsKey(fontName)) {
                    loadedFonts.put(fontName, true);
                }
            }
        }

        // Every item is cast to MaterialInfo here, so the adapter may hold only MaterialInfo
        // items. Passing this makes onClick the handler for the holder's views.
        holder.bind(info, ResourceUtils.getBannerUrl((MaterialInfo) info), this);
        if (listener != null) {
            listener.onItemBound((T) getItem(position));
        }
    }

    /**
     * Callbacks for the adapter's owner: onItemBound fires once per bind, and the others fire from
     * onClick by view id.
     */
    public interface ItemListener<T> {

        void onItemClick(T res);

        void onItemBound(T res);

        void onBuyClick(T res);

        void onDownloadClick(T res);

    }

}
