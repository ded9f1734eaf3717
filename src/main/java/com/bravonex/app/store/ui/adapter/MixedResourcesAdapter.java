/*
 * Shows three item lists, header, body and footer, as one RecyclerView list in that order, with
 * the same layout and ResourceViewHolder for every row. getItem maps a flat position into the
 * right list. getItemType tells the holder whether a row is the first of its section or a later
 * one, which drives titles and button behaviour. The adapter sets itself as each holder's listener
 * and forwards clicks to its own listener, so the outer listener can be swapped without rebinding.
 */
package com.bravonex.app.store.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.store.ui.holder.ResourceViewHolder;
import com.bravonex.baselib.resources.BaseResourcesInfo;

import java.util.ArrayList;
import java.util.List;

public class MixedResourcesAdapter extends RecyclerView.Adapter implements
        ResourceViewHolder.ManagerListener {

    private Context context;

    private LayoutInflater inflater;

    private List<BaseResourcesInfo> headerItems = new ArrayList<>();

    private List<BaseResourcesInfo> bodyItems = new ArrayList<>();

    private List<BaseResourcesInfo> footerItems = new ArrayList<>();

    private ResourceViewHolder.ManagerListener listener;

    public MixedResourcesAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * viewType is ignored, since getItemViewType is not overridden and every row has the same
     * type.
     */
    public ResourceViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.photo_tuoyal_meti_reganam_erots, null);
        return new ResourceViewHolder(view);
    }

    public void bindViewHolder(ResourceViewHolder holder, int position) {
        holder.setListener(this);
        holder.bind(getItem(position), getItemType(position));
    }

    @Override
    public int getItemCount() {
        return headerItems.size() + bodyItems.size() + footerItems.size();
    }

    public BaseResourcesInfo getItem(int position) {
        // An out-of-range position gives null, which ResourceViewHolder.bind turns into a hidden
        // row.
        if (position < 0 || position > getItemCount() - 1) {
            return null;
        }

        BaseResourcesInfo res = null;
        // With 2 headers and 3 body items, position 4 reads bodyItems[2] and position 5 reads
        // footerItems[0].
        if (position < headerItems.size()) {
            res = headerItems.get(position);
        } else if (position >= headerItems.size()
                && position < headerItems.size() + bodyItems.size()) {
            res = bodyItems.get(position - headerItems.size());
        } else {
            res = footerItems.get(position - headerItems.size() - bodyItems.size());
        }
        return res;
    }

    /**
     * All three lists are replaced only when none is null; a null argument leaves the contents as
     * they are, with no refresh. Elements are copied into this adapter's own lists, so later
     * changes to the caller's lists are not seen.
     */
    public void setItems(List<BaseResourcesInfo> headers, List<BaseResourcesInfo> body,
            List<BaseResourcesInfo> footers) {

        if (headers != null && body != null && footers != null) {
            headerItems.clear();
            bodyItems.clear();
            footerItems.clear();
            headerItems.addAll(headers);
            bodyItems.addAll(body);
            footerItems.addAll(footers);
            notifyDataSetChanged();
        }

    }

    /**
     * Codes 1, 3 and 5 mark the first header, body and footer row, 2 and 4 mark later header and
     * body rows, and 6 covers everything else. With 2 headers, 3 body items and 1 footer,
     * positions 0 to 5 give 1, 2, 3, 4, 4, 5. With no headers, position 0 is the first body row
     * and gives 3.
     */
    private byte getItemType(int position) {

        if (position == 0 && headerItems.size() > 0) {
            return 1;
        }

        if (position > 0 && position < headerItems.size()) {
            return 2;
        }

        if (position == headerItems.size() && bodyItems.size() > 0) {
            return 3;
        }

        if (position > headerItems.size() && position < headerItems.size() + bodyItems.size()) {
            return 4;
        }

        if (position == headerItems.size() + bodyItems.size() && footerItems.size() > 0) {
            return 5;
        }

        return 6;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ResourceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onItemClick(BaseResourcesInfo res) {
        if (listener != null) {
            listener.onItemClick(res);
        }
    }

    @Override
    public void onBuyClick(BaseResourcesInfo res) {
        if (listener != null) {
            listener.onBuyClick(res);
        }
    }

    @Override
    public void onDownloadClick(BaseResourcesInfo res) {
        if (listener != null) {
            listener.onDownloadClick(res);
        }
    }

    /**
     * Returns the live list, so changing it does not notify the adapter.
     */
    public List<BaseResourcesInfo> getBodyItems() {
        return bodyItems;
    }

    public void setListener(ResourceViewHolder.ManagerListener listener) {
        this.listener = listener;
    }
}
