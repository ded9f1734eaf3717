/*
 * Shows one photo or video cell in a selectable grid. The constructor finds the child views by id,
 * applySize makes the image and the checked overlay the same square, and bind fills the cell for
 * an ItemData. bind tags the cell, the preview button and the remove icon with the adapter
 * position and gives all three the same click listener. That listener tells the views apart by the
 * clicked view and reads the position from its tag. The selected look follows selectCount and the
 * image count in ImageContainer, and a Glide thumbnail is requested only when the last bind
 * argument is true.
 */
package com.bravonex.app.release;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bravonex.app.R;
import com.bravonex.app.videogrid.VideoBasicInfo;
import com.bravonex.videolib.util.TimeFormatter;

import java.io.File;

public class ImageGridHolder extends AbstractItemHolder {

    public ImageGridHolder(View view) {
        super(view);

        imageView = view.findViewById(R.id.grid_image);
        previewButton = view.findViewById(R.id.btn_preview);
        checkedBg = view.findViewById(R.id.item_checked_bg);
        timeView = view.findViewById(R.id.time);
        selectCountView = view.findViewById(R.id.select_count);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        removeIcon = view.findViewById(R.id.remove_icon);
        resolutionView = view.findViewById(R.id.tvResolution);

    }

    /**
     * The image's existing params are cast to MarginLayoutParams, so the image view must sit in a
     * parent whose params are of that type. The overlay gets brand-new RelativeLayout params
     * instead, which drops any rules or margins it had before.
     */
    public void applySize(int itemSize) {
        // 設置
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        layoutParams.width = itemSize;
        layoutParams.height = itemSize;
        imageView.setLayoutParams(layoutParams);

        checkedBg.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
    }

    @Override
    public void bind(RequestManager glideRequests, AbstractItemHolder.ItemData itemData, View.OnClickListener clickListener, int position, boolean isLowRamDevice) {
        item = itemData;
        // The shared click listener reads this boxed position back.
        itemView.setTag(Integer.valueOf(position));
        itemView.setOnClickListener(clickListener);
        if (BitmapLoader.isVideo(this.item.path)) {
            // The duration comes from the cached video info for this path and is formatted before
            // any thumbnail loads.
            VideoBasicInfo basicInfo = VideoInfoCache.Companion.getInfoCache().getVideoInfo(this.item.path);
            this.timeView.setVisibility(View.VISIBLE);
            String time = TimeFormatter.formatDuration(basicInfo.getDuration());
            this.timeView.setText(time);
        } else {
            this.timeView.setVisibility(View.GONE);
        }
        // A count of zero or below means the cell is unselected: no badge, overlay or remove icon
        // is shown, and the preview button appears instead.
        if (this.item.selectCount <= 0) {
            selectCountView.setVisibility(View.GONE);
            checkedBg.setVisibility(View.GONE);
            removeIcon.setVisibility(View.GONE);
            previewButton.setVisibility(View.VISIBLE);
        } else {
            // With one image in the container the count badge is hidden, and the remove icon stays
            // visible.
            if (ImageContainer.getInstance().getImageCount() == 1) {
                selectCountView.setVisibility(View.GONE);
                removeIcon.setVisibility(View.VISIBLE);
            } else {
                selectCountView.setVisibility(View.VISIBLE);
                selectCountView.setText(String.valueOf(item.selectCount));
                removeIcon.setVisibility(View.VISIBLE);
            }
            checkedBg.setVisibility(View.VISIBLE);
            previewButton.setVisibility(View.GONE);
        }
        // Listeners and tags are set on every bind because holders are recycled, and a stale
        // position tag would send clicks to the wrong item.
        previewButton.setClickable(true);
        previewButton.setOnClickListener(clickListener);
        previewButton.setTag(Integer.valueOf(position));
        removeIcon.setClickable(true);
        removeIcon.setOnClickListener(clickListener);
        removeIcon.setTag(Integer.valueOf(position));
        int width = this.thumbWidth;
        int height = this.thumbHeight;
        // When the flag is false, no request is made and the image view keeps whatever it already
        // shows.
        if (isLowRamDevice) {
            // There are three kinds of load: a valid URL is passed as a string, a local photo as a
            // File, and a local video as a File with a listener that refreshes the duration.
            if (URLUtil.isValidUrl(this.item.path)) {
                // override scales the image to the thumbnail size computed in the constructor, and
                // RESOURCE disk caching stores the decoded, transformed result rather than the
                // source data.
                glideRequests.load(this.item.path).centerCrop().override(width, height).diskCacheStrategy(DiskCacheStrategy.RESOURCE).placeholder(R.color.photo_001_yerg_gp).dontAnimate().into(this.imageView);
            } else if (!BitmapLoader.isVideo(this.item.path)) {
                glideRequests.load(new File(this.item.path)).centerCrop().override(width, height).diskCacheStrategy(DiskCacheStrategy.RESOURCE).placeholder(R.color.photo_001_yerg_gp).dontAnimate().into(this.imageView);
            } else {
                // time
                glideRequests.load(new File(this.item.path)).centerCrop().override(width, height).diskCacheStrategy(DiskCacheStrategy.RESOURCE).placeholder(R.color.photo_001_yerg_gp).dontAnimate().listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // This reads the item field as it stands when the load finishes.
                        String time = TimeFormatter.formatDuration(VideoInfoCache.Companion.getInfoCache().getVideoInfo(item.path).getDuration());
                        ImageGridHolder.this.timeView.setText(time);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's normal behavior.
                        return false;
                    }
                }).into(this.imageView);
            }
        }
    }
}
