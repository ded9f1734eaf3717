/*
 * Presents one store view at a time. attach stores the view and release clears it and marks the
 * presenter detached, so results that arrive later are dropped instead of reaching a gone view.
 * requestPage hands page loads to a PageLoader with a callback bound to the view's Handler.
 * download allows only one download in flight, checks the network, then starts the resource
 * manager that matches the item's kind. Its callback clears the in-flight flag on success, error
 * or finish.
 */
package com.bravonex.app.store;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.R;
import com.bravonex.app.resources.background.BackgroundResourceManager;
import com.bravonex.app.resources.background.BeiJingResourcesInfo;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.store.StoreContracts.PageLoader;
import com.bravonex.app.store.StoreContracts.StorePresenter;
import com.bravonex.app.store.StoreContracts.StoreView;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterResourceManager;

import java.util.List;

public class StorePresenterImpl<T> implements StorePresenter<T> {

    private StoreView<T> view;
    /**
     * Set by release and checked by every result handler, because view is already null by the time
     * late results arrive.
     */
    private boolean detached;
    /**
     * True from the start of a download until one of its three callbacks runs, and blocks further
     * download calls.
     */
    private boolean downloading;

    @Override
    public void attach(StoreView<T> storeView) {
        view = storeView;
        detached = false;
    }

    @Override
    public void release() {
        view = null;
        detached = true;
    }

    @Override
    public void requestPage(final int pageIndex, final boolean reload, PageLoader<T> loader) {
        // Without an attached view no load is started and no callback will ever run.
        if (view == null) { return; }
        // The Handler is read from the view now, so results are posted to the view that was
        // attached at request time.
        loader.loadPage(pageIndex, new MainThreadListCallback<T>(view.getHandler()) {
            @Override
            public void handleSuccess(List<T> data) {
                if (detached) { return; }
                view.showItems(data, reload);
            }

            @Override
            public void handleFailure(int errorId, Exception e) {
                if (detached) { return; }
                view.onLoadFailed();
            }
        });
    }

    @Override
    public void download(final T item, String packageName, final FragmentActivity activity) {
        // A second download while one is running is dropped without any message.
        if (downloading){ return;}
        if (!NetworkUtils.isNetworkConnected(activity)) {
            NetworkUtils.showNoNetworkDialog(activity);
            return;
        }

        // The view must be attached here because its Handler is read without a null check.
        MainThreadCallback resultCallback = new MainThreadCallback<Object>(view.getHandler()) {
            @Override
            public void handleSuccess(Object o) {
                // The managers' success result is cast to String, so a result of any other type
                // throws here.
                finishDownload((String) o);
            }

            public void finishDownload(String result) {
                // The flag is cleared before the detached check, so a released presenter is not
                // left blocking later downloads.
                downloading = false;
                if (detached) { return; }
                view.onDownloaded(item, result);
                if(((BaseResourcesInfo)item).resourceKind == BaseResourcesInfo.RESOURCE_KIND_STICKER)
                    Toast.makeText(activity, R.string.photo_etelpmoc_daolnwod_tsaot, Toast.LENGTH_LONG).show();
            }

            @Override
            public void handleError(int code, Exception e) {
                // No detached check here, so the failure toast appears even after release.
                downloading = false;
                ToastUtils.showResource(activity, R.string.photo_deliaf_daolnwod_esab);
            }

            @Override
            public void handleCancel() {
                // Reached through onFinish, so finishing a download clears the flag whether or not
                // success or error was reported.
                downloading = false;
            }
        };
        // Set before the manager is called, so a callback that runs at once on the main thread can
        // clear it; setting it afterwards would leave it stuck at true.
        downloading = true;
        // Kinds other than filter, sticker and background start no request, so downloading stays true and later
        // downloads are ignored.
        switch (((BaseResourcesInfo)item).resourceKind) {
            case BaseResourcesInfo.RESOURCE_KIND_FILTER:
                FilterResourceManager.getInstance().downloadIfMissing((FilterGroupInfo) item, activity.getSupportFragmentManager(), resultCallback);
                break;
            case BaseResourcesInfo.RESOURCE_KIND_STICKER:
                StickerResourceManager.getInstance().downloadIfMissing((StickerInfo) item, activity.getSupportFragmentManager(), resultCallback);
                break;
            case BaseResourcesInfo.RESOURCE_KIND_BACKGROUND:
                BackgroundResourceManager.getInstance().downloadIfMissing((BeiJingResourcesInfo) item, activity.getSupportFragmentManager(), resultCallback);
                break;
        }
    }
}
