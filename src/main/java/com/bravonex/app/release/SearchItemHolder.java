package com.bravonex.app.release;

import android.view.View;

import com.bumptech.glide.RequestManager;

/**
 * The search cell of a picker grid (a placeholder item); a tap on it reaches the grid's item
 * listener like any cell.
 */
public class SearchItemHolder extends AbstractItemHolder {

    public SearchItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(RequestManager glideRequests, ItemData itemData, View.OnClickListener clickListener, int clickPosition, boolean isStop) {
        item = itemData;
        itemView.setTag(clickPosition);
        itemView.setOnClickListener(clickListener);
    }
}
