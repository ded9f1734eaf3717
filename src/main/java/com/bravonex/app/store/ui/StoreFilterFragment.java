/*
 * Store page for filter groups, built on the shared store fragment. loadPage picks the store type
 * from the MV mode flag and a camera argument, then asks for 20 groups per page and passes a
 * callback that adds purchase state to each page. The list the page reports comes from the shared
 * filter resource manager, and downloaded groups are added to it. Item click, buy click and a
 * pending pack all open the detail preview. Download click opens the photo picker and may warn
 * about an unsupported filter, and a download that finishes in the preview comes back through
 * onDownloaded.
 */
package com.bravonex.app.store.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.bravonex.app.R;
import com.bravonex.app.iab.PurchaseInventory;
import com.bravonex.app.store.MainThreadListCallback;
import com.bravonex.app.store.StoreLoader;
import com.bravonex.app.store.ui.adapter.BaseResourcesAdapter;
import com.bravonex.baselib.common.CommonHelper;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResultTransformer;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterResourceManager;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Extends the raw base type, so the callbacks take Object or BaseResourcesInfo and cast them to
 * FilterGroupInfo.
 */
public class StoreFilterFragment extends StoreBaseFragment {
    private boolean startFromCamera = false;
    private int requestCode = 0;

    @Override
    public CharSequence getTitle(Context context, boolean plural) {
        return getStoreTitle(context, plural);
    }

    @Override
    protected void handleSelected(BaseResourcesInfo info) {
        showDetailPreview((FilterGroupInfo) info);
    }

    @Override
    public boolean isMatching(Object info) {
        return registerFilterGroup((FilterGroupInfo) info);
    }

    @Override
    public void onItemClick(Object info) {
        openFilterDetail((FilterGroupInfo)info);
    }

    @Override
    public void onDownloadClick(Object info) {
        handleDownload((FilterGroupInfo)info);
    }

