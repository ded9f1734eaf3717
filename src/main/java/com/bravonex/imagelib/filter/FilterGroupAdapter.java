/*
 * Feeds a horizontal list of filter groups. Each row shows either a store entry or the group's
 * icon and name. Each row also gets a badge whose drawable follows the group's download state, its
 * lock state and the premium pay info. The owning ImageFilterBaseView writes selectedGroup
 * directly and calls setGroups, notifyDataSetChanged and setPurchaseInfo. getView reads those
 * values on every bind, so a change shows up on the next redraw. Rows can be found later by the
 * position tag set on their icon layout.
 */
package com.bravonex.imagelib.filter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.iab.PremiumService;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.drawable.PlaceholderDrawables;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.imagelib.ImageLibPaths;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterResourceManager;

import java.util.List;

public class FilterGroupAdapter extends BaseAdapter {

    private final int itemSize;
    private final Context context;
    /**
     * Compared by id, not identity, in getView to paint the highlight;
     * ImageFilterBaseView.selectGroup assigns it directly and repaints visible rows itself.
     */
    public FilterGroupInfo selectedGroup;
    /**
     * Held by reference: setGroups edits this same list in place, so whoever passed it in sees the
     * new contents too.
     */
    private List<FilterGroupInfo> groups;
    private LayoutInflater inflater;
    /**
     * Stays null until setPurchaseInfo; each bind hands it to ResourceStateUtils.isLockedForUser.
     */
    private com.bravonex.app.iab.PurchaseState purchaseInfo;

    public FilterGroupAdapter(List<FilterGroupInfo> groups, Context context) {

        this.groups = groups;
        this.inflater = LayoutInflater.from(context);

        this.context = context;
        // getDimension returns a float; the cast drops any fraction of a pixel.
        itemSize = (int) context.getResources().getDimension(R.dimen.photo_noci_retlif);
    }

