/*
 * Holds one preview cell's image, clickable item, premium tag and "more" button, looked up once
 * when the holder is created so binding reuses them.
 */
package com.bravonex.app.release.layoutpreview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;

public class LayoutPreviewHolder extends RecyclerView.ViewHolder {

    private ImageView placeholder;
    private View previewItem;
    private ImageView premiumTag;
    private TextView moreButton;

    public LayoutPreviewHolder(View itemView) {
        super(itemView);
        // findViewById returns null when the inflated layout lacks an id, and the adapter checks
        // only some of these for null.
        placeholder = itemView.findViewById(R.id.preview_placeholder);
        previewItem = itemView.findViewById(R.id.preview_item);
        premiumTag = itemView.findViewById(R.id.premium_tag);
        moreButton = itemView.findViewById(R.id.more_btn);
    }

    public ImageView getPlaceholder() {
        return placeholder;
    }

    public View getPreviewItem() {
        return previewItem;
    }

    public View getPremiumTag() {
        return premiumTag;
    }

    public View getMoreButton() {
        return moreButton;
    }
}
