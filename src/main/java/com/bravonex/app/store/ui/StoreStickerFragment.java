/*
 * Shows the sticker section of the store and lets the user preview, download and use sticker
 * packs. loadPage asks StoreLoader for the full list, passing a tag listener and a purchase-state
 * filter that both hold the fragment weakly. showItems indexes the packs by id hash in the
 * adapter, auto-downloads any pack named in the launching intent, and then narrows the list to the
 * selected tag. refreshTabs rebuilds the tag tabs, and the tab listener refilters from the same
 * adapter map, so the map must be stored before either one reads it. Clicks open a detail dialog
 * whose callbacks record downloads and open the photo selector.
 */
package com.bravonex.app.store.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.common.util.DisplayUtils;
import com.bravonex.app.release.ParentActivity;
import com.bravonex.app.resources.ResourceUtils;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerInfoList;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerTagInfo;
import com.bravonex.app.resources.sticker.StickerUtils;
import com.bravonex.app.store.MainThreadListCallback;
import com.bravonex.app.store.StoreLoader;
import com.bravonex.app.store.item.StoreResourceInfo;
import com.bravonex.app.store.ui.adapter.BaseResourcesAdapter;
import com.bravonex.app.store.ui.adapter.StickerResourcesAdapter;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.ProcessCheck;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.config.RemoteConfigUtils;
import com.bravonex.baselib.event.DisposableUtils;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceListener;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.baselib.resources.ResultTransformer;
import com.bravonex.util.holder.InstanceHolder;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Works on fields inherited from StoreBaseFragment (adapter, tabLayout, tagContainer, pendingId,
 * pendingTag, storeType, activity, dataLoader) rather than declaring its own views.
 */
public class StoreStickerFragment extends StoreBaseFragment {

    /**
     * Written by refreshTabs through findTabPosition and read later by the delayed scroll, so it
     * must be set before scrollToPendingItem is scheduled.
     */
    private int pendingTabPosition;
    /**
     * Stays null unless the host activity is a ParentActivity; it is passed to the detail dialog
     * either way.
     */
    private InstanceHolder interstitialAd;
    /**
     * RxBus subscription opened in onCreate and disposed in onDestroy.
     */
    private Disposable eventSubscription;
    /**
     * Holds the pending 100 ms tab-scroll timer so that onDestroy can cancel it before it touches
     * tabLayout.
     */
    private Disposable scrollDisposable;

    @Override
    public CharSequence getTitle(Context context, boolean isMainStore) {
        return getTitleString(context, isMainStore);
    }

    @Override
    protected void handleSelected(BaseResourcesInfo item) {
        showDetailPreview((StickerInfo) item);
    }

    /**
     * Both onDownloaded overloads end in notifyStickerDownloaded; the argument must be a
     * StickerInfo or the cast throws ClassCastException.
     */
    @Override
    public void onDownloaded(BaseResourcesInfo item, String localPath) {
        notifyStickerDownloaded((StickerInfo) item, localPath);
    }

    @Override
    public void onDownloaded(Object object, String localPath) {
        notifyStickerDownloaded((StickerInfo) object, localPath);
    }

    @Override
    public boolean isMatching(Object object) {
        // This is not a pure check: it registers the sticker as downloaded with
        // StickerResourceManager and returns that call's result.
        return addDownloadedSticker((StickerInfo) object);
    }

    @Override
    public void onItemClick(Object object) {
        updateSticker((StickerInfo) object);
    }

    @Override
    public void onDownloadClick(Object object) {
        // Does not delete anything: deleteSticker tags the pack as the editor source and opens the
        // photo selector.
        deleteSticker((StickerInfo) object);
    }

    @Override
    public void onBuyClick(Object object) {
        refreshSticker((StickerInfo) object);
    }

