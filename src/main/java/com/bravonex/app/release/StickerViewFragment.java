/*
 * Shows the sticker panel: a horizontal list of sticker pack icons above a ViewPager with one page
 * per sticker category, and keeps the two in step. reloadStickers builds stickerList from the
 * default packs, the stored store list and the recently used packs. refreshList then has
 * StickerListBuilder group that list into pages, rebuilds the pager views, updates the indicator
 * and restores the current page. Download and delete broadcasts, and purchase-state changes, start
 * a new remote fetch or a redraw. A tap on a pack icon either jumps the pager to that pack's page
 * or opens a preview dialog for a pack that is not downloaded. Setup order matters: mainHandler is
 * created in onAttach, and the adapters and builder in onActivityCreated, before onStart first
 * calls reloadStickers.
 */
package com.bravonex.app.release;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bravonex.util.holder.InstanceHolder;
import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.iab.PremiumService;
import com.bravonex.app.iab.PurchaseState;
import com.bravonex.app.common.util.NetworkUtils;
import com.bravonex.app.infoc.report.CutoutReport;
import com.bravonex.app.release.sticker.StickerCategory;
import com.bravonex.app.release.sticker.StickerIndicatorView;
import com.bravonex.app.release.sticker.StickerListBuilder;
import com.bravonex.app.release.sticker.StickerViewPage;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.resources.DownloadableResource;
import com.bravonex.app.resources.ResourceUtils;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerInfoList;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerUtils;
import com.bravonex.app.store.ui.BaseDetailDialog;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.app.store.ui.adapter.StickerResourcesAdapter;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.ProcessCheck;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.CommonAsyncThread;
import com.bravonex.baselib.config.RemoteConfigUtils;
import com.bravonex.baselib.hlistview.AdapterView;
import com.bravonex.baselib.hlistview.HListView;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceListener;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.baselib.stat.event.LockStateMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 贴纸界面
 * 主界面：图表和底部页签
 * 有内层viewPager：内容
 */

public class StickerViewFragment extends CommonBaseFragment implements View.OnClickListener, EditorViewProvider {
    /**
     * Shown in place of indicatorView when the selected page's group type is negative, or when no
     * free-crop items remain.
     */
    View hiddenIndicatorLayout;
    private HListView stickerListView;
    private ViewPager stickerPager;
    private View storeIconRoot;
    LinearLayout indicatorLayout;
    StickerIndicatorView indicatorView;
    ViewGroup doneBubbleLayout;
    TextView doneTextView;
    private View searchButton;
    /**
     * Name of the group whose page is showing. It drives the indicator count and the list
     * highlight, is taken from EditorConfig's source tag in refreshList, and is cleared when a
     * pack is deleted.
     */
    String currentPackage;

    /**
     * Groups stickerList into pager pages. It stays null until onActivityCreated, so
     * refreshStickerData checks it before fetching.
     */
    StickerListBuilder stickerPageManager;
    /**
     * Position in stickerList that the icon list draws as selected. scrollToPackage sets it.
     */
    private int selectedIndex;
    private StickerListAdapter listAdapter;
    private EditorView activityHost;
    /**
     * Rebuilt by each reloadStickers call. List adapter positions and packageNameAt index straight
     * into it.
     */
    private StickerInfoList stickerList;
    private StickerPagerAdapter pagerAdapter;
    private ItemHost pageConfig;
    private Handler mainHandler;
    private Runnable retryTask;
    /**
     * Packs the resource manager holds locally. Several methods load it lazily. It is used to
     * leave downloaded packs out of visibleStickers and to pick each row's state icon.
     */
    private List<StickerInfo> downloadedStickers;
    private InstanceHolder adHelper;
    /**
     * Packs that are neither downloaded nor native. They are handed to the preview dialog's
     * adapter.
     */
    private List<StickerInfo> visibleStickers = new ArrayList<>();
    /**
     * Set only through setFullScreen. While it is true, clearState shows the done bubble.
     */
    private boolean doneMode = false;
    /**
     * Read once when the fragment attaches. While it is true, tapping a pack that is not
     * downloaded opens no dialog.
     */
    private boolean hostHasSelection = false;
    private boolean receiverRegistered = false;
    /**
     * Static, so it is shared by every instance of the fragment. It is a comma-prefixed id list:
     * rendering type 2 items with ids 7 and then 9 gives ",7,9".
     */
    private static String clickedStickerIds = "";
    /**
     * Runs on CommonAsyncThread and checks that the downloaded packs' archives match their
     * recorded state, once per list load.
     */
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            //检测贴纸是否真的下载到本地了
            downloadedStickers = StickerResourceManager.getInstance().getItems();
            // With nothing downloaded there is nothing to check, and markListLoaded is not called,
            // so the next post checks again.
            if (downloadedStickers == null || downloadedStickers.size() == 0) {
                return;
            }

