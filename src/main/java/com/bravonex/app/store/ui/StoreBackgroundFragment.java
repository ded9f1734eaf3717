/*
 * A store page that loads items twenty per page through StoreLoader, sorts them under tags shown
 * as tabs, and opens a preview dialog when an item is tapped. Each loaded page first passes
 * through WeakResourceFilter, which merges purchase state into it. showItems then builds a
 * SparseArray keyed by the hash code of each item's id. The tab listener and filterByTag use that
 * map to turn a tag's package strings into items. Tags arrive through WeakTagListener, which hands
 * them to setTags on the main thread. Using an item records its packageName in EditorConfig and
 * opens the photo selector.
 */
package com.bravonex.app.store.ui;

import android.content.Context;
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
import com.bravonex.app.resources.background.BackgroundResourceManager;
import com.bravonex.app.resources.background.BackgroundTagInfo;
import com.bravonex.app.resources.background.BeiJingResourcesInfo;
import com.bravonex.app.store.MainThreadListCallback;
import com.bravonex.app.store.StoreLoader;
import com.bravonex.app.store.ui.adapter.BaseResourcesAdapter;
import com.bravonex.app.store.ui.adapter.BeijingResourcesAdapter;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.baselib.resources.ResultTransformer;
import com.bravonex.util.holder.InstanceHolder;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StoreBackgroundFragment extends StoreBaseFragment {
    /**
     * Set in onCreate only when the host is a ParentActivity, otherwise null; it is handed to
     * every preview dialog.
     */
    private InstanceHolder interstitialAd;
    /**
     * The delayed tab-strip scroll started by setTags; onDestroy disposes it so the timer cannot
     * reach the tab layout after destruction.
     */
    private Disposable scrollDisposable;
    /**
     * Tab index found by findTagPosition; the delayed scroll reads it when the timer fires.
     */
    private int scrollPosition;

    /**
     * Callback handed to StoreLoader with the tag list; WeakTagListener implements it.
     */
    public interface TagListListener {
        void onTagsLoaded(List<BackgroundTagInfo> list);
    }

    @Override
    public CharSequence getTitle(Context context, boolean needDefaultIcon) {
        return getTitleString(context, needDefaultIcon);
    }

    @Override
    protected void handleSelected(BaseResourcesInfo baseResourcesInfo) {
        showPreview((BeiJingResourcesInfo) baseResourcesInfo);
    }

    @Override
    public void onDownloaded(BaseResourcesInfo baseResourcesInfo, String path) {
        onItemApplied((BeiJingResourcesInfo) baseResourcesInfo, path);
    }

    /**
     * Both onDownloaded overloads cast to BeiJingResourcesInfo, so any other item type throws
     * ClassCastException.
     */
    @Override
    public void onDownloaded(Object item, String path) {
        onItemApplied((BeiJingResourcesInfo) item, path);
    }

    @Override
    public boolean isMatching(Object item) {
        // Adds the item to the shared BackgroundResourceManager and returns that manager's answer.
        return addDownloadedBackground((BeiJingResourcesInfo) item);
    }

    @Override
    public void onBuyClick(Object item) {
        // A buy click opens the same preview as a plain item click.
        onItemRetapped((BeiJingResourcesInfo) item);
    }

    @Override
    public void onDownloadClick(Object item) {
        // A download click skips the preview and goes straight to the photo selector through
        // onItemUsed.
        onItemUsed((BeiJingResourcesInfo) item);
    }

    @Override
    public void onItemClick(Object item) {
        onItemTapped((BeiJingResourcesInfo) item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getActivity() instanceof ParentActivity) {
            this.interstitialAd = ((ParentActivity) getActivity()).getAd("ca-app-pub-0000000000000000/0000000000");
        }
    }

    public String getTitleString(Context context, boolean needDefaultIcon) {
        return context.getString(R.string.photo_dnuorgkcab_erots);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.photo_gb_erom_teg_erots);
    }

    @Override
    public String getSummary(Context context) {
        return context.getString(R.string.photo_gb_erom_on_erots);
    }

    public String getHintText(Context context) {
        return context.getString(R.string.photo_pit_dnuorgkcab_erots);
    }

    @Override
    protected void onPostCreateView() {
        if (this.tabLayout != null) {
            this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Tab events that arrive before the adapter exists or after the fragment is
                    // gone are ignored.
                    if (tab != null && StoreBackgroundFragment.this.adapter != null && !StoreBackgroundFragment.this.isFragmentGone()) {
                        BackgroundTagInfo backgroundTagInfo = (BackgroundTagInfo) tab.getTag();
                        SparseArray resourceMap = ((BeijingResourcesAdapter) StoreBackgroundFragment.this.adapter).getResourceMap();
                        // A tag with no packages, or a missing resource map, leaves the current
                        // list untouched.
                        if (backgroundTagInfo != null && resourceMap != null && backgroundTagInfo.packages != null && backgroundTagInfo.packages.size() > 0) {
                            List tagItems = new ArrayList();
                            for (String it : backgroundTagInfo.packages) {
                                // Package strings are matched against item ids by hash code, and
                                // unknown packages are skipped, so the order follows the tag.
                                // Example: packages [a, b, c] with only a and c in the map gives
                                // [a, c].
                                BeiJingResourcesInfo beiJingResourcesInfo = (BeiJingResourcesInfo) resourceMap.get(it.hashCode());
                                if (beiJingResourcesInfo != null) {
                                    tagItems.add(beiJingResourcesInfo);
                                }
                            }
                            StoreBackgroundFragment.this.setTabId(String.valueOf(backgroundTagInfo.id));
                            // Notifications stay off while clearItems and addItems run, so the
                            // adapter refreshes once through the explicit notifyDataSetChanged.
                            StoreBackgroundFragment.this.adapter.setNotifyEnabled(false);
                            StoreBackgroundFragment.this.adapter.clearItems();
                            StoreBackgroundFragment.this.adapter.addItems(tagItems);
                            StoreBackgroundFragment.this.adapter.notifyDataSetChanged();
                            StoreBackgroundFragment.this.adapter.setNotifyEnabled(true);
                            // The new tag's list starts from its first item, not from the previous
                            // tag's scroll offset.
                            StoreBackgroundFragment.this.recyclerView.scrollToPosition(0);
                        }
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
    }

    @Override
    public void loadPage(int page, MainThreadListCallback mainThreadListCallback) {
        // Both helpers hold this fragment weakly, so a load still in flight does not keep it
        // alive.
        StoreLoader.loadBackgrounds(page, 20, mainThreadListCallback, new WeakResourceFilter(this), new WeakTagListener(this));
    }

    @Override
    public List<BeiJingResourcesInfo> getItems() {
        // Items come from the BackgroundResourceManager singleton, not from the adapter.
        return BackgroundResourceManager.getInstance().getItems();
    }

    public boolean addDownloadedBackground(BeiJingResourcesInfo beiJingResourcesInfo) {
        return BackgroundResourceManager.getInstance().addResource(beiJingResourcesInfo);
    }

    public void onItemApplied(BeiJingResourcesInfo beiJingResourcesInfo, String path) {
        // super is required because this class's own onDownloaded overrides call back into
        // onItemApplied, which would recurse without end.
        super.onDownloaded(beiJingResourcesInfo, path);
    }

    @Override
    public void showItems(List list, boolean reload) {
        Logger.debug("loadSuccess");
        if (!isFragmentGone()) {
            // Each element is cast while copying, so a list holding other types throws
            // ClassCastException here.
            List<BeiJingResourcesInfo> resources = new ArrayList<>();
            for (BeiJingResourcesInfo info : (List<BeiJingResourcesInfo>) list) {
                resources.add(info);
            }
            // The map is rebuilt from the full list on every call; ids with equal hash codes
            // overwrite, and the later one wins.
            SparseArray<BeiJingResourcesInfo> resourceMap = new SparseArray<>();
            for (BeiJingResourcesInfo beiJingResourcesInfo : resources) {
                resourceMap.put(beiJingResourcesInfo.id.hashCode(), beiJingResourcesInfo);
            }
            // The map must be stored on the adapter before filterByTag runs, because filterByTag
            // reads it back from there.
            if (this.adapter != null) {
                ((BeijingResourcesAdapter) this.adapter).setResourceMap(resourceMap);
            }
            super.showItems(filterByTag(resources), reload);
        }
    }

    /**
     * Returns the input unchanged when there are no tabs or the selected tag lists no packages;
     * otherwise returns only the items in the selected tag. The tag container is shown whenever
     * any tab exists.
     */
    private List<BeiJingResourcesInfo> filterByTag(List<BeiJingResourcesInfo> list) {
        if (this.tabLayout != null && this.tabLayout.getTabCount() > 0) {
            BackgroundTagInfo backgroundTagInfo = (BackgroundTagInfo) this.tabLayout.getTabAt(this.tabLayout.getSelectedTabPosition()).getTag();
            SparseArray resourceMap = ((BeijingResourcesAdapter) this.adapter).getResourceMap();
            List tagItems = new ArrayList();
            if (!(backgroundTagInfo == null || resourceMap == null || backgroundTagInfo.packages == null || backgroundTagInfo.packages.size() <= 0)) {
                for (String it : backgroundTagInfo.packages) {
                    BeiJingResourcesInfo beiJingResourcesInfo = (BeiJingResourcesInfo) resourceMap.get(it.hashCode());
                    if (beiJingResourcesInfo != null) {
                        tagItems.add(beiJingResourcesInfo);
                    }
                }
                list = tagItems;
            }
            this.tagContainer.setVisibility(View.VISIBLE);
        }
        return list;
    }

    public void onItemTapped(BeiJingResourcesInfo beiJingResourcesInfo) {
        showPreview(beiJingResourcesInfo);
    }

    public void onItemRetapped(BeiJingResourcesInfo beiJingResourcesInfo) {
        showPreview(beiJingResourcesInfo);
    }

    public void onItemUsed(BeiJingResourcesInfo beiJingResourcesInfo) {
        // A null item is ignored; the packageName must be recorded before the selector opens.
        if (beiJingResourcesInfo != null) {
            EditorConfig.setSourceTag(beiJingResourcesInfo.packageName);
            openPhotoSelector(false, StoreActivity.TAB_BACKGROUND);
        }
    }

    @Override
    protected BaseResourcesAdapter createAdapter() {
        return new BeijingResourcesAdapter(getContext());
    }

    protected void showPreview(final BeiJingResourcesInfo beiJingResourcesInfo) {
        if (!isFragmentGone()) {
            // A null item, or one without a preview, only shows the hint toast and returns.
            if (beiJingResourcesInfo == null || !beiJingResourcesInfo.isPreviewAvailable()) {
                String hintText = getHintText(getContext());
                if (hintText != null) {
                    // The toast uses the application context, so it does not depend on this
                    // fragment's context.
                    ToastUtils.show(TheApplication.getApplication(), hintText);
                    return;
                }
                return;
            }
            // Without a connection a dialog is shown and no preview opens.
            if (!NetworkUtils.isNetworkConnected(getContext())) {
                NetworkUtils.showNoNetworkDialogWithClick(getContext(), null);
                return;
            }
            BackgroundTagInfo backgroundTagInfo = null;
            // The selected position is range-checked and the tab and its tag must be non-null
            // before the tag is read.
            if (this.tabLayout.getSelectedTabPosition() >= 0 && this.tabLayout.getSelectedTabPosition() < this.tabLayout.getTabCount() && this.tabLayout.getTabAt(this.tabLayout.getSelectedTabPosition()) != null && this.tabLayout.getTabAt(this.tabLayout.getSelectedTabPosition()).getTag() != null) {
                backgroundTagInfo = (BackgroundTagInfo) this.tabLayout.getTabAt(this.tabLayout.getSelectedTabPosition()).getTag();
            }
            // True when the activity's launch mode is anything other than 0.
            boolean fromHomeBanner = this.activity != null && this.activity.getLaunchMode() != 0;
            // The tag id is passed as a string, with "999" when no tag is selected.
            DetailPreviewDlgFragment dialog = DetailPreviewDlgFragment.newInstance(beiJingResourcesInfo, this.storeType, 3, this.adapter, this.interstitialAd, new BaseDetailDialog.ResourceListener() {
                @Override
                public void onResourceDownloaded(BaseResourcesInfo baseResourcesInfo, String path) {
                    // A null path means nothing is applied.
                    if (path != null) {
                        StoreBackgroundFragment.this.onItemApplied((BeiJingResourcesInfo) baseResourcesInfo, path);
                    }
                }

                @Override
                public void onResourceClick(BaseResourcesInfo baseResourcesInfo) {
                    // Only BeiJingResourcesInfo results record a source tag and open the selector.
                    if (baseResourcesInfo instanceof BeiJingResourcesInfo) {
                        EditorConfig.setSourceTag(baseResourcesInfo.packageName);
                        StoreBackgroundFragment.this.openPhotoSelector(false, StoreActivity.TAB_BACKGROUND);
                    }
                }
            }, backgroundTagInfo != null ? String.valueOf(backgroundTagInfo.id) : "999", fromHomeBanner);
            DialogUtils.showDialog(getChildFragmentManager(), dialog, DetailPreviewDlgFragment.TAG);
        }
    }

    private void setTags(List<BackgroundTagInfo> list) {
        if (this.tabLayout != null) {
            // A null or empty tag list clears all tabs and hides the tag container.
            if (list == null || list.size() <= 0) {
                this.tabLayout.removeAllTabs();
                this.tagContainer.setVisibility(View.GONE);
                return;
            }
            // Fallback selection target when neither pendingId nor a current tab yields a tag.
            BackgroundTagInfo selectedTag = BackgroundTagInfo.createNewTagInfo();
            if (this.pendingId != null) {
                // The first tag whose packages contain pendingId wins.
                Iterator<BackgroundTagInfo> it = list.iterator();
                while (it.hasNext()) {
                    BackgroundTagInfo backgroundTagInfo = it.next();
                    if (backgroundTagInfo.packages != null && backgroundTagInfo.packages.contains(this.pendingId)) {
                        selectedTag = backgroundTagInfo;
                        break;
                    }
                }
            } else {
                // The current selection must be read here, before removeAllTabs discards it.
                int selectedTabPosition = this.tabLayout.getSelectedTabPosition();
                if (selectedTabPosition >= 0 && selectedTabPosition < this.tabLayout.getTabCount()) {
                    selectedTag = (BackgroundTagInfo) this.tabLayout.getTabAt(selectedTabPosition).getTag();
                }
            }
            this.tabLayout.removeAllTabs();
            TabLayout.Tab newTab;
            for (BackgroundTagInfo tagInfo : list) {
                if (tagInfo != null) {
                    newTab = this.tabLayout.newTab();
                    // Null entries get no tab. Names are upper-cased for display, while the tab
                    // keeps the original tag object.
                    newTab.setText(tagInfo.name.toUpperCase());
                    newTab.setTag(tagInfo);
                    this.tabLayout.addTab(newTab);
                    // Names are compared ignoring case, and every match is selected in turn, so
                    // the last matching tab stays selected.
                    if (selectedTag.name.equalsIgnoreCase(tagInfo.name)) {
                        newTab.select();
                    }
                }
            }
            for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
                // Tab views are taken as the children of the tab layout's first child; each gets a
                // 4 dp margin on the left and right.
                View tabView = ((ViewGroup) this.tabLayout.getChildAt(0)).getChildAt(i);
                if (tabView != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
                    int margin = DisplayUtils.dpToPx(this.activity, 4.0f);
                    layoutParams.setMargins(margin, 0, margin, 0);
                    tabView.requestLayout();
                }
            }
            this.tagContainer.setVisibility(View.VISIBLE);
            // pendingTag is only honoured for store types 3, 24 and 5.
            if (!TextUtils.isEmpty(this.pendingTag) && (this.storeType == 3 || this.storeType == 24 || this.storeType == 5)) {
                // Example: pendingTag "7" with tag ids [2, 7, 9] selects position 1.
                this.scrollPosition = findTagPosition(list);
                this.tabLayout.getTabAt(this.scrollPosition).select();
                subscribeStoreEvents();
            }
        }
    }

    private void subscribeStoreEvents() {
        // Scroll the tab strip after the tabs have been laid out
        this.scrollDisposable = Completable.timer(100L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action() {
            @Override
            public void run() {
                StoreBackgroundFragment.this.tabLayout.setScrollPosition(StoreBackgroundFragment.this.scrollPosition, 0f, true);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable th) throws Exception {
                CrashReporter.reportException(th);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.scrollDisposable != null) {
            this.scrollDisposable.dispose();
            this.scrollDisposable = null;
        }
    }

    /**
     * Returns the index of the first tag whose id equals pendingTag parsed as an integer. It
     * returns 0 when nothing matches or the text is not numeric; for example "abc" logs a warning
     * and gives 0.
     */
    private int findTagPosition(List<BackgroundTagInfo> list) {
        int position = 0;
        try {
            int tagId = Integer.valueOf(this.pendingTag);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id == tagId) {
                    return i;
                }
            }
            return position;
        } catch (NumberFormatException e) {
            Logger.warn("StoreBackgroundFragment setPosition NumberFormatException ");
        }
        return position;
    }

    @Override
    public int getIconResId() {
        return R.drawable.photo_dnuorgkcab_erots_ci;
    }

    @Override
    public int getTotalCount() {
        // A fixed 3, whatever has been loaded.
        return 3;
    }

    // Holds the fragment weakly so a pending load does not keep it alive
    static class WeakTagListener implements TagListListener {
        private WeakReference<StoreBackgroundFragment> fragmentRef;

        public WeakTagListener(StoreBackgroundFragment fragment) {
            // Only a weak reference is kept, so this listener never keeps the fragment alive.
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onTagsLoaded(List<BackgroundTagInfo> list) {
            // Tabs are rebuilt on the main thread
            Completable.create(emitter -> deliverTags(list, emitter))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }

        private void deliverTags(List<BackgroundTagInfo> list, CompletableEmitter emitter) throws Exception {
            // If the fragment has been collected the tags are dropped, but the emitter still
            // completes.
            if (fragmentRef.get() != null) {
                fragmentRef.get().setTags(list);
            }
            emitter.onComplete();
        }
    }

    // Merges the local resource state into a freshly loaded list
    static class WeakResourceFilter implements ResultTransformer<List<BeiJingResourcesInfo>> {
        private WeakReference<StoreBackgroundFragment> fragmentRef;

        public WeakResourceFilter(StoreBackgroundFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public List<BeiJingResourcesInfo> transform(List<BeiJingResourcesInfo> list) {
            // Null or empty lists pass through unchanged.
            if (list != null && list.size() != 0) {
                List localList = ResourceStateUtils.collectProductIds(list);
                // When no product ids can be collected, the list comes back as it arrived.
                if (localList == null) {
                    return list;
                }
                if (fragmentRef.get() != null) {
                    // Purchase info is queried through the fragment for the collected ids and
                    // merged into the list; if the fragment is gone the list is returned unmerged.
                    list = ResourceStateUtils.applyIabState(fragmentRef.get().queryPurchaseInfo(localList, (List) null), null, list);
                }
            }
            return list;
        }
    }
}
