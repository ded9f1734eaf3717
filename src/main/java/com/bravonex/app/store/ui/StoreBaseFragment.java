/*
 * Shows one store page of resource packs in a list that loads more as it scrolls, and leaves the
 * pack type, loading, adapter and selection handling to subclasses. onCreate builds the adapter,
 * attaches the presenter and listens for bus events, and onCreateView wires the list,
 * pull-to-refresh and the empty layout. A page request starts when the page becomes visible, on
 * pull-to-refresh or near the list end, and the isLoading flag lets only one run at a time. The
 * presenter answers through showItems or onLoadFailed. After each page, a pending pack set from
 * outside is looked up, scrolled to and selected. Finished downloads update the pack's state, and
 * openPhotoSelector hands over to the photo picker and finishes the store screen.
 */
package com.bravonex.app.store.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.iab.PurchaseInventory;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.PhotoSelectorActivity;
import com.bravonex.app.release.PhotoSelectorWithLayoutActivity;
import com.bravonex.app.release.sticker.StickerPreViewDialogFragment;
import com.bravonex.app.store.StorePresenterImpl;
import com.bravonex.app.store.StoreContracts;
import com.bravonex.app.store.item.EmptyResourceInfo;
import com.bravonex.app.store.ui.adapter.BaseResourcesAdapter;
import com.bravonex.baselib.common.AbstractFragment;
import com.bravonex.baselib.event.DisposableUtils;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.view.EndlessRecyclerView;
import com.bravonex.cloudlib.sns.TipPopup;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * T is the pack type of a page, and the same fragment serves the presenter as page loader, item
 * provider and view, and the adapter as its item listener.
 */
