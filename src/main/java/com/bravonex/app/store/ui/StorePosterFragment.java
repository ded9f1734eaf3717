package com.bravonex.app.store.ui;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.resources.InAppMaterialManager;
import com.bravonex.app.resources.ResourceBundle;
import com.bravonex.app.store.MainThreadListCallback;
import com.bravonex.app.store.ui.adapter.BaseResourcesAdapter;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceListener;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.cloudlib.template.TemplateDetail;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.download.DownloadResult;
import com.bravonex.cloudlib.template.download.TemplateHandler;
import com.bravonex.cloudlib.template.download.TemplateListener;
import com.bravonex.cloudlib.template.download.TemplateListenerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's page of poster template packs (a missing class: written from its callers, the
 * store's page list). The packs are the "poster" list of the store's material list; a pack's
 * detail (the poster group dialog) downloads it into the local templates, and using a downloaded
 * pack selects it and opens the photo picker (page code 4).
 */
public class StorePosterFragment extends StoreBaseFragment<TemplateInfo> {
    /** A part chosen in a pack's detail (action 177) comes back as its layout: the editor's template, for the picker. */
    private final TemplateListener templateListener = new TemplateListenerAdapter() {
        @Override
        public void onDownload(DownloadResult result) {
            if (result.code == 177 && result.success && result.payload instanceof TemplateDetail) {
                EditorConfig.modeGrid = EditorConfig.MODE_TEMPLATE;
                EditorConfig.editMode = EditorConfig.MODE_TEMPLATE;
                ImageContainer.getInstance().setBatchProcessingMode(false);
                ImageContainer.getInstance().setImageCountTemplate(((TemplateDetail) result.payload).getCount());
                setAllowImageSelect(true); // the picker opens whoever opened the store, as in the store's manager
                openPhotoSelector(false, StoreActivity.TAB_POSTER);
                // after the picker's start, whose reset of the container drops its template
                ImageContainer.getInstance().setTemplateContainer((TemplateDetail) result.payload);
            }
        }
    };
    private final TemplateHandler templateHandler = new TemplateHandler(templateListener);

    @Override
    public CharSequence getTitle(Context context, boolean isMainStore) {
        return context.getString(R.string.store_poster_title);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.store_poster_get_more);
    }

    @Override
    public String getSummary(Context context) {
        return context.getString(R.string.store_poster_no_more);
    }

    @Override
    public int getIconResId() {
        return R.drawable.store_poster_icon;
    }

    @Override
    public int getTotalCount() {
        return 0;
    }

    @Override
    public List<TemplateInfo> getItems() {
        return TemplateManager.getInstance().getLocalTemplates();
    }

    /** Two posters a row, as the adapter sizes a poster's cell (half the screen) and the poster page lays them. */
    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    }

    /** No full-width strip under a poster, which would cross the poster beside it. */
    @Override
    protected void setupDivider() {
    }

    @Override
    protected BaseResourcesAdapter createAdapter() {
        return new BaseResourcesAdapter<TemplateInfo>(getContext());
    }

    @Override
    public void loadPage(int page, final MainThreadListCallback<TemplateInfo> callback) {
        InAppMaterialManager.getInstance().requestInfoList(1, false, new ResourceListener<ResourceBundle>() {
            @Override
            public void onSuccess(ResourceBundle bundle) {
                List<TemplateInfo> posters = new ArrayList<>();
                for (BaseResourcesInfo info : bundle.getAllResources()) {
                    if (info instanceof TemplateInfo) {
                        posters.add((TemplateInfo) info);
                    }
                }
                List<String> productIds = ResourceStateUtils.collectProductIds(posters);
                callback.onSuccess(ResourceStateUtils.applyIabState(queryPurchaseInfo(productIds, null), null, posters));
            }

            @Override
            public void onError(int code, Exception e) {
                callback.onFailure(code, e);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    @Override
    public boolean isMatching(TemplateInfo info) {
        return TemplateManager.getInstance().isLocal(info);
    }

    @Override
    protected void handleSelected(TemplateInfo info) {
        if (isFragmentGone() || info == null) {
            return;
        }
        if (!NetworkUtils.isNetworkConnected(getContext())) {
            NetworkUtils.showNoNetworkDialogWithClick(getContext(), null);
            return;
        }
        DetailPreviewDlgFragment dialog = DetailPreviewDlgFragment.newInstance(info, storeType, 4, adapter, null, null);
        dialog.setMessageHandler(templateHandler);
        DialogUtils.showDialog(getChildFragmentManager(), dialog, DetailPreviewDlgFragment.TAG);
    }

    @Override
    public void onItemClick(Object info) {
        handleSelected((TemplateInfo) info);
    }

    @Override
    public void onBuyClick(Object info) {
        handleSelected((TemplateInfo) info);
    }

    @Override
    public void onDownloadClick(Object info) {
        TemplateManager.getInstance().setSelectedTemplate((TemplateInfo) info);
        openPhotoSelector(false, StoreActivity.TAB_POSTER);
    }
}
