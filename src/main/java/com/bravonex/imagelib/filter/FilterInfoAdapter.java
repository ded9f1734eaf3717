/*
 * Abstract adapter listing the filters of one group. The constructor and setGroup copy the group's
 * filter list into an array, and getView binds each filter's name, red point and highlight.
 * Subclasses draw the icon through setIcon. A null group, or a group without a list, yields no
 * rows.
 */
package com.bravonex.imagelib.filter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.util.List;

public abstract class FilterInfoAdapter extends BaseAdapter {
    /**
     * Holds a filter category, not a row position. getView highlights rows whose category equals
     * it, and -1 matches none unless a filter reports that category.
     */
    public int selectedIndex = -1;
    private final int itemSize;
    private FilterGroupInfo group;
    private final Context context;
    private IFilterInfo[] filterInfos = new IFilterInfo[0];

    public FilterInfoAdapter(FilterGroupInfo group, Context context) {
        itemSize = (int) context.getResources().getDimension(R.dimen.photo_noci_retlif);
        this.group = group;
        List<IFilterInfo> list = null;
        if (group != null) {
            list = group.getFilterInfoList();
        }
        if (list != null) {
            // The empty array is too small for a non-empty list, so toArray returns a new array of
            // the list's size; three filters give a length-3 array.
            filterInfos = list.toArray(filterInfos);
        }
        this.context = context;
    }

    /**
     * Takes a copy of the list, so later changes to the group's list stay unseen until setGroup
     * runs again. It does not notify, so the caller must call notifyDataSetChanged.
     */
    public void setGroup(FilterGroupInfo group) {
        List<IFilterInfo> list = null;
        if (group != null) {
            list = group.getFilterInfoList();
        }
        // A group with no filter list shows no filters.
        if (list != null) {
            filterInfos = list.toArray(new IFilterInfo[0]);
        } else {
            filterInfos = new IFilterInfo[0];
        }
        this.group = group;
    }

    public FilterGroupInfo getGroup() {
        return group;
    }

    @Override
    public int getCount() {
        return filterInfos == null ? 0 : filterInfos.length;
    }

    @Override
    public Object getItem(int position) {
        // A position outside 0..getCount()-1 throws ArrayIndexOutOfBoundsException.
        return filterInfos[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Called on every bind, including recycled rows, so an implementation must set the icon each
     * time rather than only on fresh views.
     */
    public abstract void setIcon(ImageView iconView, IFilterInfo filterInfo);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        FilterViewHolder holder;
        if (convertView == null) {
            holder = new FilterViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.photo_meti_retpada_retlif_bilegami_ppadior, parent, false);
            holder.iconView = (ImageView) view.findViewById(R.id.filter_icon);
            holder.redPoint = (ImageView) view.findViewById(R.id.red_point);
            holder.nameView = (TextView) view.findViewById(R.id.name);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (FilterViewHolder) view.getTag();
        }

        IFilterInfo filterInfo = (IFilterInfo) getItem(position);
        int category = filterInfo.getCategory();
        // The category is compared with selectedIndex and is also stored as the name view's tag,
        // so both key rows by category rather than by position.
        if (category == selectedIndex) {
            holder.iconView.setBackgroundColor(context.getResources().getColor(R.color.photo_eulb));
        } else {
            holder.iconView.setBackgroundColor(Color.TRANSPARENT);
        }

        setIcon(holder.iconView, filterInfo);

        FilterViewHelper.updateRedPoint(holder.redPoint, filterInfo);
        //设置名称
        holder.nameView.setTag(category);

        holder.nameView.setText(filterInfo.getName(context));

        return view;
    }

    /**
     * Layout保存的变量，提升效率
     */
    private static class FilterViewHolder {
        TextView nameView;
        ImageView iconView;
        ImageView redPoint;
    }

}