    @Override
    public void showItems(List items, boolean reload) {
        Logger.debug("loadSuccess");
        // Everything below needs the host activity and the adapter, so nothing happens once the
        // fragment is gone.
        if (isFragmentGone()) {
            return;
        }

        // The copy relies on an unchecked cast, so a non-StickerInfo element throws
        // ClassCastException here.
        List<StickerInfo> stickerInfoList = new ArrayList<>();
        for (StickerInfo stickerInfo : (List<StickerInfo>) items) {
            stickerInfoList.add(stickerInfo);
        }

        // 自动下载资源包
        final String intentStickerSet = getActivity().getIntent().getStringExtra("com.gallevio.photogrid.store.extra.DOWNLOAD_STICKERPACK");
        // Only runs when the launching intent names a pack. Every unlocked entry whose packageName
        // matches is downloaded to getStickerPath, so duplicate entries each start a download, and
        // locked entries are skipped.
        if (intentStickerSet != null) {
            for (StickerInfo stickerInfo : stickerInfoList) {
                if (intentStickerSet.equals(stickerInfo.packageName)) {
                    if (ResourceStateUtils.isLocked(stickerInfo)) {
                        continue;
                    }

                    dataLoader.download(stickerInfo, getStickerPath(stickerInfo), getActivity());
                }
            }
        }

        // Keys are id.hashCode(), while the lookups use the hashes of the tag's package strings,
        // so ids and tag package names must be the same strings. Two ids with equal hashes keep
        // only the later entry.
        SparseArray<StickerInfo> map = new SparseArray<>();
        for (StickerInfo stickerInfo : stickerInfoList) {
            map.put(stickerInfo.id.hashCode(), stickerInfo);
        }

        // When there is no adapter the map is not stored, and the tag filtering below finds
        // nothing to look up.
        if (adapter != null) {
            ((StickerResourcesAdapter) adapter).setResourceMap(map);
        }

        // Must come after setResourceMap, because filterByTag reads the map back from the adapter.
        stickerInfoList = filterByTag(stickerInfoList);
        super.showItems(stickerInfoList, reload);
        subscribeStoreEvents();
    }

    /**
     * With no tabs it returns the input list unchanged. Otherwise it returns only the selected
     * tag's packs, in the tag's own order, and it returns an empty list when the tag or the map is
     * missing.
     */
    private List<StickerInfo> filterByTag(List<StickerInfo> sItems) {
        if (tabLayout == null || tabLayout.getTabCount() <= 0) {
            return sItems;
        }

        // The tag object was attached to the tab by refreshTabs through setTag.
        StickerTagInfo selectedTag = (StickerTagInfo) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
        SparseArray<StickerInfo> map = ((StickerResourcesAdapter) adapter).getResourceMap();
        List<StickerInfo> displayItems = new ArrayList<>();
        if (selectedTag != null) {
            if (map != null) {
                // Packages missing from the map are dropped. Example: packages [p1, p2, p3] with
                // only p1 and p3 loaded gives [p1, p3].
                for (String pkg : selectedTag.packages) {
                    StickerInfo item = map.get(pkg.hashCode());
                    if (item != null) {
                        displayItems.add(item);
                    }
                }
            }
        }
        tagContainer.setVisibility(View.VISIBLE);

        return displayItems;
    }

    public void notifyStickerDownloaded(StickerInfo stickerInfo, String localPath) {
        // The base class handles the download before the check below, so that work still runs even
        // when the fragment is already gone.
        super.onDownloaded(stickerInfo, localPath);

        if (isFragmentGone()) {
            return;
        }

        // 下载完成发广播
        Intent intent = new Intent("ACTION_STICKER_DOWNLOADED");
        // The extra key reuses the action string. A null sticker sends an empty package name, and
        // the process name lets receivers tell which process sent the broadcast.
        intent.putExtra("ACTION_STICKER_DOWNLOADED", stickerInfo != null ? stickerInfo.packageName : "");
        intent.putExtra("EXTRA_PROC_NAME", ProcessCheck.getProcessName());
        getContext().sendBroadcast(intent);
    }

