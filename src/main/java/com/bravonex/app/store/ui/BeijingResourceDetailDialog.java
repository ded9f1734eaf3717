/*
 * Shows the detail page for one background resource and lays out its preview images in a
 * two-column grid. The static factory puts the resource, source byte, home-banner flag and
 * optional tag into the fragment arguments, and passes the holder and listener through setters.
 * The overridden hooks give the base dialog what it needs: title and description text, the preview
 * adapter, a bottom margin when the premium link is visible, the package directory, the manager's
 * item list, the product id and the type code. PreviewAdapter loads each preview URL into its grid
 * cell with Glide.
 */
package com.bravonex.app.store.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bravonex.app.R;
import com.bravonex.app.resources.background.BackgroundResourceHelper;
import com.bravonex.app.resources.background.BackgroundResourceManager;
import com.bravonex.app.resources.background.BeiJingResourcesInfo;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.util.holder.InstanceHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeijingResourceDetailDialog extends BasePGDetailDialog<BeiJingResourcesInfo> {

    /**
     * Copies the given URLs into its own list, so later changes to the caller's list do not reach
     * the grid; a null list makes addAll throw.
     */
    public static class PreviewAdapter extends BaseAdapter {

        List<String> urls = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(TheApplication.getAppContext());

        /**
         * Glide requests are started with this fragment, which ties each image load to the
         * fragment's lifecycle.
         */
        private Fragment fragment;

        public PreviewAdapter(Fragment fragment, List<String> urls) {
            this.urls.addAll(urls);
            this.fragment = fragment;
        }

        public int getCount() {
            return urls.size();
        }

        public Object getItem(int position) {
            return getUrlAt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns null rather than throwing for positions outside the list, and getItem returns
         * the same.
         */
        public String getUrlAt(int pos) {
            if (pos >= 0 && pos < urls.size()) {
                return urls.get(pos);
            }
            return null;
        }

        public View getView(int pos, View view, ViewGroup viewGroup) {
            ImageView image;
            // Standard view-holder pattern: a new row stores its ImageView as the view tag, so a
            // recycled row gets the image back without calling findViewById again.
            if (view == null) {
                view = inflater.inflate(R.layout.photo_gnijieb_meti_golaid_liated, viewGroup, false);
                image = view.findViewById(R.id.image);
                view.setTag(image);
            } else {
                image = (ImageView) view.getTag();
            }
            // Any exception thrown while starting the load is dropped, so the cell gets no new
            // image but the list keeps drawing.
            try {
                Glide.with(fragment).load(getUrlAt(pos)).into(image);
            } catch (Exception ex) {
            }
            return view;
        }
    }

    public static BeijingResourceDetailDialog newInstance(BeiJingResourcesInfo resource,
            InstanceHolder holder, byte source, BaseDetailDialog.ResourceListener listener,
            String detailTag, boolean fromHomeBanner) {

        BeijingResourceDetailDialog fragment = new BeijingResourceDetailDialog();
        fragment.setHolder(holder);
        fragment.setDialogListener(listener);

        Bundle args = new Bundle();
        args.putParcelable("resourceInfo", resource);
        args.putByte("source", source);
        args.putBoolean("is_home_banner", fromHomeBanner);
        // When the tag is empty, the key is left out of the arguments, so whoever reads it gets
        // that reader's default.
        if (!TextUtils.isEmpty(detailTag)) {
            args.putString("extra_detail_tag", detailTag);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initViews() {
        if (bePremiumLink.getVisibility() == View.VISIBLE) {
            // The cast assumes the grid's parent sits in a RelativeLayout; under any other parent
            // type it throws ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridViewParent
                    .getLayoutParams();
            params.bottomMargin = getResources()
                    .getDimensionPixelSize(R.dimen.photo_9pd_bilduolc);
            gridViewParent.setLayoutParams(params);
        }
    }

    @Override
    protected void bindDataViews() {
        titleView.setText(getTitle(resource));
        // The preview count is put into the string resource; for example, a resource with six
        // preview URLs gets 6.
        String msg = String.format(getResources()
                .getString(R.string.photo_dnuorgkcab_golaid_liated), getPreviewCount());
        descriptionView.setText(msg);
        gridView.setNumColumns(2);
        // The adapter is only set when there is at least one preview URL; with none, the grid
        // keeps whatever adapter it already had.
        if (resource.previewUrl != null && resource.previewUrl.length != 0) {
            gridView.setAdapter(
                    new PreviewAdapter(this, Arrays.asList(resource.previewUrl)));
        }
    }

    @Override
    protected void setFreeStatus() {
        super.setFreeStatus();
        // After the base handling, the resource's lock state is set to 4 and its package is
        // unlocked in the background manager.
        resource.setLockState(4);
        BackgroundResourceManager.unlockPackage(resource.packageName);
    }

    @Override
    protected String getFilePath() {
        // A missing resource gives a null path instead of a lookup.
        if (resource == null) {
            return null;
        }
        return BackgroundResourceHelper.getPackageDir(resource.packageName);
    }

    @Override
    public List<BeiJingResourcesInfo> getResourceList() {
        return BackgroundResourceManager.getInstance().getItems();
    }

    private String getTitle(BeiJingResourcesInfo beiJingResourcesInfo) {
        return beiJingResourcesInfo.getDisplayName();
    }

    private int getPreviewCount() {
        // Gives 0 when the resource or its URL array is null, so the description can still be
        // formatted.
        return (resource != null && resource.previewUrl != null) ?
                resource.previewUrl.length : 0;
    }

    @Override
    protected String getProductId() {
        return "background";
    }

    @Override
    protected int getResourceType() {
        return 5;
    }
}
