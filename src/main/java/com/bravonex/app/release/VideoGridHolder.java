/*
 * Shows one cell in a selectable media grid, with a video badge and a duration. The constructor
 * finds child views by id, and applySize makes the image and the checked overlay the same square.
 * bind fills the cell for an ItemData: video paths get the badge and a formatted duration, and a
 * selected item gets the overlay and a count badge. The cell and the preview button share one
 * click listener and carry the position as their tag. A Glide thumbnail load starts only when
 * loadThumbnail is true.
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

public class VideoGridHolder extends AbstractItemHolder {

    public VideoGridHolder(View view) {
        super(view);

        imageView = view.findViewById(R.id.grid_image);
        previewButton = view.findViewById(R.id.btn_preview);
        checkedBg = view.findViewById(R.id.item_checked_bg);
        timeView = view.findViewById(R.id.time);
        selectCountView = view.findViewById(R.id.select_count);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        videoLabel = view.findViewById(R.id.video_label);

    }

    /**
     * The cast requires the image's parent to supply MarginLayoutParams, and the overlay's params
     * are replaced outright with RelativeLayout params of the same size.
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
    public void bind(RequestManager glideRequests, AbstractItemHolder.ItemData itemData, View.OnClickListener clickListener, int position, boolean loadThumbnail) {
        item = itemData;
        // The click listener reads this boxed position back.
        itemView.setTag(Integer.valueOf(position));
        itemView.setOnClickListener(clickListener);
        // Whether the item is a video is decided from the path alone; a video shows the badge and
        // the cached duration.
        if (BitmapLoader.isVideo(item.path)) {
            videoLabel.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
            previewButton.setClickable(true);
            previewButton.setOnClickListener(clickListener);
            VideoBasicInfo basicInfo = VideoInfoCache.Companion.getInfoCache().getVideoInfo(item.path);
            String time = TimeFormatter.formatDuration(basicInfo.getDuration());
            timeView.setText(time);
        } else {
            videoLabel.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            // The preview button gets the listener in both branches, so it stays clickable for
            // photos too.
            previewButton.setOnClickListener(clickListener);
            previewButton.setClickable(true);
        }
        // A count of zero or below hides both the badge and the overlay, and neither branch
        // changes the preview button's visibility.
        if (item.selectCount <= 0) {
            selectCountView.setVisibility(View.GONE);
            checkedBg.setVisibility(View.GONE);
        } else {
            // When ImageContainer holds a single image, the overlay is kept but its count is
            // hidden.
            if (ImageContainer.getInstance().getImageCount() == 1) {
                selectCountView.setVisibility(View.GONE);
            } else {
                selectCountView.setVisibility(View.VISIBLE);
                selectCountView.setText(String.valueOf(item.selectCount));
            }
            checkedBg.setVisibility(View.VISIBLE);
        }
        // The tag is set on every bind so that a recycled holder reports its new position.
        previewButton.setTag(Integer.valueOf(position));
        // Without the flag, no request starts and the image view keeps its current content.
        if (loadThumbnail) {
            // The path is captured once so the listener below looks up the duration for the path
            // bound here.
            final String path = item.path;
            if (URLUtil.isValidUrl(path)) {
                // URL strings are loaded directly, local photos and videos are loaded as Files,
                // and RESOURCE disk caching keeps the resized result.
                glideRequests.load(path).centerCrop().override(thumbWidth, thumbHeight).diskCacheStrategy(DiskCacheStrategy.RESOURCE).placeholder(R.color.photo_001_yerg_gp).dontAnimate().into(imageView);
            } else if (!BitmapLoader.isVideo(path)) {
                glideRequests.load(new File(path)).centerCrop().override(thumbWidth, thumbHeight).diskCacheStrategy(DiskCacheStrategy.RESOURCE).placeholder(R.color.photo_001_yerg_gp).dontAnimate().into(imageView);
            } else {
                // time
                glideRequests.load(new File(path)).centerCrop().override(thumbWidth, thumbHeight).diskCacheStrategy(DiskCacheStrategy.RESOURCE).placeholder(R.color.photo_001_yerg_gp).dontAnimate().listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        String time = TimeFormatter.formatDuration(VideoInfoCache.Companion.getInfoCache().getVideoInfo(path).getDuration());
                        timeView.setText(time);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide, so its normal error
                        // behavior still applies.
                        return false;
                    }
                }).into(imageView);
            }
        }
    }
}
