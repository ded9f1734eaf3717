/*
 * Base for store row holders: the constructor keeps the item view and calls initViews at once, so
 * subclasses find their views before any bind. Because that call runs inside the super
 * constructor, fields set in initViews must have no initializers, or those would run afterwards
 * and overwrite them.
 */
package com.bravonex.app.store.ui.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.baselib.image.ImageTransforms;
import com.bravonex.baselib.resources.BaseResourcesInfo;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    private View view;

    protected abstract void initViews(View view);

    public abstract void bind(BaseResourcesInfo resource, String banner,
            View.OnClickListener listener);

    public BaseViewHolder(View itemView) {
        super(itemView);
        this.view = itemView;
        initViews(itemView);
    }

    public View findView(int id) {
        return findView2(id);
    }

    public View findView2(int id) {
        return view.findViewById(id);
    }

    /**
     * An empty url or a null view skips loading and leaves the view as it was.
     */
    public void loadImage(ImageView imageView, String url) {
        if (!TextUtils.isEmpty(url) && imageView != null) {
            Glide.with(view.getContext())
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .apply(ImageTransforms.getTransform())
                    .dontAnimate()
                    .into(imageView);
        }
    }

}
