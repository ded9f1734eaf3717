/*
 * Store detail dialog for one filter group: it shows the group's name, a description filled with
 * the number of preview images, and a two-column grid of those previews loaded with Glide.
 * Creation goes through newInstance, which packs the resource and flags into the arguments for the
 * base dialog. When the group becomes free it is given lock state 4 and unlocked in
 * FilterResourceManager; downloaded resources are posted on RxBus, and dismissal is reported to a
 * host activity that implements DialogDismissListener.
 */
package com.bravonex.app.release.filter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bravonex.app.R;
import com.bravonex.app.store.ui.BaseDetailDialog;
import com.bravonex.app.store.ui.BasePGDetailDialog;
import com.bravonex.app.videoedit.listener.DialogDismissListener;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceRequest;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterGroupDetailDialog extends BasePGDetailDialog<FilterGroupInfo> implements BaseDetailDialog.ResourceListener {

    private boolean fromPromotion = false;

    public FilterGroupDetailDialog() {
        // The dialog is its own listener by default; newInstance replaces it with the caller's
        // listener.
        setDialogListener(this);
    }

    public static FilterGroupDetailDialog newInstance(FilterGroupInfo filterGroupInfo, byte source, BaseDetailDialog.ResourceListener listener, String extra, boolean gameTab) {


        FilterGroupDetailDialog dialog = new FilterGroupDetailDialog();
        dialog.setDialogListener(listener);
        Bundle bundle = new Bundle();
        // Argument keys: the resource, its source byte, the gameTab flag under is_home_banner, and
        // the extra tag only when it is non-empty.
        bundle.putParcelable("resourceInfo", filterGroupInfo);
        bundle.putByte("source", source);
        bundle.putBoolean("is_home_banner", gameTab);
        if (!TextUtils.isEmpty(extra)){
            bundle.putString("extra_detail_tag", extra);
        }
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle == null){
            return;
        }
        // newInstance never writes this key, so dialogs built through it get the default false.
        fromPromotion = bundle.getBoolean("extra_from_promotion");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindDataViews() {
        titleView.setText(resource.getNameText(TheApplication.getAppContext()));
        // The format argument is the preview count, 0 when the resource has no preview URLs.
        String copywriting = String.format(getResources().getString(R.string.photo_retlif_golaid_liated), getPreviewCount());
        descriptionView.setText(copywriting);

        int colNum = 2;
        gridView.setNumColumns(colNum);
        // With no preview URLs no adapter is set, leaving the grid empty.
        if (resource.previewUrl == null || resource.previewUrl.length == 0) {
            return;
        } else {
            gridView.setAdapter(new FilterPreviewAdapter(this, Arrays.asList(resource.previewUrl)));
        }        
    }

    @Override
    protected void setFreeStatus() {

        super.setFreeStatus();
        // Lock state 4 is set after the base handling, and the package is unlocked in the shared
        // manager.
        resource.setLockState(4);
        FilterResourceManager.unlockFilter(resource.packageName);
    }

    @Override
    public void onResourceDownloaded(BaseResourcesInfo info, String source) {
        // Downloads are broadcast as a ResourceRequest rather than handled in this dialog.
        RxBus.getInstance().post(new ResourceRequest(info, source));
    }

    @Override
    public void onResourceClick(BaseResourcesInfo info) {
    }


    @Override
    protected String getFilePath() {

        // No resource means no directory; otherwise the path depends on both package name and
        // version code.
        if (resource == null)
            return null;
        return FilterFileUtils.getGroupDir(resource.packageName, resource.versionCode);
    }

    @Override
    public List<FilterGroupInfo> getResourceList() {
        return FilterResourceManager.getInstance().getItems();
    }

    private int getPreviewCount() {
        return resource != null && resource.previewUrl != null ? resource.previewUrl.length : 0;
    }

    @Override
    protected int getResourceType() {
        return 3;
    }

    public static class FilterPreviewAdapter extends BaseAdapter {
        /**
         * Holds its own copy of the URLs, so later changes to the caller's list do not reach the
         * grid.
         */
        List<String> urls = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(TheApplication.getAppContext());

        private Fragment fragment;

        @Override
        public Object getItem(int position) {
            return getUrl(position);
        }

        public FilterPreviewAdapter(Fragment fragment, List<String> urls) {
            this.urls.addAll(urls);
            this.fragment = fragment;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        public String getUrl(int position)
        {
            // Out-of-range positions yield null instead of throwing.
            return position < 0 || position >= urls.size() ? null : urls.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ImageView image;
            if (convertView == null) {
                // A new cell stores its ImageView as the view tag so recycled cells skip
                // findViewById.
                view = inflater.inflate(R.layout.photo_gnijieb_meti_golaid_liated, parent, false);
                image = view.findViewById(R.id.image);
                view.setTag(image);
            } else {
                image = (ImageView) convertView.getTag();
            }

            try {
                // Loading through the fragment ties requests to its lifecycle; any exception is
                // ignored and the cell keeps its previous content.
                Glide.with(fragment).load(getUrl(position)).into(image);
            } catch (Exception e) {

            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    @Override
    protected String getProductId() {
        return "filter";
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final FragmentActivity activity = getActivity();
        // getActivity can be null after detach, in which case instanceof is false and nothing is
        // notified.
        if (activity instanceof DialogDismissListener)
            ((DialogDismissListener) activity).onDetailDialogDismissed();
    }
}