            // Once the manager reports the list loaded, later posts skip the check.
            if (StickerResourceManager.getInstance().isListLoaded()) {
                return;
            }

            boolean checkResult = true;
            List<StickerInfo> invalidItems = new ArrayList<>();
            for (StickerInfo item : downloadedStickers) {
                // confirmArchiveValid recomputes the archive state. Any mismatch with the stored
                // archieveState marks the item invalid.
                int archiveState = ResourceUtils.confirmArchiveValid(item, false);
                if (item.archieveState != archiveState) {
                    invalidItems.add(item);
                    checkResult = false;
                }
            }
            // Collecting invalid items first and deleting them after the scan avoids removing
            // resources while downloadedStickers is being iterated.
            if (!checkResult) {
                for (StickerInfo item : invalidItems) {
                    ResourceUtils.deleteResource((DownloadableResource) item);
                }
                invalidItems.clear();
            }
            // Marked loaded even when items were deleted, so later posts do not repeat the check.
            StickerResourceManager.getInstance().markListLoaded();
        }
    };
    /**
     * Registered on the application context in onCreateView and unregistered in onDestroyView.
     */
    BroadcastReceiver stickerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_STICKER_DOWNLOADED".equals(action)) {
                // The extra key is the action string itself. The group name becomes the source
                // tag, which refreshList reads so the new pack's page is selected.
                String stickerGroupName = intent.getStringExtra("ACTION_STICKER_DOWNLOADED");
                if (!TextUtils.isEmpty(stickerGroupName)) {
                    EditorConfig.setSourceTag(stickerGroupName);
                }
                // A broadcast from another process means this process's cached manager data is
                // stale. The manager is released and the archive check is re-run in the
                // background. Broadcasts from this process skip that step.
                if (!ProcessCheck.getProcessName().equals(intent.getStringExtra("EXTRA_PROC_NAME"))) {
                    StickerResourceManager.getInstance().releaseInstance();
                    CommonAsyncThread.getInstance().post(reloadTask);
                }
                // Both actions start a new remote fetch whichever process sent them.
                refreshStickerData();
            } else if ("ACTION_STICKER_DELETE".equals(action)) {
                // Cleared so the deleted pack's group is not selected again when the page is
                // restored.
                currentPackage = "";
                if (!ProcessCheck.getProcessName().equals(intent.getStringExtra("EXTRA_PROC_NAME"))) {
                    StickerResourceManager.getInstance().releaseInstance();
                    CommonAsyncThread.getInstance().post(reloadTask);
                }
                refreshStickerData();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement EditorView.
        activityHost = EditorView.class.cast(context);
        activityHost.setLocked(true);
        pageConfig = activityHost.getItemHost();
        // reloadStickers, fetchStickers and onDetach use this handler, so those calls depend on
        // onAttach having run first.
        mainHandler = new Handler(Looper.getMainLooper());
        hostHasSelection = activityHost.hasSelection();
        if (getActivity() instanceof ParentActivity) {
            // Only ParentActivity hosts supply adHelper. For any other host it stays null and is
            // passed to the dialog as null.
            adHelper = ((ParentActivity) getActivity()).getAd("ca-app-pub-0000000000000000/0000000000");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The archive check starts before the view exists, so downloadedStickers may already be
        // filled when the list first renders.
        CommonAsyncThread.getInstance().post(reloadTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle args) {
        View layoutView = inflater.inflate(R.layout.photo_tuoyal_weivlh_rekcits, parent, false);
        stickerListView = layoutView.findViewById(R.id.sticker_data_list);
        searchButton = layoutView.findViewById(R.id.search_btn);
        // Search appears only for the English locale. Otherwise it is hidden and gets no click
        // listener.
        if (RemoteConfigUtils.isEnglishLocale()) {
            searchButton.setVisibility(View.VISIBLE);
            searchButton.setOnClickListener(this);
        } else {
            searchButton.setVisibility(View.GONE);
        }
        stickerPager = layoutView.findViewById(R.id.sticker_view_page);

        storeIconRoot = layoutView.findViewById(R.id.pg_store_icon_font_root);
        indicatorLayout = layoutView.findViewById(R.id.indicator_layout);
        indicatorView = layoutView.findViewById(R.id.indicator_layout);
        hiddenIndicatorLayout = layoutView.findViewById(R.id.hidden_indicator_layout);
        doneBubbleLayout = layoutView.findViewById(R.id.sticker_bubble_done_layout);
        doneTextView = layoutView.findViewById(R.id.sticker_bubble_done_textview);
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only in done mode. setFullScreen(!isBusy()) is evaluated while isBusy() is
                // true, so it clears doneMode. clearState then keeps the bubble hidden.
                if (isBusy()) {
                    setFullScreen(!isBusy());

                    doneBubbleLayout.setVisibility(View.GONE);
                    clearState();
                }
            }
        });
        storeIconRoot.setOnClickListener(this);
        // Paired with unregisterStickerReceiver in onDestroyView. receiverRegistered tracks the
        // pairing.
        registerStickerReceiver();
        return layoutView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter reads the outer stickerList directly, so its count follows the latest
        // reload.
        listAdapter = new StickerListAdapter();
        stickerListView.setAdapter(listAdapter);
        stickerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long viewId) {
                // The position maps into stickerList, using the same indexing the adapter renders.
                String selectedPackage = packageNameAt(position);
                // Null for built-in names, for packs already downloaded and for names not found.
                // Those cases jump the pager instead of opening the dialog.
                StickerInfo selectedSticker = findStickerByPackage(selectedPackage);
                if (!TextUtils.isEmpty(selectedPackage)) {
                    if (selectedSticker != null) {
                        StickerResourcesAdapter resourcesAdapter = new StickerResourcesAdapter(getContext());
                        resourcesAdapter.setItems(visibleStickers);

                        if (!hostHasSelection) {
                            // The preview dialog receives the pack, its lock state, an adapter
                            // over visibleStickers, adHelper and callbacks for download and use.
                            DetailPreviewDlgFragment fragment = DetailPreviewDlgFragment.newInstance(selectedSticker, LockStateMapper.lockStateOf(selectedSticker), 1, resourcesAdapter, adHelper, new BaseDetailDialog.ResourceListener<StickerInfo>() {
                                @Override
                                public void onResourceDownloaded(StickerInfo data, String resType) {
                                    if (data == null) {
                                        return;
                                    }
                                    // After the download is recorded, a non-empty package name
                                    // sets the source tag and clears the old groups and page
                                    // views. reloadStickers then rebuilds the pages and lands on
                                    // the new pack.
                                    StickerResourceManager.markDownloaded(data, resType);

                                    if (!TextUtils.isEmpty(data.packageName)) {
                                        EditorConfig.setSourceTag(data.packageName);
                                        if (stickerPageManager != null && stickerPageManager.getGroups() != null) {
                                            stickerPageManager.getGroups().clear();
                                        }
                                        if (pagerAdapter != null && pagerAdapter.getPageViews() != null) {
                                            pagerAdapter.getPageViews().clear();
                                        }
                                        reloadStickers();
                                        clearState();
                                    }
                                }

                                @Override
                                public void onResourceClick(StickerInfo data) {
                                    // Use on a downloaded pack: the dialog closes on the pack's page
                                    ((DetailPreviewDlgFragment) getChildFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG)).dismissAllowingStateLoss();
                                    // Jumps to the first page of the used pack's group after the
                                    // dialog is dismissed.
                                    stickerPager.setCurrentItem(stickerPageManager.indexOfGroup(data.packageName));
                                }
                            });

                            DialogUtils.show(getChildFragmentManager(), fragment, DetailPreviewDlgFragment.TAG);
                        }
                    } else {
                        // Built-in or downloaded packs jump straight to their group's first page.
                        stickerPager.setCurrentItem(stickerPageManager.indexOfGroup(selectedPackage));
                    }
                }

            }
        });
        // Observed with the fragment as lifecycle owner. Each purchase change is passed to the
        // list adapter, which redraws the lock and download icons.
        PurchaseStatusLiveData.getInstance().observe(this, new androidx.lifecycle.Observer() {
            @Override
            public void onChanged(Object o) {
                applyPurchaseState((PurchaseState) o);
            }

            public void applyPurchaseState(PurchaseState state) {
                if (null != listAdapter) {
                    listAdapter.setPurchaseState(state);
                    listAdapter.notifyDataSetChanged();
                }
            }
        });

        // Created before onStart's reloadStickers. refreshList uses both this builder and the
        // pager adapter.
        stickerPageManager = new StickerListBuilder();
        pagerAdapter = new StickerPagerAdapter(stickerPageManager.getGroups());

        stickerPager.setAdapter(pagerAdapter);
        // Registers the adapter as the page listener, so onPageSelected updates the indicator and the list
        // selection on each page change.
        stickerPager.addOnPageChangeListener(pagerAdapter);// 添加监听事件
    }

    /**
     * Returns the stickerList entry whose package name matches, ignoring case. It returns null for
     * the built-in names and for a pack already downloaded. The loop does not break, so the last
     * match is returned. Example: "Emoji" gives null; a store pack absent from downloadedStickers
     * is returned.
     */
    private StickerInfo findStickerByPackage(String selectedPackage) {
        if(downloadedStickers == null){
            downloadedStickers = StickerResourceManager.getInstance().getItems();
        }
        // The non-short-circuit | evaluates all six comparisons but gives the same result as ||.
        boolean isInternalItems = selectedPackage.equalsIgnoreCase("emoji")
                | selectedPackage.equalsIgnoreCase("text")
                | selectedPackage.equalsIgnoreCase("freeCrop")
                | selectedPackage.equalsIgnoreCase("arrow")
                | selectedPackage.equalsIgnoreCase("sale")
                | selectedPackage.equalsIgnoreCase("tag");

        if (isInternalItems) {
            return null;
        }
        StickerInfo selectedSticker = null;
        for (StickerInfo info : stickerList) {
            if (selectedPackage.equalsIgnoreCase(info.packageName)) {
                selectedSticker = info;
            }
        }

        // Membership uses StickerInfo's equals. When nothing is downloaded, any match is returned.
        if (downloadedStickers != null && downloadedStickers.size() > 0) {
            return downloadedStickers.contains(selectedSticker) ? null : selectedSticker;
        } else {
            return selectedSticker;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start rebuilds the list, so packs added or removed while the fragment was stopped
        // appear.
        reloadStickers();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null == activityHost) {
            activityHost = EditorView.class.cast(getActivity());
        }
        if (null == pageConfig) {
            pageConfig = activityHost != null ? activityHost.getItemHost() : null;
        }
        // Make sure the view is not destroyed or going to be destroyed
        if (activityHost != null && pageConfig != null && !activityHost.getActivity().isFinishing()) {
            // Redraws the pages and sets the done bubble before the host refreshes.
            clearState();
            activityHost.refresh();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mainHandler != null) {
            // Drops a pending retryTask and any runnables fetchStickers posted, so none run after
            // detach.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Builds stickerList from the default packs, then inserts the stored store list at index 1
     * when online and appends recently used packs. Example: defaults [A,B,C], store [P,Q] and
     * recents [R] give [A,P,Q,B,C,R]. When no store list is stored yet, it refreshes once after a
     * delay instead.
     */
    private void reloadStickers() {
        // A retry still pending would add the store list again to the list rebuilt here.
        mainHandler.removeCallbacks(retryTask);
        stickerList = StickerUtils.getDefaultStickers();
        StickerInfoList storeList = StickerUtils.loadStoredStickers();

        if (storeList != null) {
            // Store packs are added only when the network is connected. The defaults and recents
            // are shown either way.
            if (NetworkUtils.isNetworkConnected(TheApplication.getAppContext())){
                stickerList.addAll(1,storeList);
            }
            // Recents are added only on this branch. The delayed retry does not append them.
            ArrayList<StickerInfo> recentUsedList = StickerUtils.loadRecentStickers();

            if (null != recentUsedList && recentUsedList.size() > 0) {
                stickerList.addAll( recentUsedList);
            }

            refreshList();
        } else {
            // Retry after a short delay
            retryTask = new Runnable() {
                @Override
                public void run() {
                    // The retry may fire after the fragment has gone. It then returns without
                    // touching the views.
                    if (isFragmentGone()) {
                        return;
                    }
                    if (NetworkUtils.isNetworkConnected(TheApplication.getAppContext())){
                        StickerInfoList storeList = StickerUtils.loadStoredStickers();
                        if (storeList != null) {
                            stickerList.addAll(1,storeList);
                        }
                    }
                    refreshList();
               }
            };
            // A single retry after 500 ms. If the store list is still missing then, refreshList
            // runs with the defaults only.
            mainHandler.postDelayed(retryTask, 500);
        }
    }

    private boolean isNativeSticker(StickerInfo sticker) {
        // A non-empty nativeName marks a built-in sticker. Those are left out of visibleStickers.
        return !TextUtils.isEmpty(sticker.nativeName);
    }

    private void refreshList() {
        // Pages are regrouped from the full stickerList, including downloaded and native packs.
        stickerPageManager.buildGroups(stickerList);
        visibleStickers.clear();
        for (StickerInfo sticker : stickerList) {
            // Example: stickerList [native E, downloaded D, store S] yields visibleStickers [S].
            if (downloadedStickers != null && downloadedStickers.contains(sticker)) {
                continue;
            }
            if (isNativeSticker(sticker)) {
                continue;
            }
            visibleStickers.add(sticker);
        }
        // Both are null until the view and activity exist. Until then only the data is rebuilt.
        if (null != listAdapter && indicatorView != null) {
            // A pending source tag, from a download or broadcast, overrides the current group so
            // its page is shown.
            if (!EditorConfig.getSourceTag().isEmpty()) {
                currentPackage = EditorConfig.getSourceTag();
            }
            // Prevent data changed after view destroyed
            if (isDetached()) {
                return;
            }
            listAdapter.notifyDataSetChanged();
            // Rebuilds the page views, sets the indicator to the number of pages in the current
            // group, then moves the pager.
            pagerAdapter.setPageItems(stickerPageManager.getGroups());
            indicatorView.setIndicatorNumber(stickerPageManager.countGroupsNamed(currentPackage));
            restoreCurrentPage();
        }
    }

    /**
     * Requests the remote sticker list. On success it keeps only the entries pickLockedStickers
     * returns, stores them, and reloads on the main thread. The error and finish callbacks are
     * empty, so a failed fetch leaves the shown list unchanged.
     */
    private void fetchStickers() {
        StickerResourceManager.getInstance()
                .fetchRemote(3, 0, 100, true, StickerInfoList.class,
                        new ResourceListener<StickerInfoList>() {
                            @Override
                            public void onSuccess(StickerInfoList stickers) {
                                final StickerInfoList picked = StickerUtils.pickLockedStickers(stickers);
                                // In some cases, the fragment may destroyed after network response
                                if (isFragmentGone()) {
                                    // The list is still stored, so the next reloadStickers shows
                                    // it.
                                    StickerUtils.storeStickerList(picked);
                                    return;
                                }
                                // The reload touches views, so it is moved to the main thread
                                // through mainHandler.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stored before the gone check so the list is saved even
                                        // if the fragment goes away between the post and this run.
                                        StickerUtils.storeStickerList(picked);
                                        if (isFragmentGone()) {
                                            return;
                                        }
                                        reloadStickers();
                                        clearState();
                                    }
                                });
                            }

                            @Override
                            public void onError(int errCode, Exception e) {
                            }

                            @Override
                            public void onFinish() {

                            }

                        });
    }

    /**
     * Moves the pager to the first page of currentPackage's group. When the group is not found
     * (-1) and there are more groups than getItemCount(), it moves to index getItemCount(); for
     * example, 5 groups and a count of 3 give page 3. Otherwise -1 stays, and ViewPager clamps it
     * to the first page.
     */
    private void restoreCurrentPage() {
        int pageIndex = stickerPageManager.indexOfGroup(currentPackage);
        if (pageIndex == -1) {
            int total = stickerPageManager.getGroups().size();
            if (total > stickerPageManager.getItemCount()) {
                pageIndex = stickerPageManager.getItemCount();
            }
        }
        stickerPager.setCurrentItem(pageIndex);
        // Reset to the default value
        EditorConfig.setSourceTag(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (reloadTask != null) {
            // Cancels the archive check if it has not run yet.
            CommonAsyncThread.getInstance().cancel(reloadTask);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here matches the registration in onCreateView.
        unregisterStickerReceiver();
    }

    @Override
    public void onClick(View v) {
        // Both buttons open the store with the same arguments except the next-to-last flag, which
        // is true only for search.
        switch (v.getId()) {
            case R.id.pg_store_icon_font_root:// 商店
                StoreActivity.startWithOptions(getActivity(), 0, 2,
                        false, false,  ProcessCheck.isVideoEditProcess(), null, false, (byte) 0);
                break;
            case R.id.search_btn:
                StoreActivity.startWithOptions(getActivity(), 0, 2,
                        false, false,  ProcessCheck.isVideoEditProcess(), null, true, (byte) 0);
                break;
        }
    }

    @Override
    public boolean isBusy() {
        return doneMode;
    }

    @Override
    public void setFullScreen(boolean fullScreen) {
        doneMode = fullScreen;
    }

    @Override
    public void clearState() {
        if (stickerPager.getAdapter() instanceof StickerPagerAdapter) {
            StickerPagerAdapter adapter = (StickerPagerAdapter) stickerPager.getAdapter();
            int pageIndex = stickerPager.getCurrentItem();

            for (View v : adapter.getPageViews()) {
                if (v instanceof StickerViewPage) {
                    StickerViewPage page = (StickerViewPage) v;
                    page.getRecyclerView().getRecycledViewPool().clear();
                    page.getRecyclerView().invalidate();
                    page.getRecyclerView().getAdapter().notifyDataSetChanged();
                }
            }

            // Setting the same adapter again makes ViewPager destroy and re-instantiate its pages
            // with the freshly notified content.
            stickerPager.setAdapter(adapter);
            stickerPager.setCurrentItem(pageIndex);
            stickerPager.getAdapter().notifyDataSetChanged();
        }

        if (isBusy()) {
            doneBubbleLayout.setVisibility(View.VISIBLE);
        } else {
            doneBubbleLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setListener(ResourceItem data) {
        if (stickerPager.getAdapter() instanceof StickerPagerAdapter) {
            StickerPagerAdapter adapter = (StickerPagerAdapter) stickerPager.getAdapter();
            int pageIndex = stickerPager.getCurrentItem();


            stickerPageManager.buildGroups(stickerList);
            adapter.setPageItems(stickerPageManager.getGroups());

            stickerPager.setAdapter(adapter);
            stickerPager.setCurrentItem(pageIndex);

            if (stickerPageManager.countFreeCropItems() <= 0) {
                setFullScreen(false);
                doneBubbleLayout.setVisibility(View.GONE);
                indicatorView.setVisibility(View.GONE);
                hiddenIndicatorLayout.setVisibility(View.VISIBLE);
            } else {
                indicatorView.setIndicatorNumber(stickerPageManager.countGroupsNamed(currentPackage));
                indicatorView.setChecked(pageIndex);
            }
        }
    }

    /**
     * Selects and scrolls to every stickerList position whose package name matches exactly,
     * including case. Because the loop does not stop, the last match ends up selected.
     */
    private void scrollToPackage(String key) {
        if (stickerList == null) {
            return;
        }
        for (int i = 0; i < stickerList.size(); i++) {
            if (key.equals(stickerList.get(i).packageName)) {
                selectedIndex = i;
                stickerListView.scrollToPosition(i);
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Null only while stickerList is unset. The position must be within the list.
     */
    private String packageNameAt(int position) {
        if (null == stickerList) {
            return null;
        }
        return stickerList.get(position).packageName;
    }

    private void registerStickerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STICKER_DOWNLOADED");
        filter.addAction("ACTION_STICKER_DELETE");
        // Registered on the application context, so it outlives the fragment's view unless it is
        // unregistered.
        TheApplication.getApplication().registerReceiver(stickerReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * receiverRegistered is cleared after use. A second call is then a no-op instead of raising
     * IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterStickerReceiver() {
        if (receiverRegistered) {
            TheApplication.getApplication().unregisterReceiver(stickerReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * No-op before onActivityCreated, because the fetch result reloads through the builder.
     */
    public void refreshStickerData() {
        if (stickerPageManager == null) {
            return;
        }
        fetchStickers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with this request code come to the fragment, so they are passed to the open
        // preview dialog if there is one.
        if (requestCode == 10001) {
            DetailPreviewDlgFragment dialog = (DetailPreviewDlgFragment)
                    getChildFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG);
            if (dialog != null) {
                dialog.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public EditorView getEditorView() {
        // Casts on each call, so it reflects the activity the fragment is currently attached to.
        return EditorView.class.cast(getActivity());
    }

    @Override
    public ItemHost getItemHost() {
        return pageConfig;
    }

    /**
     * Returns the ids collected while rendering type 2 items, across all instances, until
     * clearClickedStickerIds resets them.
     */
    public static String getClickedStickerIds() {
        return clickedStickerIds;
    }

    public static void clearClickedStickerIds() {
        clickedStickerIds = "";
    }

    /**
     * Draws one row per stickerList entry. The viewHolder field holds only the holder of the row
     * currently being bound.
     */
    private class StickerListAdapter extends BaseAdapter implements View.OnClickListener {

        StickerItemHolder viewHolder;
        private PurchaseState purchaseState;

        @Override
        public int getCount() {
            // Zero before the first reload, so the list is empty until reloadStickers runs.
            return stickerList == null ? 0 : stickerList.size();
        }

        @Override
        public Object getItem(int position) {
            // Clicks are resolved through packageNameAt, not through getItem or getItemId.
            return null;
        }
        @Override
        public void onClick(View v) {
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(activityHost.getContext());
                convertView = inflater.inflate(R.layout.photo_meti_tsil_unemgnidils, null);
            }
            // Recycled rows carry their holder as the tag, so view lookups run once per row view.
            if (convertView.getTag() != null) {
                viewHolder = (StickerItemHolder) convertView.getTag();
            } else {
                viewHolder = new StickerItemHolder();
                viewHolder.iconView = convertView.findViewById(R.id.slidingmenu_image_icon);
                viewHolder.stateView = convertView.findViewById(R.id.slidingmenu_image_state);
                viewHolder.freeCropRoot = convertView.findViewById(R.id.pg_free_crop_root);
                viewHolder.adView = convertView.findViewById(R.id.slidingmenu_image_ad);
                viewHolder.selectedView = convertView.findViewById(R.id.selected_state);
                viewHolder.adView.setVisibility(View.GONE);
                convertView.setTag(viewHolder);
            }
            // Only selectedIndex gets the dark background and the visible selected marker. Every
            // other row is reset, because row views are recycled.
            if (selectedIndex == position) {
                convertView.setBackgroundColor(Color.parseColor("#242D33"));
                viewHolder.selectedView.setVisibility(View.VISIBLE);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.selectedView.setVisibility(View.INVISIBLE);
            }

            StickerInfo item = stickerList.get(position);


            // Items with archieveState 3 use bundled icon resources and never show a state badge.
            if (item.archieveState == 3) {
                try {
                    // The free-crop layout replaces the icon only when the free-crop item sits at
                    // position 0.
                    if (item.nativeIconId == R.string.photo_porc_eerf_tnofnoci && position == 0) {
                        viewHolder.freeCropRoot.setVisibility(View.VISIBLE);
                        viewHolder.iconView.setVisibility(View.GONE);
                    } else {
                        viewHolder.freeCropRoot.setVisibility(View.GONE);
                        viewHolder.iconView.setVisibility(View.VISIBLE);
                        viewHolder.iconView.setImageResource(item.nativeIconId);
                    }
                    viewHolder.stateView.setVisibility(View.INVISIBLE);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                //get download state
                if (downloadedStickers == null) {
                    downloadedStickers = StickerResourceManager.getInstance().getItems();
                }
                PremiumService.PremiumPayInfo premium = PremiumService.getInstance().getPayInfo();

                // A pack counts as downloaded when its id matches any id in downloadedStickers.
                boolean isDownloaded = false;
                if (downloadedStickers != null) {
                    for (StickerInfo downloaded : downloadedStickers) {
                        if (TextUtils.equals(downloaded.id, item.id)) {
                            isDownloaded = true;
                        }
                    }
                }
                // The badge is hidden only for downloaded packs, unless the pack is a product
                // unlocked for a VIP user, which still shows a badge. Example: a downloaded free
                // pack shows no badge; a pack not yet downloaded shows the crown or download icon.
                if (!(ResourceStateUtils.isProductType(item) && !ResourceStateUtils.isLockedForUser(item, purchaseState, premium) && premium.isVip()) && isDownloaded) {
                    viewHolder.stateView.setVisibility(View.INVISIBLE);
                } else if (!isFragmentGone()) {
                    if (BaseResourcesInfo.needToShowCrownIcon(item)) {
                        viewHolder.stateView.setImageDrawable(getResources().getDrawable(R.drawable.photo_muimerp_noci));
                        viewHolder.stateView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.stateView.setImageDrawable(getResources().getDrawable(R.drawable.photo_s_daolnwod_noci));
                        viewHolder.stateView.setVisibility(View.VISIBLE);
                    }
                }

                if (item.type == 2) {
                    if (!clickedStickerIds.contains(item.id)) {
                        // Example: rendering ids 7 and 9 in turn makes the string ",7,9".
                        clickedStickerIds += ("," + item.id);
                    }
                }

                //get item icon
                viewHolder.iconView.setVisibility(View.VISIBLE);
                viewHolder.freeCropRoot.setVisibility(View.GONE);
                String logoUrl = item.logoUrl;
                // Glide loads with the application context, but only while an activity is
                // attached. A failed load shows the default sticker icon.
                if (!TextUtils.isEmpty(logoUrl) && getActivity() != null) {
                    try {
                        Glide.with(TheApplication.getAppContext())
                                .load(logoUrl).fitCenter()
                                .placeholder(R.drawable.photo_tluafed_rekcits_noci)
                                .error(R.drawable.photo_tluafed_rekcits_noci)
                                .into(viewHolder.iconView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
            return convertView;
        }

        private void setPurchaseState(PurchaseState state) {
            this.purchaseState = state;
        }
    }

    static class StickerItemHolder {
        public ImageView iconView;
        public ImageView stateView;
        public ImageView adView;
        public View selectedView;
        public LinearLayout freeCropRoot;
    }

    /**
     * Builds one View per category ahead of time in setPageItems. It also reacts to page changes
     * by updating the indicator and the list selection.
     */
    public class StickerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private List<StickerCategory> pageItems;
        private List<View> pageViews;
        public StickerPagerAdapter(List<StickerCategory> pageList) {
            // A null list becomes empty, so getCount returns 0.
            setPageItems(pageList != null ? pageList : new ArrayList<>());
        }

        public List<View> getPageViews() {
            return pageViews;
        }

        /**
         * Replaces pageItems and rebuilds every page view. The caller's list is kept by reference.
         */
        public void setPageItems(List<StickerCategory> pageList) {
            pageItems = pageList;
            if (pageViews == null) {
                pageViews = new ArrayList<>();
            }
            pageViews.clear();
            for (StickerCategory page : pageList) {
                // A freeCrop group of type -1 gets a placeholder page with a create button instead
                // of a sticker page. Without activityHost no view is added, so pageViews then has
                // fewer entries than pageItems.
                if ("freeCrop".equals(page.name) && page.type == -1) {
                    if (activityHost != null) {
                        View createView =
                                LayoutInflater.from(activityHost.getContext()).inflate(R.layout.photo_egap_ytpme_porc_eerf_rekcits, null);
                        TextView createButton = createView.findViewById(R.id.sticker_bubble_create_textview);
                        createButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activityHost.setOverlay(0, -1, CutoutReport.getEntrySource(), RemoteConfigUtils.isClipCutoutEnabled());
                            }
                        });
                        pageViews.add(createView);
                    }
                } else {
                    if (self() != null && !isDetached() && getContext() != null) {
                        pageViews.add(new StickerViewPage(page, self(), getContext()));
                    } else {
                        // Returns before notifyDataSetChanged, leaving only the pages built so
                        // far.
                        return;
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        // 每当分页完成后触发
        @Override
        public void onPageSelected(int newPageIndex) {
            // Ignores indexes outside the builder's groups.
            if (null == stickerPageManager || stickerPageManager.getGroups() == null || newPageIndex >= stickerPageManager.getGroups().size()) {
                return;
            }
            int newPageType = stickerPageManager.getGroups().get(newPageIndex).type;
            // When the new page belongs to another group, currentPackage switches to that group's
            // name and the indicator count follows.
            if (stickerPageManager.isGroupMismatch(currentPackage, newPageIndex)) {
                currentPackage = stickerPageManager.getGroups().get(newPageIndex).name;
                indicatorView.setIndicatorNumber(stickerPageManager.countGroupsNamed(currentPackage));
            }
            // Moves the icon list selection to the current group.
            scrollToPackage(currentPackage);
            StickerCategory pageItem = pageItems.get(newPageIndex);
            indicatorView.setChecked(pageItem.type);
            indicatorView.setIndicatorNumber(stickerPageManager.countGroupsNamed(currentPackage));
            // A non-negative group type shows the indicator checked at that type. A negative type
            // shows the hidden layout instead.
            if (newPageType >= 0) {
                indicatorView.setChecked(newPageType);
                indicatorView.setVisibility(View.VISIBLE);
                hiddenIndicatorLayout.setVisibility(View.GONE);
            } else {
                hiddenIndicatorLayout.setVisibility(View.VISIBLE);
                indicatorView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Views are kept in pageViews, so removing one here only detaches it, and
            // instantiateItem can add it back.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the prebuilt view for this position and returns it as the page key.
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public int getCount() {
            return pageViews == null ?  0 : pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key is its own view, as returned by instantiateItem.
            return view == object;
        }
    }

    /**
     * Gives inner classes a reference to the outer fragment for building StickerViewPage
     * instances.
     */
    private StickerViewFragment self() {
        return this;
    }
}
