/*
 * Shows the details of one template: its name, a description built from its tag count, and a
 * two-column grid of thumbnails loaded with Glide from the tag strings. A download listener
 * installs the fetched archive before it reports success. On completion the template gets a
 * download time, is added to TemplateManager's local list and is posted on RxBus as a
 * ResourceRequest. Tapping an item opens a TemplateBundleFragment that receives the listener given
 * to newInstance.
 */
package com.bravonex.app.store.ui;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bravonex.app.R;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.resources.ResourceRequest;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.TemplateUtils;
import com.bravonex.cloudlib.template.ui.TemplateBundleFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PostGroupDetaildialog extends BasePGDetailDialog<TemplateInfo>
        implements BaseDetailDialog.ResourceListener<TemplateInfo> {

    /**
     * Passed to every TemplateBundleFragment opened from this dialog. It is not written into the
     * arguments, so a dialog built through the no-argument constructor has it null until
     * setBundleItemListener is called.
     */
    private TemplateBundleFragment.OnTemplateSelectedListener bundleItemListener;

    /**
     * The template, the source byte and the home-banner flag go into the arguments under
     * "resourceInfo", "source" and "is_home_banner". The listener is set directly on the instance.
     */
    public static PostGroupDetaildialog newInstance(TemplateInfo templateInfo, byte source,
                                                    TemplateBundleFragment.OnTemplateSelectedListener bundleItemListener, boolean isHomeBanner) {
        PostGroupDetaildialog result = new PostGroupDetaildialog();
        result.setBundleItemListener(bundleItemListener);

        Bundle args = new Bundle();
        args.putParcelable("resourceInfo", templateInfo);
        args.putByte("source", source);
        args.putBoolean("is_home_banner", isHomeBanner);
        result.setArguments(args);
        return result;
    }

    public PostGroupDetaildialog() {
        // Registers the dialog as its own resource listener, so the base dialog routes clicks,
        // completed downloads and local-presence checks back to the overrides below.
        setDialogListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the caller's listener so the destroyed dialog no longer references it.
        bundleItemListener = null;
    }

    @Override
    protected void bindDataViews() {
        titleView.setText(resource.getPackageName());

        // For example, a template with 5 tags formats the pattern with 5. A missing resource or
        // tag array counts as 0.
        int count = getTagCount();
        String pattern = getResources().getString(R.string.photo_eton_liated_retsop);
        String stringTpl = String.format(pattern, count);
        descriptionView.setText(stringTpl);

        gridView.setNumColumns(2);

        final ImageListAdapter listAdapter;
        // The grid gets an adapter only when there is at least one tag. An empty or null tag array
        // leaves the grid without a new adapter.
        if (resource.tags != null && resource.tags.length != 0) {
            listAdapter = new ImageListAdapter(Arrays.asList(resource.tags));
            gridView.setAdapter(listAdapter);
        }
    }

    private int getTagCount() {
        if (resource == null || resource.tags == null) {
            return 0;
        }
        return resource.tags.length;
    }

    @Override
    protected List getResourceList() {
        TemplateManager manager = TemplateManager.getInstance();
        return manager.getLocalTemplates();
    }

    @Override
    protected String getFilePath() {
        return TemplateUtils.getDownloadDir(resource);
    }

    @Override
    public void onResourceDownloaded(TemplateInfo resource, String savePath) {
        // The timestamp and the local registration apply to the dialog's own resource field. The
        // posted event carries the resource passed in by the caller.
        this.resource.downLoadTime = System.currentTimeMillis();
        TemplateManager.getInstance().addLocalTemplate(this.resource);
        RxBus.getInstance().post(new ResourceRequest(resource, savePath));
    }

    @Override
    protected String getProductId() {
        return null;
    }

    @Override
    protected DownloadListener createDownloadListener() {
        return new DownloadListener(handler) {
            @Override
            public void onSuccess(String savePath) {
                // An empty path and a failed install both end in error code 18, so listeners
                // cannot tell the two cases apart by the code. Only the empty-path case is logged
                // with the package name.
                boolean pathMissing = TextUtils.isEmpty(savePath);
                if (pathMissing) {
                    CrashReporter.logMessage("path null after download ok.." + resource.getPackageName());
                    super.onError(18, null);
                    return;
                }

                // Success is forwarded only once the archive has been installed from the save
                // path. Without this step the base listener would report success for an unusable
                // download.
                boolean result = TemplateUtils.installArchives(resource, savePath);
                if (result) {
                    super.onSuccess(savePath);
                } else {
                    super.onError(18, null);
                }
            }

            @Override
            public void onError(int errorCode, Exception ex) {
                super.onError(errorCode, ex);
            }

            @Override
            public void onProgress(int progress) {
                super.onProgress(progress);
            }
        };
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected int getResourceType() {
        return 2;
    }

    @Override
    public void onResourceClick(TemplateInfo item) {
        // A null item is ignored. The bundle fragment is added to the child fragment manager under
        // the tag "TemplateBundleFragment".
        if (item != null) {
            TemplateBundleFragment bundleFragment = TemplateBundleFragment.newInstance(item, bundleItemListener);
            DialogUtils.addFragment(getChildFragmentManager(), bundleFragment, "TemplateBundleFragment");
        }
    }

    @Override
    public void onDownload() {
        super.onDownload();
    }

    @Override
    public boolean containsResource(TemplateInfo resource) {
        // A template counts as already present when TemplateManager reports it as local.
        return TemplateManager.getInstance().isLocal(resource);
    }

    public void setBundleItemListener(TemplateBundleFragment.OnTemplateSelectedListener bundleItemListener) {
        this.bundleItemListener = bundleItemListener;
    }

    /**
     * Copies the given list into its own ArrayList, so the grid's contents stay fixed for the
     * adapter's lifetime. Rows are inflated through the application context.
     */
    public class ImageListAdapter extends BaseAdapter {
        List<String> items = new ArrayList<String>();

        LayoutInflater inflater = LayoutInflater.from(TheApplication.getAppContext());

        public ImageListAdapter(List<String> list) {
            items.addAll(list);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public String getItemAt(int position) {
            // An out-of-range position yields null. loadThumbnail skips null or empty paths, so
            // that cell keeps its placeholder.
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbnailHolder thumbnailHolder;
            View result;
            // Uses the view-holder pattern. A fresh row looks up its image and placeholder views
            // once and stores them as the view's tag. Recycled rows read the holder back from that
            // tag.
            if (convertView == null) {
                thumbnailHolder = new ThumbnailHolder();
                View view = inflater.inflate(R.layout.photo_gnijieb_meti_golaid_liated, parent, false);
                thumbnailHolder.thumbnail = view.findViewById(R.id.image);
                thumbnailHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumbnailHolder.placeholder = view.findViewById(R.id.default_image);
                view.setTag(thumbnailHolder);
                result = view;
            } else {
                thumbnailHolder = (ThumbnailHolder) convertView.getTag();
                result = convertView;
            }

            // A recycled row may have hidden its placeholder for an earlier image, so it is shown
            // again before each new load.
            thumbnailHolder.placeholder.setVisibility(View.VISIBLE);
            loadThumbnail(getItemAt(position), thumbnailHolder);
            return result;
        }
    }

    /**
     * Loads the path with centerCrop into the holder's image view. The placeholder is hidden only
     * when a drawable arrives. Both callbacks return false, so Glide still performs its default
     * handling, such as setting the drawable on the target. A failed load therefore leaves the
     * placeholder visible.
     */
    private void loadThumbnail(String path, final ThumbnailHolder holder) {
        if (holder != null && !TextUtils.isEmpty(path)) {
            try {
                RequestBuilder<Drawable> fileLoadRequestBuilder =
                        Glide.with(this).load(path).centerCrop();
                fileLoadRequestBuilder
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e,
                                             Object model, Target<Drawable> target,
                                             boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource,
                                             Object model, Target<Drawable> target,
                                             DataSource dataSource,
                                             boolean isFirstResource) {
                                // When isInvalid() reports true, the ready image does not touch
                                // the holder's placeholder.
                                if (isInvalid()) {
                                    return false;
                                }

                                holder.placeholder.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(holder.thumbnail);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Caches a row's image view and its placeholder view so getView does not have to call
     * findViewById again on recycled rows.
     */
    private static class ThumbnailHolder {
        public ImageView thumbnail;
        public View placeholder;
    }
}
