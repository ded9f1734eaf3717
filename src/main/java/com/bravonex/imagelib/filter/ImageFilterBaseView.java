/*
 * Horizontal list of filter groups, backed by a FilterGroupAdapter that setupView builds from
 * FilterCatalog's group list; the same list is registered with FilterResourceManager. A click
 * routes the group by kind. A store entry goes to onEntryClick, and an unsupported cloud group
 * gets an upgrade prompt. An expired or undownloaded cloud group gets the detail dialog or a
 * direct download. A ready group has its filters loaded and goes to onGroupItemClick. applyGroups
 * swaps in a new group list and restores the previously chosen group and any pending package,
 * while selectGroup keeps the adapter's selection and the row highlight in step. purchasedMap
 * remembers groups whose direct download has started, so repeat clicks don't start another.
 */
package com.bravonex.imagelib.filter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.iab.PremiumService;
import com.bravonex.baselib.common.UpdateHelper;
import com.bravonex.baselib.download.ResourceDownloader;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.hlistview.AdapterView;
import com.bravonex.baselib.hlistview.HListView;
import com.bravonex.baselib.network.DownloadTask;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.stat.event.LockStateMapper;
import com.bravonex.baselib.release.ResourceUtils;
import com.bravonex.baselib.resources.ResourceDownloadedEvent;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.imagelib.ImageLibPaths;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;
import com.bravonex.imagelib.resources.filter.FilterResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageFilterBaseView extends HListView implements AdapterView.OnItemClickListener {
    private FilterCatalog groupSource = new FilterCatalog();
    private FilterGroupInfo[] groupArray = null;
    /**
     * Set by applyGroups and searched by findGroupByPackage; it is null before the first
     * applyGroups, when lookups find nothing.
     */
    private List<FilterGroupInfo> groupList = null;
    private com.bravonex.app.iab.PurchaseState purchaseInfo;
    /**
     * 分类信息listener
     */
    private final OnGroupEntryListener entryListener;
    /**
     * Keyed by the group's id field. An entry is true from the moment a direct download starts
     * until refreshGroup, a dialog or a load clears it. A missing key reads as false.
     */
    private Map<String, Boolean> purchasedMap;

    /**
     * The last dialog shown by showDetailDialog, kept for dismissDetailDialog.
     */
    DialogFragment detailDialog = null;
    /**
     * 用于选择分类
     */
    private final OnFilterSelectListener selectListener = new OnFilterSelectListener() {
        @Override
        public void onFilterSelected(FilterGroupInfo group) {
            selectGroup(group);
        }

    };

    /**
     * purchasedMap is created only after setupView, so setupView must not read it.
     */
    public ImageFilterBaseView(FragmentActivity activity, OnGroupEntryListener listener) {
        super(activity);
        this.activity = activity;
        entryListener = listener;
        setupView();
        purchasedMap = new HashMap<>();
    }

    private void setupView() {
        setOnItemClickListener(this);

        setSelector(R.drawable.photo_tnerapsnart);

        groupArray = groupSource.groups;
        ArrayList<FilterGroupInfo> groups = loadGroups();

        // The resource manager gets an array copy, while the adapter keeps the ArrayList itself,
        // which later setGroups calls overwrite.
        FilterResourceManager.getInstance().setFilterGroups(groups.toArray(new FilterGroupInfo[0]));
        FilterGroupAdapter adapter = new FilterGroupAdapter(groups, getContext());

        //初始化适配器
        setAdapter(adapter);
    }

    /**
     * 装载分类数据
     *
     * @return ArrayList&lt;FilterGroupInfo&gt;
     * @see FilterGroupInfo
     * @see ArrayList
     */
    private ArrayList<FilterGroupInfo> loadGroups() {
        return groupSource.getGroupList();
    }

    /**
     * 设置当前选择的分类并更新选中背景
     *
     * @param group 要选择的分类
     */
    public void selectGroup(FilterGroupInfo group) {
        // Compares by identity: passing the already selected object is a no-op, but an equal-id
        // copy goes through. Rows are found by the Integer position tag that
        // FilterGroupAdapter.getView puts on each icon layout.
        FilterGroupAdapter adapter = (FilterGroupAdapter) getAdapter();
        if (adapter == null) {
            return;
        }
        if (group == adapter.selectedGroup) {
            return;
        }

        //移除原来的选择状态
        FilterGroupInfo lastSelGroup = adapter.selectedGroup;
        if (lastSelGroup != null) {
            //取上一次选择的
            int lastSelIdx = adapter.indexOf(lastSelGroup);

            // Leaving a group drops its chosen filter.
            lastSelGroup.setSelFilterInfo(null);

            // A row off screen gives null; it is painted correctly when next bound, since getView
            // reads selectedGroup, which is set just below.
            View view = findViewWithTag(lastSelIdx);
            if (view != null) {
                view.setBackgroundResource(R.drawable.photo_tnerapsnart);
            }
        }

        adapter.selectedGroup = group;

        //设置当前选择的分类
        View view = findViewWithTag(adapter.indexOf(group));
        // The same applies to the new row: when it isn't visible, getView paints it on the next
        // bind.
        if (view == null) {
            return;
        }
        view.setBackgroundColor(getResources().getColor(R.color.photo_eulb));
    }

    /**
     * @return 分类选择listener
     */
    public OnFilterSelectListener getFilterSelectListener() {
        return selectListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FilterGroupInfo group = (FilterGroupInfo) parent.getItemAtPosition(position);

        ImageLibPaths.FilterAnalytics.log("ImageFilterBaseView/onItemClick/position:" + position);

        if (group != null && entryListener != null) {
            if (group.isStoreEntry()) {
                // The store entry reports id 2 to the listener and stops here.
                entryListener.onEntryClick(2);
                return;
            }
            if (group.isCloudData()) {
                // A cloud group this build cannot show gets a dialog whose positive button calls
                // UpdateHelper.startUpgrade and whose negative button only dismisses it.
                if (!group.isSupport()) {
                    //当前版本不支持该分类，提示升级
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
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
                            UpdateHelper.startUpgrade();
                        }
                    });
                    builder.show();
                    return;
                }

                final PremiumService.PremiumPayInfo premiumPayInfo = PremiumService.getInstance().getPayInfo();

                boolean isGroupDownloaded = FilterResourceManager.getInstance().isDownloaded(group);
                boolean isGroupLocked = ResourceStateUtils.isLockedForUser(group, purchaseInfo, premiumPayInfo);
                //付费类型资源过期时显示详情弹窗
                if (ResourceStateUtils.isProductType(group)
                        && (!ImageLibPaths.FilterAnalytics.isVipMode() || !ResourceStateUtils.isPaidType(group))
                        && !isGroupLocked && premiumPayInfo.isExpired()) {
                    showDetailDialog(group);
                    return;
                }

                // Not downloaded: in VIP mode, a paid-type group whose product purchaseInfo
                // reports as not purchased is downloaded directly, once; while its mark stays
                // true, further clicks return silently. Every other undownloaded group, including
                // all groups while purchaseInfo is null, clears its mark and opens the detail
                // dialog.
                if (!isGroupDownloaded) {
                    if (ImageLibPaths.FilterAnalytics.isVipMode() && ResourceStateUtils.isPaidType(group)) {
                        if (purchaseInfo != null && !purchaseInfo.isPurchased(group.product_id)) {
                            if (!isPurchased(group)) {
                                setPurchased(group, true);
                                //直接去下载
                                downloadGroup(group);
                            }
                            return;
                        }
                    }
                    setPurchased(group, false);
                    showDetailDialog(group);
                    return;
                }
                //如果已下载，加载资源
                setPurchased(group, false);
                // Filters are loaded from the downloaded files before the listener hears of the
                // group.
                group.setFilterInfoArray(FilterFileUtils.loadFilters(group));
            } else {

                // Local groups pass their id, cast to int, as the type to
                // FilterViewHelper.onGroupClick.
                int type = (int) group.getId();
                FilterViewHelper.onGroupClick(type);
            }
            // Reached only for downloaded cloud groups and local groups; every other branch above
            // returns first.
            entryListener.onGroupItemClick(group);
        }
    }

    private boolean isPurchased(FilterGroupInfo group) {
        if (purchasedMap.get(group.id) != null) {
            return purchasedMap.get(group.id);
        }
        return false;
    }

    private void setPurchased(FilterGroupInfo group, boolean purchased) {
        purchasedMap.put(group.id, purchased);
    }

    public FilterGroupInfo getCurrentGroupInfo() {
        FilterGroupAdapter adapter = (FilterGroupAdapter) getAdapter();
        if (adapter == null) {
            return null;
        }
        return adapter.selectedGroup;
    }

    /**
     * Replaces the adapter's contents with groups. The group whose id matches sourceGroupInfo is
     * then handled only if its files are fully downloaded: it gets its filters loaded, keeps the
     * previously chosen filter, and is selected and reported. A pending package's group then gets
     * its filters loaded and is reported, but not selected. The adapter must already be set, as
     * setupView does.
     */
    public void applyGroups(final FilterGroupList groups, final FilterGroupInfo sourceGroupInfo, OnGroupChangedListener onGroupChangedListener, String pendingSelectedPackage) {
        groupList = groups;

        final FilterGroupAdapter adapter = (FilterGroupAdapter) getAdapter();

        // setGroups copies into the adapter's existing list, which is the catalog list returned by
        // loadGroups.
        adapter.setGroups(groups);

        final int size = groups.size();
        for (int i = 0; i < size; ++i) {
            FilterGroupInfo group = groups.get(i);

            if (sourceGroupInfo != null && sourceGroupInfo.getId() == group.getId()) {
                //过滤下载没完成的资源，要屏蔽掉
                if (FilterFileUtils.isGroupDownloaded(group)) {
                    group.setFilterInfoArray(FilterFileUtils.loadFilters(group));
                    //保存之前选择的效果
                    group.setSelFilterInfo(sourceGroupInfo.getSelFilterInfo());

                    selectGroup(group);

                    if (onGroupChangedListener != null) {
                        onGroupChangedListener.onGroupChanged(group);
                    }
                }
            }
        }
        String pkg = ResourceUtils.getPendingPackage();
        // A non-empty stored pending package overrides the argument and is then cleared, so a
        // later applyGroups won't pick it again.
        if (!pkg.isEmpty()) {
            pendingSelectedPackage = ResourceUtils.getPendingPackage();
            ResourceUtils.setPendingPackage("");
        }
        if (!TextUtils.isEmpty(pendingSelectedPackage)) {
            if (findGroupByPackage(pendingSelectedPackage) != null) {
                findGroupByPackage(pendingSelectedPackage).setFilterInfoArray(FilterFileUtils.loadFilters(findGroupByPackage(pendingSelectedPackage)));
                findGroupByPackage(pendingSelectedPackage).setSelFilterInfo(findGroupByPackage(pendingSelectedPackage).getSelFilterInfo());

                if (onGroupChangedListener != null) {
                    onGroupChangedListener.onGroupChanged(findGroupByPackage(pendingSelectedPackage));
                }
            }
        }
        // setGroups does not notify, so this redraw is what shows the new list and selection.
        adapter.notifyDataSetChanged();
    }


    /**
     * Case-insensitive match on packageName that returns the first hit, or null when groupList is
     * unset, empty or has no match.
     */
    private FilterGroupInfo findGroupByPackage(String pkg) {
        FilterGroupInfo ret = null;
        if (groupList != null && groupList.size() > 0) {
            for (int i = 0; i < groupList.size(); i++) {
                if (pkg.equalsIgnoreCase(groupList.get(i).packageName)) {
                    ret = groupList.get(i);
                    break;
                }
            }
        }
        return ret;
    }

    public void clearPendingSelection() {
        FilterGroupAdapter adapter = (FilterGroupAdapter) getAdapter();
        ResourceUtils.setPendingPackage(null);
    }

    /**
     * Used for the network check, its dialog, and the fragment manager that shows the detail
     * dialog.
     */
    private FragmentActivity activity;

    /**
     * 下载效果组
     *
     * @param group FilterGroupInfo
     */
    private void downloadGroup(final FilterGroupInfo group) {
        // Without a network, only the no-network dialog shows and no download starts.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            NetworkUtils.showNoNetworkDialog(activity);
            return;
        }


        // On success, the ResourceDownloadedEvent carrying the save path goes out on RxBus before
        // the refresh below.
        ResourceDownloader.download(group, new DownloadTask.Callback() {
            @Override
            public void onSuccess(String filePath) {

                //当文件下载完成，广播下载完成
                RxBus.getInstance().post(
                        new ResourceDownloadedEvent(group, group.getSavePath()));

                // After the download event is posted, the list refresh runs on the scheduler
                // passed to subscribeOn, so the adapter update happens there.
                Completable.create((CompletableOnSubscribe) emitter -> refreshGroup(group, emitter)).subscribeOn(AndroidSchedulers.mainThread()).subscribe();

            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(int error, Exception e) {
            }
        });


    }

    /**
     * 下载完成后刷新列表
     */
    private void refreshGroup(final FilterGroupInfo group, CompletableEmitter emitter) throws Exception {
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        // Clearing the mark lets the next click on this group go through the download checks again
        // instead of returning.
        setPurchased(group, false);
    }

    /**
     * onEntryClick receives 2 for the store entry; onGroupItemClick receives a group ready for
     * use.
     */
    public static interface OnGroupEntryListener {
        void onEntryClick(int id);

        void onGroupItemClick(FilterGroupInfo group);
    }

    public static interface OnFilterSelectListener {
        void onFilterSelected(FilterGroupInfo group);
    }

    /**
     * Told by applyGroups which group it restored or picked from the pending package.
     */
    public static interface OnGroupChangedListener {
        void onGroupChanged(FilterGroupInfo group);
    }

    /**
     * create may return null, in which case nothing is shown. Otherwise the dialog, built with the
     * lock state from LockStateMapper, is added under a fixed tag through a fragment transaction.
     */
    private void showDetailDialog(final FilterGroupInfo group) {
        detailDialog = FilterDetailDialog.create(getContext(), group, LockStateMapper.lockStateOf(group));
        if (null != detailDialog) {
            activity.getSupportFragmentManager().beginTransaction().add(detailDialog, "filterGroupDetailDialog").commit();
        }
    }


    /**
     * Dismisses the last dialog shown, if any.
     */
    public void dismissDetailDialog() {
        if (detailDialog != null) {
            detailDialog.dismiss();
        }
    }

    /**
     * Stores the purchase state for the click checks and passes it to the adapter, which redraws
     * its rows.
     */
    public void setPurchasedHaspMap(com.bravonex.app.iab.PurchaseState purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof FilterGroupAdapter) {
            FilterGroupAdapter groupAdapter = (FilterGroupAdapter) adapter;
            groupAdapter.setPurchaseInfo(purchaseInfo);
        }
    }

}