public abstract class StoreBaseFragment<T extends BaseResourcesInfo> extends AbstractFragment implements
        SwipeRefreshLayout.OnRefreshListener, AppBarLayout.OnOffsetChangedListener,
        StoreContracts.PageLoader<T>, StoreContracts.StoreItemProvider<T>,
        StoreContracts.StoreView<T>,BaseResourcesAdapter.ItemListener, EndlessRecyclerView.OnLoadMoreListener {
    /**
     * Number of the last page shown: 0 before any page arrives, set to 1 by a reload and raised by
     * 1 for each appended page, so the next load-more asks for pageIndex + 1.
     */
    protected int pageIndex = 0;

    /**
     * Made along with the fragment, attached in onCreate and released in onDestroy.
     */
    protected StoreContracts.StorePresenter<T> dataLoader = new StorePresenterImpl<>();
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set just before each page request and cleared only in showItems or onLoadFailed, so
     * onRefresh and onLoadMore ignore calls while a request is running.
     */
    protected boolean isLoading;
    /**
     * Worked out in showItems from the page just shown; while it is true, onLoadMore only tells
     * the list there is nothing more.
     */
    protected boolean endReached;

    protected View emptyLayout;
    protected TextView emptyText;
    protected TextView emptyButton;
    protected EndlessRecyclerView recyclerView;

    protected BaseResourcesAdapter<T> adapter;

    private boolean allowImageSelect;

    protected AppBarLayout appBarLayout;
    private TipPopup tipView;

    protected ViewGroup tagContainer;
    protected View searchIcon;

    protected TabLayout tabLayout;

    protected boolean isMvMode = false;
    private String tabId = "999";

    protected byte storeType;
    private Set<String> packageNames = new HashSet<>();
    protected String pendingId;
    protected String pendingTag;
    /**
     * One-shot: after the first successful jump to the pending pack, later pages no longer scroll
     * or select.
     */
    boolean shouldScrollToPending = true;

    protected SwipeRefreshLayout swipeRefresh;
    protected FrameLayout storeLayout;
    protected StoreActivity activity;
    private Disposable subscription;
    @Override
    public void onItemBound(Object info) {
        // Each pack the adapter binds adds its package name to packageNames.
        recordPackageName((T) info);
    }

    private T selectedInfo = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast needs the host to be a StoreActivity; any other activity throws
        // ClassCastException here.
        this.activity = (StoreActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = createAdapter();
        adapter.setListener(this);
        dataLoader.attach(this);
        subscribeStoreEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_tuoyal_esab_erots_tnemgarf, container, false);

        // The app bar belongs to the activity, so the listener is removed again in onDestroyView,
        // or it would keep calling this fragment after its view is gone.
        appBarLayout = activity.getAppBarLayout();
        appBarLayout.addOnOffsetChangedListener(this);

        storeLayout = view.findViewById(R.id.store_layout);
        swipeRefresh = view.findViewById(R.id.store_swipe_container);

        tagContainer = view.findViewById(R.id.tag_container);
        searchIcon = view.findViewById(R.id.search_icon);
        searchIcon.setVisibility(showSearchIcon()?View.VISIBLE:View.GONE);

        searchIcon.setOnClickListener((View v)-> openSearch(v));

        tabLayout = view.findViewById(R.id.tagTabLayout);

        recyclerView = view.findViewById(R.id.store_recycler_view);
        recyclerView.setOnLadingMoreListener(this);
        RecyclerView.LayoutManager layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Subclasses provide these texts through getSummary, getTitle and getDescription, and they
        // are read while the view is built.
        recyclerView.setNoMoreText(getSummary(getContext()));
        recyclerView.setLoadFailedText(R.string.photo_deliaf_daol_nommoc_duolc);
        recyclerView.setLoadingDrawables(0, 0, R.drawable.photo_yarg_gnidaol_bil_duolc, 0);

        emptyLayout = view.findViewById(R.id.store_empty_layout);
        emptyText = emptyLayout.findViewById(R.id.store_empty_text);
        // The page title is lowercased and put into the format string of the empty-state message.
        emptyText.setText(getString(R.string.photo_txet_daolnwod_ytpme_erots, getTitle(getContext(), false).toString().toLowerCase()));
        emptyButton = emptyLayout.findViewById(R.id.store_empty_btn);
        emptyButton.setText(getDescription(getContext()));

        emptyButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                StoreActivity activity = (StoreActivity) getActivity();
                if(activity != null) {
                    // The empty-state button only leaves the store by going back.
                    activity.onBackPressed();
                }
            }
        });

        int refreshOffset = getResources().getDimensionPixelOffset(R.dimen.photo_tesffo_hserfer_epiws_sns);
        // The refresh spinner starts refreshOffset pixels from the top and is pulled down to at
        // most four times that.
        swipeRefresh.setProgressViewOffset(false, refreshOffset, 4 * refreshOffset);
        // The spinner cycles through these four opaque ARGB colors.
        swipeRefresh.setColorSchemeColors(0xFF008000, 0xFFFF0000, 0xFFFFA500, 0xFFFFFF00);
        swipeRefresh.setOnRefreshListener(this);

        // Hook for subclasses, called once all shared views are found; the divider is added after
        // it.
        onPostCreateView();
        setupDivider();

        return view;
    }

    private void openSearch(View view){
        SearchActivity.start(activity, (byte) 36);
    }

    public void setTabId(String id) {
        tabId = id;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Packs downloaded or deleted while the store was behind another screen show their state.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Subclasses override this for grids or other layouts; the default is a vertical list.
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    protected void onPostCreateView(){

    }

    /**
     * getItemOffsets leaves a gap of dividerHeight under every item except the last, and
     * onDrawOver paints that gap. With 5 items, positions 0 to 3 get a divider and position 4 does
     * not.
     */
    protected void setupDivider() {
        final int dividerHeight = getResources().getDimensionPixelOffset(R.dimen.photo_2pd_bilduolc);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration(){
            @Override
            public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) /*M: or onDraw*/ {
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                for (int i = 0; i < parent.getChildCount(); i ++) {
                    View child = parent.getChildAt(i);
                    int position = parent.getChildAdapterPosition(child);

                    if (position < adapter.getItemCount() - 1) {
                        final RecyclerView.LayoutParams lp =
                                (RecyclerView.LayoutParams) child.getLayoutParams();
                        final int child_bottom = child.getBottom() + lp.bottomMargin;
                        final int bottom = child_bottom + dividerHeight;

                        canvas.save();
                        // clipRect returns false when the strip is empty, and then nothing is
                        // drawn.
                        if (canvas.clipRect(left, child_bottom, right, bottom)) {
                            canvas.drawColor(0xFF1B2226);
                        }
                        // Restoring the canvas drops the clip, so the next child's strip is not
                        // limited to this one.
                        canvas.restore();
                    }

                }
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position < adapter.getItemCount() - 1) {
                    outRect.bottom = dividerHeight;
                }
            }
        });
    }

    @Override
    protected void onVisible(boolean isVisibleToUser) {
        super.onVisible(isVisibleToUser);

        if (isVisibleToUser) {
            // The page reloads from page 1 each time it becomes visible, and the spinner is shown
            // at once. onLoadFailed uses that spinner state to decide on its popup.
            isLoading = true;
            swipeRefresh.setRefreshing(true);
            dataLoader.requestPage(1, true, this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(this);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        dataLoader.release();

        if (adapter != null) {
            adapter.clearListener();
        }

        // The bus subscription lives from onCreate to onDestroy and is dropped here, so bus events
        // stop reaching a destroyed fragment.
        if (subscription != null){
            DisposableUtils.addDisposable(subscription);
            subscription.dispose();
            subscription = null;
        }
    }

    private void subscribeStoreEvents(){
        // Any EmptyResourceInfo posted on the bus redraws the whole list, so the pack states shown
        // are read again.
        subscription = RxBus.getInstance().toObservable(EmptyResourceInfo.class)
                .subscribe(new Consumer<EmptyResourceInfo>() {
                    @Override
                    public void accept(EmptyResourceInfo event) throws Exception {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if(tipView != null) {
            // The failure popup is positioned against the app bar, so it moves as the bar
            // collapses.
            tipView.onOffsetChanged(verticalOffset);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh during a running request is dropped, and that request's result ends the
        // spinner.
        if (isLoading) {
            return;
        }

        isLoading = true;
        dataLoader.requestPage(1, true, this);
    }

    @Override
    public boolean onLoadMore() {
        if (isLoading) {
            // Returning false tells the list no load was started.
            return false;
        }

        if (endReached) {
            // true tells the list it has reached the end, so it can show the no-more text set in
            // onCreateView.
            recyclerView.onLoadComplete(true);
            return false;
        }

        isLoading = true;
        dataLoader.requestPage(pageIndex + 1, false, this);
        return true;
    }

    @Override
    public Handler getHandler() {
        return mainHandler;
    }

    @Override
    public void showItems(List<T> items, boolean reload) {
        // A reload with a null or empty result keeps the items on screen, but pageIndex still goes
        // back to 1.
        if (reload) {
            if (items != null && !items.isEmpty()) {
                // Notifications are off while clearing and adding, so the adapter redraws once,
                // with the single notifyDataSetChanged below.
                adapter.setNotifyEnabled(false);
                adapter.clear();
                adapter.addItems(items);
                adapter.notifyDataSetChanged();
                adapter.setNotifyEnabled(true);
            }

            pageIndex = 1;
        } else {
            if (items != null && !items.isEmpty()) {
                adapter.setNotifyEnabled(false);
                adapter.addItems(items);
                adapter.notifyDataSetChanged();
                adapter.setNotifyEnabled(true);
            }

            pageIndex += 1;
        }

        isLoading = false;
        swipeRefresh.setRefreshing(false);

        // A null result ends the list. The five named pages always load one page only, and any
        // other page ends when it gets fewer than 20 packs: 20 packs leave load-more on, 19 end
        // it.
        if (items == null) {
            endReached = true;
        } else if (  this instanceof StoreStickerFragment || this instanceof StorePosterFragment ||
                this instanceof StoreBackgroundFragment || this instanceof StoreFilterFragment ||
                this instanceof StoreFontFragment ){
            endReached = true;
        } else {
            endReached = items.size() < 20;
        }

        recyclerView.onLoadComplete(endReached);
        // Runs after every page, so a pending pack on a later page is found once that page is in.
        scrollToPendingItem();
    }

    private void scrollToPendingItem() {
        // Only pendingId is looked up. pendingTag alone clears nothing and still triggers the
        // lookup. pendingId is cleared once its item is found and selected, or the last page is in.
        if (pendingId != null || pendingTag != null) {
            // findItemPosition returns the item count when nothing matches, and -1 only without an
            // adapter or items. Both fall outside the range checked below.
            int pos = findItemPosition(pendingId);
            if (endReached) {
                pendingId = null;
            }

            // With 3 items and no match, pos is 3, which fails pos < 3, so nothing is scrolled or
            // selected.
            if (shouldScrollToPending && adapter != null && pos >= 0 && pos < adapter.getItemCount()) {
                recyclerView.scrollToPosition(pos);
                handleSelected(adapter.getItems().get(pos));
                shouldScrollToPending = false;
                pendingId = null;
            }
        }
    }

    // returns the item count when no item matches
    private int findItemPosition(String item_id) {
        // Packs are compared by id, and an empty or null id never matches.
        if (adapter == null || adapter.getItems() == null)
            return -1;

        int i = 0;
        for (T item : adapter.getItems()) {
            if (!TextUtils.isEmpty(item_id) && item_id.equals(item.id)) {
                return i;
            }

            i ++;
        }

        return i;
    }

    @Override
    public void onLoadFailed() {
        if (swipeRefresh.isRefreshing()) {
            // The popup appears only when the spinner was showing and some page had already been
            // shown; a failed first load only marks the list as failed.
            if (pageIndex > 0) {
                if(tipView == null){
                    // The popup is made on first use and kept. It sits just below the app bar's
                    // height at that moment plus a fixed margin.
                    tipView = new TipPopup(getContext(), getView().getRootView(), false,
                            appBarLayout.getHeight() +
                                    getResources().getDimensionPixelOffset(R.dimen.photo_53pd_bilduolc));
                }
                tipView.show(getString(R.string.photo_deliaf_daol_nommoc_duolc));
            }

            swipeRefresh.setRefreshing(false);
        }
        isLoading = false;

        // The list shows its failure text, set in onCreateView.
        recyclerView.onLoadFailed();
    }

    public void onDownloaded(T info, String localPath) {
        // The pack is marked with archive state 2 and keeps the path it was saved to.
        info.archieveState = 2;
        info.archivesPath = localPath;
        // The page's resource manager lists the downloaded item (isMatching adds it there).
        isMatching(info);

        // A download finished inside the pack's detail leaves that detail open, not a second copy.
        if (getChildFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG) == null) {
            handleSelected(info);
        }

        // Free packs get lock state 4 and all others 5. The full list is redrawn afterwards so the
        // new state shows.
        if(BaseResourcesInfo.isFreeMaterial(info)) {
            info.setLockState(4);
        } else {
            info.setLockState(5);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Called for a pack that should be opened: the pending pack found after a page, or a pack
     * whose download just finished.
     */
    protected abstract void handleSelected(T info);

    protected abstract BaseResourcesAdapter createAdapter();

    protected boolean showSearchIcon() {
        return false;
    }

    /** No page tells a total count of its packs. */
    public int getTotalCount() {
        return 0;
    }

    /** Packs asked for per page; a shorter page ends the list. */
    public int getPageSize() {
        return 20;
    }

    /** The tab's icon in the store's tab bar. */
    public int getIconResId() {
        return 0;
    }

    /** Non-zero for the pages whose packs are used on picked photos' items (filters). */
    public int getItemType() {
        return 0;
    }

    /**
     * Looks in the subclass's getItems list, which can differ from the adapter's items, and
     * compares with equals.
     */
    public boolean containsItem(T info) {
        List<T> list = getItems();

        if (list == null) {
            return false;
        }

        return list.contains(info);
    }

    /**
     * null packs are skipped, and the set keeps each package name once.
     */
    public void recordPackageName(T info) {
        if (info == null) {
            return;
        }

        if (!packageNames.contains(info.packageName)) {
            packageNames.add(info.packageName);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results arriving after the fragment is gone are ignored.
        if(isFragmentGone()) {
            return;
        }

        // Request code 10001 is passed on to whichever child dialogs are open, found by tag, and
        // only the post group dialog also redraws the list.
        if (requestCode == 10001) {
            StickerPreViewDialogFragment fragment =
                    (StickerPreViewDialogFragment)getChildFragmentManager().findFragmentByTag("StickerPreViewDialogFragment");
            if(fragment != null){
                fragment.onActivityResult(requestCode, resultCode, data);
            }

            DetailPreviewDlgFragment detaildialog =
                    (DetailPreviewDlgFragment)getChildFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG);
            if(detaildialog != null){
                detaildialog.onActivityResult(requestCode, resultCode, data);
            }

            PostGroupDetaildialog postGroupDetaildialog =
                    (PostGroupDetaildialog)getChildFragmentManager().findFragmentByTag("PostGroupDetaildialog");

            if(postGroupDetaildialog != null){
                postGroupDetaildialog.onActivityResult(requestCode, resultCode, data);
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    public void setAllowImageSelect(boolean allow) {
        allowImageSelect = allow;
    }

    public void setMvMode(boolean mvMode) {
        isMvMode = mvMode;
    }

    public void setStoreType(byte type) {
        storeType = type;
    }

    public void setPendingId(String id) {
        pendingId = id;
    }

    public void setPendingTag(String tag) { pendingTag = tag; }

    public BaseResourcesAdapter getAdapter() {
        return adapter;
    }

    public void openPhotoSelector(boolean isFromFilterStore, int tab) {
        openPhotoSelector(isFromFilterStore, tab, null);
    }

    public void openPhotoSelector(boolean isFromFilterStore, int tab, T info) {
        // Kept in selectedInfo; the two-argument overload passes null.
        selectedInfo = info;

        // Store type 12 sets the editor mode to 0 and also opens the picker when image selection
        // is off.
        if (storeType == 12) {
            EditorConfig.editMode = 0;
        }

        StoreActivity activity = (StoreActivity)getActivity();

        if (activity != null) {
            if (allowImageSelect || storeType == 12) {
                // The shared image container is emptied before the picker opens, so it starts with
                // no images.
                ImageContainer.getInstance().reset();
                ImageContainer.getInstance().setImages(null);

                Intent intent = new Intent();

                // A shared container setting picks one of two picker screens.
                if (ImageContainer.getInstance().isEnableImageSelectWithLayout()){
                    intent.setClass(activity, PhotoSelectorWithLayoutActivity.class);
                } else {
                    intent.setClass(activity, PhotoSelectorActivity.class);
                }

                intent.putExtra("tab", tab);

                // The picker opens in item selection mode for pages with a non-zero item type, or
                // when the editor is in template mode.
                if (getItemType() != 0 || EditorConfig.editMode == EditorConfig.MODE_TEMPLATE) {
                    intent.putExtra("item_selection_mode", ImageSelectorBase.SelectMode.SELECT_FOR_IMAGE_ITEMS);
                }

                intent.putExtra("from_sticker_store", true);

                if (isFromFilterStore) {
                    intent.putExtra("from_filter_store", true);
                }
                // When the store was opened from the main page, the picker opens on its own.
                // Otherwise the main page and the picker start together, with the picker on top.
                if (activity.getIntent().getBooleanExtra("is_from_main_page", false)) {
                    startActivity(intent);
                } else { // the main page (singleTask) clears the editor below, whose shared state the selector resets
                    activity.startActivities(new Intent[]{new Intent(activity, MainPageActivity.class), intent});
                }
                // The store activity is finished once the selector starts, so going back from the
                // selector skips the store (and the editor it was opened from) to the main page.
                activity.finish();
            } else {
                // Without image selection, the store is only left by going back.
                activity.onBackPressed();
            }
        }
    }

    protected PurchaseInventory queryPurchaseInfo(List<String> skuList, List<String> subsList) {
        // Returns null when the fragment has no activity or the activity has no purchase helper,
        // so callers must take a null inventory.
        if(activity == null || activity.getPurchaseHelper() == null)
            return null;
        return activity.getPurchaseHelper().queryInventory(skuList, subsList);
    }
}