    public String getTitleString(Context context, boolean isMainTitle) {
        return context.getString(R.string.photo_rekcits_erots);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.photo_rekcits_erom_teg_erots);
    }

    @Override
    public String getSummary(Context context) {
        return context.getString(R.string.photo_rekcits_erom_on_erots);
    }

    @Override
    public void loadPage(int page, MainThreadListCallback listener) {
        // The page argument is ignored, so every call loads the whole sticker list. The weak
        // wrappers let the loader hold callbacks without keeping the fragment alive.
        StoreLoader.loadStickers(listener, new WeakTagListListener(this), new WeakStickerFilter(this));
    }

    /**
     * Delivers loaded tags to refreshTabs on the main thread, and only if the fragment has not
     * been collected.
     */
    static class WeakTagListListener implements TagListCallback {

        private WeakReference<StoreStickerFragment> fragmentRef;

        public WeakTagListListener(StoreStickerFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onTagsLoaded(final List<StickerTagInfo> tags) {
            // subscribeOn(mainThread) makes the emitter body, and with it refreshTabs, run on the
            // Android main thread.
            Completable.create(new CompletableOnSubscribe() {
                        @Override
                        public void subscribe(CompletableEmitter e) throws Exception {
                            if (fragmentRef.get() != null) {
                                fragmentRef.get().refreshTabs(tags);
                            }
                        }
                    }).subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }

    /**
     * Rebuilds every tab from the new tag list and reselects a sensible tab. A null or empty list
     * clears the tabs and hides the tag container.
     */
    private void refreshTabs(List<StickerTagInfo> tags) {
        if (tabLayout == null) {
            return;
        }
        if (tags != null && tags.size() > 0) {
            // The default target when neither pendingId nor a previous selection supplies one.
            StickerTagInfo targetTagInfo = StickerTagInfo.createNewTagInfo();
            // Read before removeAllTabs, because removing the tabs drops the current selection.
            final int lastPosition = tabLayout.getSelectedTabPosition();
            if (pendingId != null) {
                // The first tag whose packages contain pendingId becomes the target; with no match
                // the default tag stays the target.
                loop:
                {
                    for (StickerTagInfo info : tags) {
                        if (info.packages != null && info.packages.contains(pendingId)) {
                            targetTagInfo = info;
                            break loop;
                        }
                    }
                }
            } else if (lastPosition >= 0 && lastPosition < tabLayout.getTabCount()) {
                targetTagInfo = (StickerTagInfo) tabLayout.getTabAt(lastPosition).getTag();
            }

            // The earlier tabs are cleared before the tags are added again.
            tabLayout.removeAllTabs();

            for (StickerTagInfo info : tags) {
                if (info == null) {
                    continue;
                }
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(info.name.toUpperCase());
                tab.setTag(info);
                tabLayout.addTab(tab);

                // Tabs are matched by name ignoring case, and each match calls select, so with
                // tags "love" and "LOVE" and target "Love" the later tab ends up selected.
                if (targetTagInfo.name.equalsIgnoreCase(info.name)) {
                    tab.select();
                }
            }

            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                // Tab views are read from the TabLayout's first child, the strip that holds them,
                // and each gets 4 dp left and right margins.
                View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                if (tabView != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
                    final int margin = DisplayUtils.dpToPx(activity, 4.0F);
                    layoutParams.setMargins(margin, 0, margin, 0);
                    tabView.requestLayout();
                }
            }
            tagContainer.setVisibility(View.VISIBLE);

            // pendingTag is honoured only for store types 3, 5, 24 and 25, and it overrides the
            // name-based selection made above.
            if (!TextUtils.isEmpty(pendingTag)
                    && (storeType == 3
                    || storeType == 5
                    || storeType == 24
                    || storeType == 25)) {
                // findTabPosition falls back to 0, so the first tab is selected when pendingTag is
                // not numeric or matches no tag.
                pendingTabPosition = findTabPosition(tags);

                tabLayout.getTabAt(pendingTabPosition).select();
                // The scroll is deferred rather than done right away; see scrollToPendingItem.
                scrollToPendingItem();
            }
        } else {
            tabLayout.removeAllTabs();
            tagContainer.setVisibility(View.GONE);
        }
    }

    private void scrollToPendingItem() {
        // Completable.timer fires off the main thread, and observeOn moves setScrollPosition back
        // onto it. Errors go to CrashReporter instead of being thrown.
        scrollDisposable = Completable.timer(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                           @Override
                           public void run() throws Exception {
                               tabLayout.setScrollPosition(pendingTabPosition, 0, true);
                           }
                       }
                        , new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                CrashReporter.reportException(e);
                            }
                        });
    }

    /**
     * 贴纸下载存储路径
     */
    public String getStickerPath(StickerInfo sticker) {
        return ResourceUtils.getDownloadPath(sticker);
    }

    @Override
    public List<StickerInfo> getItems() {
        // Comes from the StickerResourceManager singleton, not from the adapter's filtered list.
        return StickerResourceManager.getInstance().getItems();
    }

    public boolean addDownloadedSticker(StickerInfo sticker) {
        return StickerResourceManager.getInstance().addDownloaded(sticker);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a ParentActivity host can supply the ad holder.
        if (getActivity() instanceof ParentActivity) {
            interstitialAd = ((ParentActivity) getActivity()).getAd("YOUR_AD_UNIT_ID");
        }
        // Opened here and disposed in onDestroy, so the subscription lasts for the whole fragment
        // lifecycle.
        subscribeEvents();
    }

    @Override
    protected BaseResourcesAdapter createAdapter() {
        return new StickerResourcesAdapter(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row on each resume; this assumes the adapter already exists.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onPostCreateView() {
        // The listener is added only when a tab layout exists, so without tabs the full list stays
        // on screen.
        if (tabLayout == null || isFragmentGone()) {
            return;
        }

        // Repeats the map lookup done in filterByTag, but also records the tab id and swaps the
        // adapter contents directly.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab == null || adapter == null) {
                    return;
                }

                StickerTagInfo selectedTag = (StickerTagInfo) tab.getTag();
                SparseArray<StickerInfo> map = ((StickerResourcesAdapter) adapter).getResourceMap();
                List<StickerInfo> displayItems = new ArrayList<>();
                if (selectedTag != null && map != null) {
                    for (String pkg : selectedTag.packages) {
                        StickerInfo item = map.get(pkg.hashCode());
                        if (item != null) {
                            displayItems.add(item);
                        }
                    }

                    // Stores the tag id as a string; showDetailPreview reads the selected tab's id
                    // on its own.
                    setTabId(String.valueOf(selectedTag.id));

                    // Loading is switched off while the list is cleared and refilled, then
                    // switched back on.
                    adapter.setLoadEnabled(false);
                    adapter.clearItems();
                    adapter.setItems(displayItems);
                    adapter.notifyDataSetChanged();
                    adapter.setLoadEnabled(true);
                    // The new list starts at its top rather than at the old scroll offset.
                    recyclerView.scrollToPosition(0);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    public void refreshSticker(StickerInfo sticker) {
        refreshAndPreview(sticker);
    }

    public void updateSticker(StickerInfo sticker) {
        refreshAndPreview(sticker);
    }

    /**
     * Refreshes the rows before opening the dialog, so the list shows current state behind it.
     */
    private void refreshAndPreview(StickerInfo sticker) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        showDetailPreview(sticker);
    }

    /**
     * A null sticker is ignored. Otherwise the pack becomes the editor's source tag and the photo
     * selector opens on the sticker tab, which is the same route as the dialog's onResourceClick.
     */
    public void deleteSticker(StickerInfo sticker) {
        if (sticker == null) {
            return;
        }

        EditorConfig.setSourceTag(sticker.packageName);
        openPhotoSelector(false, StoreActivity.TAB_STICKER);
    }

    /**
     * 显示详细预览对话框
     */
    protected void showDetailPreview(StickerInfo stickerInfo) {
        // The checks run in order: fragment present, then network (showing a no-network dialog
        // when offline), then the sticker being in the adapter list.
        if (isFragmentGone()) {
            return;
        }
        if (!NetworkUtils.isNetworkConnected(getContext())) {
            NetworkUtils.showNoNetworkDialogWithClick(getContext(), null);
            return;
        }
        if (!containsSticker(stickerInfo)) {
            return;
        }

        StickerTagInfo tagInfo = null;
        // Only a valid selected tab with a tag supplies the tag id; otherwise the dialog gets
        // "999".
        if (tabLayout.getSelectedTabPosition() >= 0 && tabLayout.getSelectedTabPosition() < tabLayout.getTabCount()
                && tabLayout.getTabAt(tabLayout.getSelectedTabPosition()) != null
                && tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag() != null) {
            tagInfo = (StickerTagInfo) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
        }

        // Any entry type other than 0 counts as coming from the home banner.
        boolean fromHomeBanner = (activity != null && activity.getEntryType() != 0);
        DetailPreviewDlgFragment dialogFragment = DetailPreviewDlgFragment.newInstance(stickerInfo,
                storeType, 1, adapter, interstitialAd,
                new BaseDetailDialog.ResourceListener<StickerInfo>() {
                    @Override
                    public void onResourceDownloaded(StickerInfo stickerInfo, String queryId) {
                        if (stickerInfo == null) {
                            return;
                        }

                        // The sticker is recorded as downloaded with its query id and registered
                        // with the manager before its lock state changes.
                        StickerResourceManager.markDownloaded(stickerInfo, queryId);
                        addDownloadedSticker(stickerInfo);

                        // Free material gets lock state 4 and everything else gets 5.
                        if (BaseResourcesInfo.isFreeMaterial(stickerInfo)) {
                            stickerInfo.setLockState(4);
                        } else {
                            stickerInfo.setLockState(5);
                        }

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        // Only a sticker flagged as new triggers a remote refetch of the packs.
                        if (stickerInfo.isNewResource()) {
                            loadStickerPacks();
                        }
                    }

                    @Override
                    public void onResourceClick(StickerInfo stickerInfo) {
                        if (stickerInfo == null) {
                            return;
                        }

                        EditorConfig.setSourceTag(stickerInfo.packageName);
                        openPhotoSelector(false, StoreActivity.TAB_STICKER);
                    }
                }, tagInfo != null ? String.valueOf(tagInfo.id) : "999", fromHomeBanner);
        DialogUtils.show(getChildFragmentManager(), dialogFragment, DetailPreviewDlgFragment.TAG);
    }

    private boolean containsSticker(StickerInfo stickerInfo) {
        // True only for a non-null sticker that appears in the adapter's current list, matched by
        // equals through indexOf.
        return stickerInfo != null && adapter != null && adapter.getItems().size() > 0
                && adapter.getItems().indexOf(stickerInfo) != -1;
    }

    @Override
    public int getIconResId() {
        return R.drawable.photo_rekcits_erots_ci;
    }

    /**
     * Parses pendingTag as an int and returns the index of the first tag with that id. Example:
     * "12" with ids [5, 12, 12] gives 1, while "abc" logs a warning and gives 0.
     */
    private int findTabPosition(List<StickerTagInfo> tags) {
        int position = 0;
        try {
            int tabId = Integer.valueOf(pendingTag);
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i).id == tabId) {
                    position = i;
                    break;
                }
            }
        } catch (NumberFormatException e) {
            Logger.warn("StoreStickerFragment setPosition NumberFormatException ");
        }
        return position;
    }

    @Override
    public int getTotalCount() {
        return 0;
    }

    public void subscribeStoreEvents() {
    }

    private void subscribeEvents() {

        eventSubscription = RxBus.getInstance().toObservable(StoreResourceInfo.class)
                .subscribe(new Consumer<StoreResourceInfo>() {
                    @Override
                    public void accept(StoreResourceInfo storeResourceInfo) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The subscription is passed to DisposableUtils and then disposed here; the field is
        // cleared so this runs only once.
        if (eventSubscription != null) {
            DisposableUtils.addDisposable(eventSubscription);
            eventSubscription.dispose();
            eventSubscription = null;
        }

        // Cancels a scroll still pending from refreshTabs.
        if (scrollDisposable != null) {
            scrollDisposable.dispose();
            scrollDisposable = null;
        }

    }

    private void loadStickerPacks() {
        // Fetches remote packs through StickerResourceCallback, which holds no fragment reference.
        StickerResourceManager.getInstance().fetchRemote(3, 0, 100
                , true, StickerInfoList.class, new StickerResourceCallback());
    }

    static class StickerResourceCallback implements ResourceListener<StickerInfoList> {
        @Override
        public void onSuccess(StickerInfoList response) {
            // Successful responses go to StickerUtils.pickLockedStickers; errors and completion
            // are ignored.
            StickerUtils.pickLockedStickers(response);
        }

        @Override
        public void onError(int requestType, Exception e) {
        }

        @Override
        public void onFinish() {
        }
    }

    @Override
    protected boolean showSearchIcon() {
        // The search icon appears only when RemoteConfigUtils reports an English locale.
        return RemoteConfigUtils.isEnglishLocale();
    }

    /**
     * Implemented by WeakTagListListener, which StoreLoader calls once the tags are loaded.
     */
    public interface TagListCallback {
        void onTagsLoaded(List<StickerTagInfo> tags);
    }

    /**
     * Applies purchase state to loaded stickers through the fragment's queryPurchaseInfo while the
     * fragment is still alive.
     */
    static class WeakStickerFilter implements ResultTransformer<List<StickerInfo>> {

        private WeakReference<StoreStickerFragment> fragmentRef;

        public WeakStickerFilter(StoreStickerFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public List<StickerInfo> transform(List<StickerInfo> data) {
            // A null or empty list, a null product id list, or a collected fragment all return the
            // data unchanged.
            if (data == null || data.size() == 0) {
                return data;
            }

            List productIds = ResourceStateUtils.collectProductIds(data);
            if (productIds == null) {
                return data;
            }

            if (fragmentRef.get() != null) {
                // The product ids collected from the list are queried, and applyIabState then
                // updates the stickers from the purchase info.
                return ResourceStateUtils.applyIabState(fragmentRef.get().queryPurchaseInfo(productIds, (List) null), null, data);
            }

            return data;
        }
    }

}