    @Override
    public void onBuyClick(Object info) {
        previewFilterGroup((FilterGroupInfo) info);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            // Both values come from fragment arguments; without arguments the defaults false and 0
            // stay.
            startFromCamera = args.getBoolean("start_from_camera");
            requestCode = args.getInt("request_code", 0);
        }
    }

    public String getStoreTitle(Context context, boolean plural) {
        return context.getString(R.string.photo_retlif_erots);
    }


    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.photo_retlif_erom_teg_erots);
    }

    @Override
    public String getSummary(Context context) {
        return context.getString(R.string.photo_retlif_erom_on_erots);
    }

    public String getLoadErrorText(Context context) {
        return context.getString(R.string.photo_pit_retlif_erots);
    }

    /**
     * Runs on each loaded page before it is shown and adds purchase state to the groups. The
     * fragment is held weakly, and once it has been collected the page passes through unchanged.
     */
    static class FilterListCallback implements ResultTransformer<List<FilterGroupInfo>> {
        private WeakReference<StoreFilterFragment> fragmentRef;

        public FilterListCallback(StoreFilterFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public List<FilterGroupInfo> transform(List<FilterGroupInfo> result) {
            // null or empty pages are returned as they are, with no purchase lookup.
            if (result == null || result.size() == 0) {
                return result;
            }

            List<String> productIds = ResourceStateUtils.collectProductIds(result);

            if (productIds == null) {
                return result;
            }

            if (fragmentRef.get() != null) {
                // The fragment's purchase helper is asked for the collected product ids; the
                // second list is null, so no subscriptions are queried.
                PurchaseInventory inventory = fragmentRef.get().queryPurchaseInfo(productIds, null);
                return ResourceStateUtils.applyIabState(inventory, null, result);
            } else {
                return result;
            }
        }
    }

    @Override
    public void loadPage(int page, MainThreadListCallback callback) {
        StoreLoader.StoreType storeType = StoreLoader.StoreType.DEFAULT;

        // MV mode takes precedence over the camera argument, and without either the default store
        // type is used.
        if (isMvMode) {
            storeType = StoreLoader.StoreType.MV_STORE;
        } else if (startFromCamera) {
            storeType = StoreLoader.StoreType.CAMERA_FILTER;
        }

        // Page size 20 here matches the 20-item threshold the base class uses to decide the list
        // has ended.
        StoreLoader.loadFilterGroups(storeType, page, 20, callback, new StoreFilterFragment.FilterListCallback(this));
    }

    @Override
    public List<FilterGroupInfo> getItems() {
        // Items come from the shared filter resource manager, not the adapter, so containsItem
        // checks groups already added there.
        return FilterResourceManager.getInstance().getItems();
    }

    public boolean registerFilterGroup(FilterGroupInfo info) {
        // Also used as isMatching, which onDownloaded calls to add a downloaded group to the
        // manager.
        return FilterResourceManager.getInstance().insert(info);
    }

    public void previewFilterGroup(FilterGroupInfo info) {
        showDetailPreview(info);
    }

    public void openFilterDetail(FilterGroupInfo info) {
        showDetailPreview(info);
    }

    public void handleDownload(FilterGroupInfo info) {
        if (info == null) {
            return;
        }
        showUnsupportedDialog(info);
    }

    private void showUnsupportedDialog(final FilterGroupInfo info) {
        if(info == null) {
            return;
        }
        // The group's package name is set as the editor's source tag before the picker opens.
        EditorConfig.setSourceTag(info.packageName);
        // The picker opens first, and that call finishes the store screen or goes back; the dialog
        // below is then built afterwards.
        openPhotoSelector(true, StoreActivity.TAB_FILTER);
        // The dialog appears only for a group that is not yet in the filter manager and whose
        // isSupport returns false.
        if(!containsItem(info) && !info.isSupport()){

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.photo_pit);
            builder.setMessage(R.string.photo_egassem_treppus_ton_retlif_bilegami_ppadior) /*setView(..) if arg is a View*/;

            builder.setNegativeButton(R.string.photo_lecnac_esab, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton(R.string.photo_llatsni_esab, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog's positive button calls CommonHelper.upgradeApp.
                    CommonHelper.upgradeApp();
                }
            });

            builder.show();
        }
    }

    @Override
    protected BaseResourcesAdapter createAdapter() {
        return new BaseResourcesAdapter<FilterGroupInfo>(getContext());
    }

    protected void showDetailPreview(FilterGroupInfo info){
        // A missing group, or one with no preview, gets the page's load-error toast and no dialog.
        if(info == null || !info.isPreviewAvailable()) {
            String errorText = getLoadErrorText(getContext());
            if(errorText != null) {
                ToastUtils.show(TheApplication.getApplication(), errorText);
            }
            return;
        }
        // Without a network connection, a no-network dialog is shown instead of the preview.
        if(!NetworkUtils.isNetworkConnected(getContext())){
            NetworkUtils.showNoNetworkDialogWithClick(getContext(), null);
            return;
        }

        DetailPreviewDlgFragment detailPreviewFragment =
                DetailPreviewDlgFragment.newInstance(
                        info,
                        storeType,
                        2, adapter, null,
                        new BaseDetailDialog.ResourceListener() {
                    @Override
                    public void onResourceDownloaded(BaseResourcesInfo info, String localPath) {
                        // A download reported without a local path is ignored.
                        if(localPath == null)
                            return;
                        StoreFilterFragment.this.onDownloaded((FilterGroupInfo)info, localPath);
                    }

                    @Override
                    public void onResourceClick(BaseResourcesInfo info) {
                        // Tapping the pack inside the preview takes the same path as the list's
                        // download button.
                        showUnsupportedDialog((FilterGroupInfo) info);
                    }
                });

        // The preview is added as a child under its TAG, which onDownloaded and onActivityResult
        // look for.
        com.bravonex.baselib.common.DialogUtils.showDialog(getChildFragmentManager(), detailPreviewFragment, DetailPreviewDlgFragment.TAG);
    }

    @Override
    public int getItemType() {
        // A non-zero item type makes openPhotoSelector open the picker in item selection mode.
        return 2;
    }

    @Override
    public int getIconResId(){
        return R.drawable.photo_retlif_erots_ci;
    }
}
