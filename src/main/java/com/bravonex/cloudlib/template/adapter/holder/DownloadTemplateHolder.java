/*
 * View holder for a template row that can show download progress. bind sizes the image from the
 * template's preview proportions and tags the image group and options button with the row position
 * for a shared click listener. It loads the preview from TemplateManager's in-memory drawables for
 * known template ids, or from the logo URL otherwise. Outside store mode it then runs
 * updateDownloadState, which matches the progress overlay to the image size and hands the progress
 * bar and price view to the TemplateInfo. updateDownloadState then chooses among the premium,
 * not-downloaded, downloading and downloaded displays.
 */
package com.bravonex.cloudlib.template.adapter.holder;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.TemplateUtils;
import com.bravonex.cloudlib.template.adapter.BaseTemplateAdapter;

public class DownloadTemplateHolder extends BaseTemplateHolder {

    public View imageGroup;
    public ProgressBar progressBar;
    public TextView actionText;
    public ImageView cameraIcon;
    public ImageView hotIcon;
    public ImageView hotNewIcon;

    public DownloadTemplateHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void findViews(View itemView) {
        imageGroup = itemView.findViewById(R.id.template_image_group);
        image = itemView.findViewById(R.id.template_pic);
        title = itemView.findViewById(R.id.template_downloaded);
        optionsButton = itemView.findViewById(R.id.template_options_btn);
        progressBar = itemView.findViewById(R.id.template_progress_bar);
        cameraIcon = itemView.findViewById(R.id.template_camera);
        hotIcon = itemView.findViewById(R.id.template_hot);
        hotNewIcon = itemView.findViewById(R.id.template_hot_new);
        placeholder = itemView.findViewById(R.id.place_holder);
        actionText = itemView.findViewById(R.id.template_action);
        premiumFlag = itemView.findViewById(R.id.poster_premium_flag);
    }

    public void bind(TemplateInfo info, int imageWidth, Rect touchArea, boolean isStore, View.OnClickListener clickListener,
                     int position) {
        final long templateId = info.getTemplateId();
        // Unlike setSize, nothing guards against zero here: a previewWidth of 0 makes a float
        // division result of Infinity or NaN, which Math.round clamps to Integer.MAX_VALUE or
        // turns into 0.
        int imageHeight = Math.round((float) imageWidth * info.getPreviewHeight() / info.getPreviewWidth());
        imageGroup.setOnClickListener(clickListener);
        optionsButton.setOnClickListener(clickListener);
        // Tags hold the adapter position, so the listener reads positions rather than TemplateInfo
        // objects.
        imageGroup.setTag(position);
        optionsButton.setTag(position);
        setTouchArea(touchArea);
        // This same LayoutParams object is later given to the progress bar's parent, so image and
        // overlay share one size.
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = imageWidth;
        params.height = imageHeight;
        placeholder.setVisibility(View.VISIBLE);
        // Known ids load a preview drawable held by TemplateManager; all other ids go through the
        // inherited URL load.
        if (TemplateUtils.isKnownTemplateId(templateId)) {
            loadImage(templateId, imageWidth, imageHeight);
        } else {
            loadImage(info, imageWidth, imageHeight);
        }
        // Store mode shows no download state, so the progress overlay and title are left as they
        // were.
        if (!isStore) {
            updateDownloadState(info, params);
        }

        // The camera icon appears only when both flags hold, and is hidden otherwise so a recycled
        // row does not keep it.
        if (info.isNeedFilter() && info.isCameraPreview()) {
            cameraIcon.setVisibility(View.VISIBLE);
        } else {
            cameraIcon.setVisibility(View.GONE);
        }
    }

    private void setTouchArea(Rect area) {
        // A null area keeps whatever touch delegate the parent already has; otherwise taps inside
        // the area on the parent are routed to the options button.
        if (area == null) {
            return;
        }
        ((View) optionsButton.getParent()).setTouchDelegate(new TouchDelegate(area, optionsButton));
    }

    public void updateDownloadState(final TemplateInfo info, ViewGroup.LayoutParams lp) {
        if (info == null) {
            return;
        }
        // The progress bar's parent must be a RelativeLayout or this cast throws; giving it the
        // image's LayoutParams makes the overlay match the image size.
        RelativeLayout parent = (RelativeLayout) progressBar.getParent();
        parent.setLayoutParams(lp);
        // The tag holds the template id as a Long; it is written only when empty or different, and
        // the comparison unboxes the stored value.
        if (progressBar.getTag() == null || info.getTemplateId() != (Long) progressBar.getTag()) {
            progressBar.setTag(info.getTemplateId());
        }
        // The value is read as progress: 0 and 100 are the end states, and every other value, 1
        // included, counts as downloading and is shown on the bar.
        int progress = info.getDownloadState();
        info.setProgressBar(progressBar);

        // For premium users, items that need the crown icon show only the premium flag, with the
        // title and progress overlay hidden.
        if (IabUtils.isPremiumUser() && BaseResourcesInfo.needToShowCrownIcon(info)) {
            title.setVisibility(View.GONE);
            parent.setVisibility(View.GONE);
            premiumFlag.setVisibility(View.VISIBLE);
        } else {
            // The title view is handed to the info as its price view, then shown or hidden by
            // setDownloadState below.
            info.setPriceView(title);
            if (progress == 0) {
                // not downloaded yet
                parent.setVisibility(View.GONE);
                setDownloadState(title, BaseTemplateAdapter.DownloadState.UNDOWNLOAD);
            } else if (progress == 100) {
                // fully downloaded
                parent.setVisibility(View.GONE);
                setDownloadState(title, BaseTemplateAdapter.DownloadState.DOWNLOADED);
            } else if (progress == 1) {
                progressBar.setProgress(progress);
                parent.setVisibility(View.VISIBLE);
                setDownloadState(title, BaseTemplateAdapter.DownloadState.DOWNLOADING);
            } else {
                // downloading
                progressBar.setProgress(progress);
                parent.setVisibility(View.VISIBLE);
                setDownloadState(title, BaseTemplateAdapter.DownloadState.DOWNLOADING);
            }
        }
    }

    /**
     * The preview comes from TemplateManager's drawables map, keyed by template id; unlike the URL
     * load, no disk cache strategy is set here.
     */
    public void loadImage(long id, int imageWidth, int imageHeight) {
        if (itemView.getContext() == null) {
            return;
        }
        com.bumptech.glide.Glide.with(itemView.getContext())
                .load(TemplateManager.getInstance().getPreviewDrawables().get(id))
                .apply(com.bravonex.baselib.imageload.ImageLoadConfig.getDefault())
                .dontAnimate()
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

    /**
     * Static, so other code can apply the same title states: visible and enabled before download,
     * visible but disabled while downloading, hidden once downloaded. A null view or any other
     * state leaves things unchanged.
     */
    public static void setDownloadState(TextView tv, BaseTemplateAdapter.DownloadState state) {
        if (tv == null) {
            return;
        }
        if (state == BaseTemplateAdapter.DownloadState.UNDOWNLOAD) {
            tv.setVisibility(View.VISIBLE);
            tv.setEnabled(true);
        } else if (state == BaseTemplateAdapter.DownloadState.DOWNLOADING) {
            tv.setVisibility(View.VISIBLE);
            tv.setEnabled(false);
        } else if (state == BaseTemplateAdapter.DownloadState.DOWNLOADED) {
            tv.setVisibility(View.GONE);
        }
    }
}
