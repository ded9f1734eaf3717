/*
 * Binds one row of the mixed list using a type code from MixedResourcesAdapter.getItemType. The
 * code decides whether a section title shows, whether the whole row is clickable and how the
 * manager button looks. bind hides the row for a null item, and otherwise fills the title, name,
 * size, button and image. Clicks on the row or the button come back to onClick, which picks a
 * ManagerListener call from the item's download state and class.
 */
package com.bravonex.app.store.ui.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.app.R;
import com.bravonex.app.resources.DownloadableResource;
import com.bravonex.app.resources.MaterialInfo;
import com.bravonex.app.resources.ResourceUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.image.ImageTransforms;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.template.TemplateInfo;

public class ResourceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private View rootView;
    private View itemContainer;

    private View managerGroup;
    private TextView managerTitle;

    private ImageView imageView;
    private TextView nameText;
    private TextView detailText;
    private TextView managerButton;
    private ManagerListener listener;

    /**
     * Views are looked up once here; bind only fills them.
     */
    public ResourceViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    public interface ManagerListener {

        void onItemClick(BaseResourcesInfo info);

        void onBuyClick(BaseResourcesInfo info);

        void onDownloadClick(BaseResourcesInfo info);

    }

    private void bindViews(View convertView) {
        if (convertView == null) {
            return;
        }

        rootView = convertView;

        itemContainer = rootView.findViewById(R.id.item_container);

        managerGroup = rootView.findViewById(R.id.store_manager_group);
        managerTitle = (TextView) rootView.findViewById(R.id.store_manager_title);

        imageView = (ImageView) rootView.findViewById(R.id.image_view);
        nameText = (TextView) rootView.findViewById(R.id.name);
        detailText = (TextView) rootView.findViewById(R.id.detail);

        managerButton = (TextView) rootView.findViewById(R.id.manager_btn);
    }


    /**
     * A null item hides the root and returns without touching the other views. A later non-null
     * bind makes the root visible again.
     */
    public void bind(BaseResourcesInfo info, byte type) {

        if (info == null) {
            if (rootView != null) {
                rootView.setVisibility(View.GONE);
            }
            return;
        }

        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }

        bindGroupState(type);

        bindItemClick(info, type);

        bindName(info);
        bindSize(info);

        bindManagerButton(info, type);

        loadImage(imageView, info.logoUrl);

        bindExtra(info);

    }

    /**
     * Only types 1, 2 and 6 make the row clickable. Other types clear the tag and listener, so a
     * recycled view does not keep the click from its previous row.
     */
    private void bindItemClick(BaseResourcesInfo info, byte type) {
        if (1 == type ||
                2 == type ||
                6 == type) {
            itemContainer.setTag(info);
            itemContainer.setOnClickListener(this);
        } else {
            itemContainer.setTag(null);
            itemContainer.setOnClickListener(null);
        }
    }

    private void bindExtra(BaseResourcesInfo info) {

    }

    /**
     * Types 1, 2, 5 and 6 style the button from the download state, while types 3 and 4 always get
     * the remove style. The button is tagged and clickable in every case, and onClick then decides
     * by download state, not by type.
     */
    private void bindManagerButton(BaseResourcesInfo info, byte type) {
        if (2 == type ||
                1 == type ||
                6 == type ||
                5 == type) {

            if (ResourceUtils.isDownloadedToLocal((DownloadableResource) info)) {
                managerButton.setText(R.string.photo_txet_evomer);
                managerButton.setBackgroundResource(R.drawable.photo_ntb_evomer_meti_reganam_erots_gb);
                managerButton.setTextColor(TheApplication.getAppContext().getResources()
                        .getColor(R.color.photo_yramirp_atc));
            } else {
                managerButton.setText(R.string.photo_daolnwod_golaid_liated);
                managerButton
                        .setBackgroundResource(R.drawable.photo_rotceles_ntb_noissimrep_gb);
                managerButton.setTextColor(TheApplication.getAppContext().getResources()
                        .getColor(R.color.photo_etihw_gp));
            }

        } else {
            managerButton.setText(R.string.photo_txet_evomer);
            managerButton.setBackgroundResource(R.drawable.photo_ntb_evomer_meti_reganam_erots_gb);
            managerButton.setTextColor(TheApplication.getAppContext().getResources()
                    .getColor(R.color.photo_yramirp_atc));
        }


        managerButton.setTag(info);
        managerButton.setOnClickListener(this);

    }

    private void bindSize(BaseResourcesInfo info) {
        // %s formats whatever getMegabytes returns, so a value of 2.5 becomes "2.5M".
        String text = String
                .format("%sM", StoragePaths.getMegabytes(info.archivesSize));
        detailText.setText(text);
    }

    private void bindName(BaseResourcesInfo info) {
        String text = ResourceUtils.getDisplayName((MaterialInfo) info);
        nameText.setText(text);
    }

    /**
     * Only the first row of a section (1, 3, 5) shows the group title; the other rows (2, 4, 6)
     * hide it.
     */
    private void bindGroupState(byte type) {
        if (4 == type || 2 == type || 6 == type) {
            managerGroup.setVisibility(View.GONE);
        } else if (3 == type) {
            managerGroup.setVisibility(View.VISIBLE);
            managerTitle.setText(R.string.photo_dedaolnwod_meti_ym);
        } else if (1 == type) {
            managerGroup.setVisibility(View.VISIBLE);
            managerTitle.setText(R.string.photo_desahcrup_meti_ym);
        } else if (5 == type) {
            managerGroup.setVisibility(View.VISIBLE);
            managerTitle.setText(R.string.photo_demeeder_eshcrup_ym_erots);
        }
    }

    /**
     * Uses the application context, so the load is tied to the application rather than to a
     * screen. An empty url leaves the image as it was.
     */
    private void loadImage(ImageView imageView, String url) {
        if (!TextUtils.isEmpty(url) && imageView != null) {
            Glide.with(TheApplication.getAppContext())
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .apply(ImageTransforms.getTransform())
                    .dontAnimate()
                    .into(imageView);
        }
    }

    /**
     * The manager button selects a downloaded item. For other items it asks for download if the
     * item is a TemplateInfo, or buy otherwise. The row container acts only on items not yet
     * downloaded, asking for download; a downloaded item does nothing there.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (R.id.manager_btn == id) {
            BaseResourcesInfo info = (BaseResourcesInfo) v.getTag();
            if (ResourceUtils.isDownloadedToLocal((DownloadableResource) info)) {
                // listener to select
                if (listener != null) {
                    listener.onItemClick(info);
                }
            }else {
                if (listener != null) {
                    if (info instanceof TemplateInfo) {
                        listener.onDownloadClick(info);
                    } else {
                        listener.onBuyClick(info);
                    }
                }
            }
        } else if (R.id.item_container == id) {

            BaseResourcesInfo info = (BaseResourcesInfo) v.getTag();
            // The tag is null for types whose row click was cleared, so info is checked before the
            // cast is used.
            if (info != null && !ResourceUtils.isDownloadedToLocal((DownloadableResource) info)) {
                if (listener != null) {
                    listener.onDownloadClick(info);
                }
            }
        }
    }

    /**
     * MixedResourcesAdapter sets itself here on every bind.
     */
    public void setListener(ManagerListener listener) {
        this.listener = listener;
    }
}