    /**
     * Replaces the contents rather than the list, and does nothing if the adapter was built with
     * null. It does not notify, so the caller must call notifyDataSetChanged afterwards.
     */
    public void setGroups(List<FilterGroupInfo> groups) {
        if (this.groups != null) {
            this.groups.clear();
            this.groups.addAll(groups);
        }
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    /**
     * Matches by id and returns the first hit. A null list or null group gives -1, but an id
     * absent from the list gives 0, the first position. With ids [5, 9, 12], id 9 gives 1 and id 7
     * gives 0.
     */
    public int indexOf(FilterGroupInfo group) {
        if (groups == null) {
            return -1;
        } else if (group == null) {
            return -1;
        } else {
            int idx = 0;
            for (int i = 0; i < groups.size(); ++i) {
                if (group.getId() == groups.get(i).getId()) {
                    idx = i;
                    break;
                }
            }
            return idx;
        }
    }

    /**
     * 根据ID查找Group
     *
     * @param id (long)
     * @return FilterGroupInfo
     * @see FilterGroupInfo
     */
    public FilterGroupInfo findGroupById(long id) {
        // Linear scan returning the first group with this id, or null when none matches.
        FilterGroupInfo group;

        //根据ID查找
        final int size = groups.size();
        for (int i = 0; i < size; ++i) {
            group = groups.get(i);
            if (group.getId() == id) {
                return group;
            }
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        return getGroup(position);
    }

    public FilterGroupInfo getGroup(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so click handlers must go by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        GroupViewHolder holder;
        // Inflate and look up the child views only for a fresh row. A recycled row brings its
        // holder in the tag, so every field below must be set again on each bind.
        if (convertView == null) {
            holder = new GroupViewHolder();
            view = inflater.inflate(R.layout.photo_meti_puorg_retlif_bilegami_ppadior, parent, false);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.iconView = (ImageView) view.findViewById(R.id.icon);
            holder.hatView = (ImageView) view.findViewById(R.id.gallevio_imagelib_filter_hat);
            holder.iconLayout = view.findViewById(R.id.icon_layout);
            holder.storeLayout = view.findViewById(R.id.store_layout);
            holder.redPoint = view.findViewById(R.id.red_point);
            holder.crownView = (ImageView) view.findViewById(R.id.slidingmenu_right_bottom_icon);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (GroupViewHolder) view.getTag();
        }
        FilterGroupInfo group = getGroup(position);

        //如果是商店入口，则显示商店入口
        if (group.isStoreEntry()) {
            // A store entry hides the icon layout and shows the store layout; each branch sets
            // both views, so a recycled row never shows both.
            holder.iconLayout.setVisibility(View.GONE);
            holder.storeLayout.setVisibility(View.VISIBLE);
        } else {
            holder.iconLayout.setVisibility(View.VISIBLE);
            holder.storeLayout.setVisibility(View.GONE);
        }

        //设置Tag便于点击方法监听
        holder.iconLayout.setTag(position);

        //设置背景
        if (null != selectedGroup && selectedGroup.getId() == group.getId()) {
            // Highlight when the ids match; the else branch clears a highlight left on a recycled
            // row.
            holder.iconLayout.setBackgroundColor(context.getResources().getColor(R.color.photo_eulb));
        } else {
            holder.iconLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.nameView.setText(group.getNameText(context));
        holder.nameView.setBackgroundColor(group.getNameBgColor(context));

        //设置图标文件
        if (group.isCloudData()) {
            //根据名称加载资源ID，优先从资源加载
            int resourceIcon = FilterFileUtils.getIconResource(group.getPkgName());
            // -1 means no bundled drawable exists for this package name. In that case the icon, a
            // String for cloud groups, is loaded with Glide, which caches the fetched source data
            // on disk and shows the default placeholder until the image arrives.
            if (resourceIcon != -1) {
                holder.iconView.setImageResource(resourceIcon);
            } else {
                Glide.with(TheApplication.getAppContext())
                        .load((String) group.getIconRes())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(PlaceholderDrawables.getDefault())
                        .dontAnimate().into(holder.iconView);
            }
        } else {
            // Local groups carry an Integer resource id; a null icon clears the recycled view's
            // image.
            if (group.getIconRes() != null) {
                holder.iconView.setImageResource((Integer) group.getIconRes());
            } else {
                holder.iconView.setImageDrawable(null);
            }
        }

        // The pay info and both states are recomputed on each bind, so a row reflects changes only
        // when it is redrawn.
        final PremiumService.PremiumPayInfo premiumPayInfo = PremiumService.getInstance().getPayInfo();

        boolean isGroupDownloaded = FilterResourceManager.getInstance().isDownloaded(group);
        boolean isGroupLocked = ResourceStateUtils.isLockedForUser(group, purchaseInfo, premiumPayInfo);
        //非云端资源不显示标记
        if (!group.isCloudData()) {
            // INVISIBLE rather than GONE keeps the badge's layout space.
            holder.crownView.setVisibility(View.INVISIBLE);
        } else {
            //付费类型资源过期时按未下载处理
            if (ResourceStateUtils.isProductType(group) && !isGroupLocked && premiumPayInfo.isExpired()) {
                isGroupDownloaded = false;
            }

            if (group.isCloudData()) {
                // Premium user: a downloaded group shows no badge. Otherwise needToShowCrownIcon
                // picks photo_muimerp_noci, or else photo_s_daolnwod_noci is used.
                if (IabUtils.isPremiumUser()) {
                    if (isGroupDownloaded) {
                        holder.crownView.setVisibility(View.INVISIBLE);
                    } else {
                        if (BaseResourcesInfo.needToShowCrownIcon(group)) {
                            holder.crownView.setImageDrawable(context.getResources().getDrawable(R.drawable.photo_muimerp_noci));
                        } else {
                            holder.crownView.setImageDrawable(context.getResources().getDrawable(R.drawable.photo_s_daolnwod_noci));
                        }
                        holder.crownView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Other users: a locked and downloaded group shows nothing, and a locked group
                    // not yet downloaded shows photo_s_daolnwod_noci. An unlocked group shows
                    // photo_muimerp_noci whatever its download state.
                    if (isGroupLocked && isGroupDownloaded) {
                        //已下载资源不显示标记
                        holder.crownView.setVisibility(View.INVISIBLE);
                    } else if (isGroupLocked) {
                        holder.crownView.setImageDrawable(context.getResources().getDrawable(R.drawable.photo_s_daolnwod_noci));
                        holder.crownView.setVisibility(View.VISIBLE);
                    } else {
                        if (isVipMode() && ResourceStateUtils.isPaidType(group)) {
                            holder.crownView.setImageDrawable(context.getResources().getDrawable(R.drawable.photo_muimerp_noci));
                        } else {
                            holder.crownView.setImageDrawable(context.getResources().getDrawable(R.drawable.photo_muimerp_noci));
                        }
                        holder.crownView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                holder.crownView.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    /**
     * Called from ImageFilterBaseView.setPurchasedHaspMap; the notify makes every visible row
     * rerun the lock checks with the new state.
     */
    public void setPurchaseInfo(com.bravonex.app.iab.PurchaseState purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
        notifyDataSetChanged();
    }

    private boolean isVipMode() {
        return ImageLibPaths.FilterAnalytics.isVipMode();
    }

    /**
     * Layout保存的变量，提升效率
     */
    private static class GroupViewHolder {
        TextView nameView;
        ImageView iconView;
        ImageView hatView;
        View redPoint;
        /**
         * iconLayout carries the row's position as its tag and the selection background;
         * storeLayout takes its place for store entries.
         */
        View iconLayout;
        View storeLayout;
        ImageView crownView;
    }

}
