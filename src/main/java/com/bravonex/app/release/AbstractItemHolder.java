/*
 * Base view holder for media grid cells, together with the item records those cells display. The
 * constructor sizes thumbnails once, from the screen size reported by VideoInfoCache. Subclasses
 * look up their own child views and fill the shared public fields. bind then attaches an item, a
 * click listener and a position to the cell. ItemData holds one entry keyed by path, and there are
 * empty and placeholder variants of it.
 */
package com.bravonex.app.release;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

import com.bravonex.baselib.view.IconFontTextView;

public abstract class AbstractItemHolder extends RecyclerView.ViewHolder {

    protected int thumbWidth;
    protected int thumbHeight;
    public ImageView imageView;
    public View previewButton;
    public TextView selectCountView;
    public TextView timeView;
    public ImageView checkedBg;
    public IconFontTextView videoLabel;
    public TextView resolutionView;
    public ItemData item;
    public View removeIcon;

    public AbstractItemHolder(View itemView)
    {
        super(itemView);

        // Each thumbnail side is the matching screen side divided by CACHE_LIMIT using integer
        // division, so any remainder is dropped.
        kotlin.Pair<Integer, Integer> screenSize = VideoInfoCache.Companion.getInfoCache().getScreenSize(itemView.getContext());
        thumbWidth = screenSize.getFirst() / VideoInfoCache.CACHE_LIMIT;
        thumbHeight = screenSize.getSecond() / VideoInfoCache.CACHE_LIMIT;
    }

    /**
     * Implementations store the item, tag their views with the position, and use the final flag to
     * decide whether to start an image load.
     */
    public abstract void bind(RequestManager glideRequests, ItemData itemData, View.OnClickListener clickListener, int clickPosition, boolean isStop);

    public static class BaseData {
    }

    public static class ItemData extends BaseData {
        public String name;
        public String path;
        public String mimeType;
        public String thumbUrl;
        public String dateText;
        public int selectCount = 0;
        public String subtitle;
        public String resolution;
        public String extra;
        /** The Unsplash photo id of a remote item. */
        public String unsplashId;
        /**
         * This is a boxed Boolean, and PlaceholderItem is the only class here that sets it to
         * true.
         */
        public Boolean placeholder = false;

        public ItemData(String path) {
            this.path = path;
        }
    }

    public static class EmptyItem extends ItemData {
        public EmptyItem() {
            // An empty path marks an entry that has no media behind it.
            super("");
        }
    }

    public static class PlaceholderItem extends ItemData {
        public PlaceholderItem() {
            super("");
            placeholder = true;
        }
    }
}
