/*
 * RecyclerView adapter that shows a fixed list of TemplateInfo items as image tiles. The
 * constructor copies the given list and measures the screen. onCreateViewHolder and
 * onBindViewHolder forward to createHolder and bindHolder, which subclasses can override. For each
 * row, bindHolder computes a half-screen image width and has the holder size its image from the
 * template's preview proportions. It then binds the click listener and starts a Glide load of the
 * logo URL at that size. One click listener is shared by every row and finds its template through
 * the view tag.
 */
package com.bravonex.cloudlib.template.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.common.ScreenUtils;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.template.TemplateInfo;

import java.util.ArrayList;
import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {
    private float ratio = 2.037736f;
    protected int itemWidth;
    protected int screenWidth;

    /**
     * The adapter keeps its own copy of the list passed in, so later changes to the caller's list
     * are not seen here.
     */
    private List<TemplateInfo> templates = new ArrayList<>();
    private View.OnClickListener clickListener;
    private LayoutInflater inflater;

    public TemplateAdapter(Context context, List<TemplateInfo> templates, View.OnClickListener listener) {
        inflater = LayoutInflater.from(context);
        this.templates.addAll(templates);
        clickListener = listener;

        screenWidth = ScreenUtils.getScreenWidth(context);
        itemWidth = Math.round(screenWidth / ratio);
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createHolder(viewGroup, type);
    }

    @Override
    public void onBindViewHolder(final TemplateViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public TemplateViewHolder createHolder(ViewGroup parent, int type) {
        // The view is inflated with attachToRoot false because RecyclerView attaches the item view
        // itself.
        View view = inflater.inflate(R.layout.photo_tsil_sofni_etalpmet_bilduolc, parent, false);
        return new TemplateViewHolder(view);
    }

    public void bindHolder(TemplateViewHolder holder, int position) {
        TemplateInfo info = getItem(position);
        // This is half the screen minus one and a half 16 dp margins, using integer division
        // throughout: if screenWidth is 1080 and dpToPx returns 48, it is 540 - 144 / 2 = 468.
        int imageWidth = screenWidth / 2 - UIUtils.dpToPx(TheApplication.getAppContext().getResources(), 16.0f) * 3 / 2;
        // setSize must run before bind, because bind starts the image load and loadImage reads the
        // imageWidth and imageHeight that setSize stores.
        holder.setSize(info, imageWidth);
        holder.bind(info, info.getLogoUrl(), clickListener);
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    public TemplateInfo getItem(int position) {
        // Out-of-range positions, including negatives, yield null instead of throwing.
        if (position >= 0 && position < templates.size()) {
            return templates.get(position);
        }
        return null;
    }


    /**
     * Row holder that keeps the target image size between setSize and loadImage; both size fields
     * hold 0 until setSize runs.
     */
    public static class TemplateViewHolder extends RecyclerView.ViewHolder {
        private View placeHolder;
        private View imageGroup;
        private ImageView picture;
        private TextView downloadedView;

        private int imageWidth;
        private int imageHeight;

        public TemplateViewHolder(View itemView) {
            super(itemView);
            bindViews();
        }

        private void bindViews() {
            imageGroup = itemView.findViewById(R.id.template_image_group);
            picture = itemView.findViewById(R.id.template_pic);
            downloadedView = itemView.findViewById(R.id.template_downloaded);
            placeHolder = itemView.findViewById(R.id.place_holder);
        }

        public void bind(BaseResourcesInfo info, String url, View.OnClickListener listener) {
            // Null or any type other than TemplateInfo leaves the row untouched.
            if (info == null || !(info instanceof TemplateInfo)) {
                return;
            }
            TemplateInfo templateInfo = (TemplateInfo) info;
            // Views are reset on every bind because holders are recycled and may still show the
            // state of a previous item.
            downloadedView.setVisibility(View.GONE);
            // The tag carries the TemplateInfo itself, so the shared listener can tell which
            // template was clicked.
            imageGroup.setTag(templateInfo);
            imageGroup.setOnClickListener(listener);
            placeHolder.setVisibility(View.VISIBLE);
            loadImage(picture, url);
        }

        public void loadImage(ImageView view, String url) {
            if (itemView.getContext() == null) {
                return;
            }
            // The request is sized from the fields set by setSize and caches only the fetched
            // source data on disk.
            com.bumptech.glide.Glide.with(itemView.getContext())
                    .asBitmap()
                    .load(url)
                    .override(imageWidth, imageHeight)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .apply(com.bravonex.baselib.imageload.ImageLoadConfig.getDefault())
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // On failure the placeholder stays visible; returning false lets Glide
                            // carry on with its own failure handling for the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource,
                                                        boolean isFirstResource) {
                            // Only the placeholder is hidden here; returning false lets Glide
                            // still put the bitmap into the ImageView.
                            if (placeHolder != null) {
                                placeHolder.setVisibility(View.GONE);
                            }
                            return false;
                        }
                    })
                    .into(view);
        }

        public void setSize(BaseResourcesInfo info, int width) {
            if (!(info instanceof TemplateInfo)) {
                return;
            }
            TemplateInfo templateInfo = (TemplateInfo) info;
            int previewWidth = templateInfo.getPreviewWidth();
            int previewHeight = templateInfo.getPreviewHeight();
            int height;
            // Height is width * previewHeight / previewWidth when both are positive, so a width of
            // 468 with previewHeight 4 and previewWidth 3 gives 624; otherwise the image is square.
            if (previewWidth > 0 && previewHeight > 0) {
                height = Math.round((float) width * previewHeight / previewWidth);
            } else {
                height = width;
            }
            // The existing LayoutParams object is changed in place with no setLayoutParams call,
            // so the new size applies when the view is next laid out.
            ViewGroup.LayoutParams params = picture.getLayoutParams();
            params.width = width;
            params.height = height;
            setImageHeight(height);
            setImageWidth(width);
        }

        public void setImageWidth(int width) {
            imageWidth = width;
        }

        public void setImageHeight(int height) {
            imageHeight = height;
        }
    }
}
