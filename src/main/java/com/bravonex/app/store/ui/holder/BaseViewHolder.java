package com.bravonex.app.store.ui.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.e_2;
import com.bumptech.glide.load.b.j;
import com.bravonex.baselib.image.ImageTransforms;
import com.bravonex.baselib.resources.BaseResourcesInfo;

/**
 * initViews runs inside the constructor, before subclass field initializers. Subclasses must not
 * rely on their own initialized fields there.
 */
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

    public View findView2(int id) {
        return view.findViewById(id);
    }

    /**
     * Empty or null URLs and a missing view are skipped, so the view keeps whatever image it
     * showed before.
     */
    public void loadImage(ImageView imageView, String url) {
        if (!TextUtils.isEmpty(url) && imageView != null) {
            e_2.b(view.getContext())
                    .a(url)
                    .a(j.c)
                    .b(ImageTransforms.getTransform())
                    .k()
                    .a(imageView);
        }
    }

}
