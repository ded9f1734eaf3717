/*
 * Common base for template view holders. The constructor has the subclass look up its child views
 * into the shared public fields. loadImage fetches a template's logo URL with Glide at a given
 * size into image, showing or hiding placeholder as the load ends.
 */
package com.bravonex.cloudlib.template.adapter.holder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.cloudlib.template.TemplateInfo;

public abstract class BaseTemplateHolder extends RecyclerView.ViewHolder {
    public ImageView image;
    public TextView title;
    public IconFontTextView optionsButton;
    public View placeholder;
    public View premiumFlag;

    public BaseTemplateHolder(View itemView) {
        super(itemView);
        // findViews runs while this constructor executes, before any subclass field initializers,
        // so a subclass field assigned in findViews must not also have an initializer or that
        // initializer would overwrite the value found here.
        findViews(itemView);
    }

    protected abstract void findViews(View itemView);

    public void loadImage(TemplateInfo info, int imageWidth, int imageHeight) {
        if (itemView.getContext() == null) {
            return;
        }
        // image must already be set by findViews. The placeholder is shown on failure and hidden
        // on success, and both callbacks return false so Glide still applies its normal result to
        // the target.
        com.bumptech.glide.Glide.with(itemView.getContext()).load(info.getLogoUrl())
                .apply(com.bravonex.baselib.imageload.ImageLoadConfig.getDefault())
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .override(imageWidth, imageHeight)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (placeholder != null) {
                            placeholder.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource,
                                     boolean isFirstResource) {
                        if (placeholder != null) {
                            placeholder.setVisibility(View.GONE);
                        }
                        return false;
                    }
                })
                .into(image);
    }
}
