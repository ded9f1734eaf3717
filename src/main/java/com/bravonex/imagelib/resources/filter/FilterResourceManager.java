/*
 * Keeps the list of downloaded filter packs for the resource manager base class and fetches the
 * remote pack list. The list is read lazily from a JSON cache file. initCache rebuilds that file
 * from the bundled "filter_info" asset, keeping only packs whose files are complete. Inserts and
 * deletes go out as package-local broadcasts before the base class updates its list. The
 * base-class hooks are routed to FilterFileUtils for pack directories and file checks. Unlocked
 * pack names are held in a static set mirrored to a private file.
 */
package com.bravonex.imagelib.resources.filter;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.ProcessCheck;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceFetcher;
import com.bravonex.baselib.resources.ResourceListener;
import com.bravonex.baselib.resources.ResourceUtils;
import com.bravonex.baselib.resources.ResourcesManager;
import com.bravonex.imagelib.filter.FilterManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterResourceManager extends ResourcesManager {

    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully built
     * instance to other threads.
     */
    private static volatile FilterResourceManager instance;
    /**
     * Set from outside and returned as the same array; this class never fills it itself.
     */
    private FilterGroupInfo[] filterGroups;
    /**
     * Held only in memory, so it starts false again for each new instance.
     */
    private boolean cycleChecked = false;

    /**
     * Static, so it outlives clearInstance and is shared by every instance.
     */
    private static HashSet<String> unlockedFilters = new HashSet<>();

    @Override
    public boolean removeAndDelete(BaseResourcesInfo resourcesInfo) {
        // Goes through delete so the removal is broadcast; broadcastDelete then calls
        // super.removeAndDelete, which keeps this override from calling itself.
        return FilterResourceManager.this.delete((FilterGroupInfo) resourcesInfo);
    }

    @Override
    protected boolean accept(BaseResourcesInfo resourcesInfo, boolean autoDelete) {
        return checkGroupFiles((FilterGroupInfo) resourcesInfo, autoDelete);
    }

    @Override
    public boolean addItem(BaseResourcesInfo resourcesInfo) {
        // Same routing as removeAndDelete: insert broadcasts, then super.addItem does the
        // base-class work without re-entering this override.
        return FilterResourceManager.this.insert((FilterGroupInfo) resourcesInfo);
    }

    @Override
    protected String getItemPath(BaseResourcesInfo resourcesInfo) {
        return getGroupDirectory((FilterGroupInfo) resourcesInfo);
    }

    private FilterResourceManager() {
        // Name of the file that holds the downloaded list, passed to the base class.
        super("filter_downloaded_list_file");
    }

    public static FilterResourceManager getInstance() {
        if (instance == null) {
            synchronized (FilterResourceManager.class) {
                if (instance == null) {
                    instance = new FilterResourceManager();
                }
            }
        }
        return instance;
    }

    /**
     * The next getInstance builds a fresh manager, which re-reads the cache and starts with
     * cycleChecked false; references already handed out keep the old object.
     */
    public void clearInstance() {
        instance = null;
    }

    @Override
    public LinkedList<FilterGroupInfo> getItems() {
        if (getCacheFile() == null)
            return null;
        // Double-checked so the cache file is parsed at most once per instance, even across
        // threads.
        if (items == null) {
            synchronized (this) {
                if (items == null) {
                    String source = StoragePaths.readFile(getCacheFile(), "UTF-8");
                    // Returning here leaves items null, so a later call tries the file again; the
                    // same holds when parsing throws.
                    if (TextUtils.isEmpty(source))
                        return null;
                    try {
                        final Gson gson = new Gson();
                        items = gson.fromJson(
                                source,
                                new TypeToken<LinkedList<FilterGroupInfo>>() {
                                }.getType());
                        Logger.debug("" + items.size());
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        }
        return items;
    }

    public boolean insert(FilterGroupInfo item) {
        return broadcastInsert(item, true);
    }

    private boolean broadcastInsert(FilterGroupInfo item, boolean broadcast) {
        // Both callers shown pass true.
        if (broadcast) {
            Intent intent = new Intent();
            // setPackage keeps the broadcast inside this app; the extra carries the name of the
            // process that made the change.
            intent.setAction("com.gallevio.photogrid.resources.filter.insert");
            intent.setPackage(TheApplication.getAppContext().getPackageName());
            intent.putExtra("extra_process_name", ProcessCheck.getProcessName());
            intent.putExtra("extra_res_info", item);
            TheApplication.getAppContext().sendBroadcast(intent);
        }
        return super.addItem(item);
    }

    public boolean delete(FilterGroupInfo item) {
        return broadcastDelete(item, true);
    }

    private boolean broadcastDelete(FilterGroupInfo item, boolean broadcast) {
        if (broadcast) {
            Intent intent = new Intent();
            intent.setAction("com.gallevio.photogrid.resources.filter.delete");
            intent.setPackage(TheApplication.getAppContext().getPackageName());
            intent.putExtra("extra_res_info", item);
            intent.putExtra("extra_process_name", ProcessCheck.getProcessName());
            TheApplication.getAppContext().sendBroadcast(intent);
        }
        return super.removeAndDelete(item);
    }

    @Override
    public void initCache() {
        // When the bundled asset is missing, nothing is written and the cache file is left as it
        // was.
        String json = ResourceUtils.readAsset("filter_info");
        if (json != null) {
            final FilterGroupList bundledGroups = new FilterGroupList();
            try {
                bundledGroups.parseJson(new JSONObject(json), false, true, 1);
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed asset aborts before the cache file is touched.
                return;
            }

            final FilterGroupList downloadedGroups = new FilterGroupList();
            for (final FilterGroupInfo group : bundledGroups) {
                // isGroupDownloaded also deletes the directory of any incomplete pack, so this
                // loop can remove files.
                if (FilterFileUtils.isGroupDownloaded(group)) {
                    downloadedGroups.add(group);
                }
            }
            final Gson gson = new Gson();
            final String downloadedJson = gson.toJson(downloadedGroups);
            Logger.debug("" + downloadedGroups.size());
            // Overwrites the cache file with only the complete packs; items is not reset, so an
            // instance that already loaded its list keeps it.
            StoragePaths.writeFile(downloadedJson, getCacheFile(), "UTF-8");
        }
    }

    public FilterGroupInfo[] getFilterGroups() {
        return filterGroups;
    }

    public void setFilterGroups(FilterGroupInfo[] filterGroups) {
        this.filterGroups = filterGroups;
    }

    @Override
    public File getFileForType(int type) {
        return FilterFileUtils.getInfoFile(type);
    }

    @Override
    protected String getPrefKeyPrefix() {
        return "filter_check_cycle";
    }

    @Override
    protected String getUrlFormat() {
        return FilterFileUtils.filterUrl;
    }

    protected String getGroupDirectory(FilterGroupInfo groupInfo) {
        return FilterFileUtils.getGroupDir(groupInfo.packageName, groupInfo.versionCode);
    }

    protected boolean checkGroupFiles(FilterGroupInfo groupInfo, boolean autoDelete) {
        // isGroupDownloaded deletes an incomplete pack's directory as part of the check itself.
        return FilterFileUtils.isGroupDownloaded(groupInfo);
    }

    @Override
    protected String getDefaultUrl() {
        return "filter_info";
    }

    @Override
    public void fetchRemote(int locale, int retryCount, int retryThreshold, boolean isPro,
            Class clazz, ResourceListener listener) {
        fetchFilterList(locale, retryCount, retryThreshold, isPro, FilterGroupLoader.class,
                new ResourceListener<FilterGroupLoader>() {
                    @Override
                    public void onSuccess(FilterGroupLoader result) {
                        // With no listener, every callback is dropped.
                        if (listener != null) {
                            if (result != null && result.groupList != null) {
                                for (FilterGroupInfo groupInfo : result.groupList) {
                                    // Selections are cleared on every fetched group before it
                                    // reaches the listener, but for the group the editor filters with.
                                    if (groupInfo != FilterManager.INSTANCE.getGroupInfo()) groupInfo.setSelFilterInfo(null);
                                }
                                listener.onSuccess(result.groupList);
                            } else {
                                // A missing result or list reaches the listener as an empty list
                                // rather than null.
                                listener.onSuccess(new FilterGroupList());
                            }
                        }
                    }

                    @Override
                    public void onError(int id, Exception e) {
                        if (listener != null) {
                            listener.onError(id, e);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (listener != null) {
                            listener.onFinish();
                        }

                    }
                });
    }

    private void fetchFilterList(int currentCount, int retryTime, int retryLimit, boolean isPro,
            Class<FilterGroupLoader> clazz, ResourceListener<FilterGroupLoader> listener) {
        ResourceFetcher<FilterGroupLoader> fetcher = new ResourceFetcher<>(clazz);
        // isPro selects new=1; the following values fill the URL template's remaining placeholders
        // in order.
        final String url = String.format(getUrlFormat(), isPro ? 1 : 0,
                DialogUtils.getCountry(), DialogUtils.getLocale(),
                DialogUtils.getVersion(TheApplication.getAppContext()),
                Build.VERSION.RELEASE, retryTime, retryLimit);

        // Regular lists cache to filter_info1 and pro lists to filter_info2, and the same number
        // is passed as the fetcher's index.
        int fileType = 1;
        if (isPro) {
            fileType = 2;
        }
        fetcher.withListener(listener).withCacheFile(getFileForType(fileType)).withFallbackUrl(
                getDefaultUrl()).withPrefKeyPrefix(getPrefKeyPrefix())
                .withIndex(fileType).start(url, currentCount);
    }

    /**
     * The whole set is rewritten to the file, so entries already on disk survive only if
     * getUnlockedFilters loaded them into memory first.
     */
    public static void unlockFilter(String pkgName) {
        unlockedFilters.add(pkgName);
        StoragePaths.writeFile(new Gson().toJson(unlockedFilters),
                TheApplication.getApplication().getFileStreamPath("filter_unlock_file"),
                "UTF-8");
    }

    public static HashSet<String> getUnlockedFilters() {
        // The file is read only while the set is empty, so an empty set triggers a read on every
        // call.
        if (unlockedFilters.isEmpty()) {
            final File file = TheApplication.getApplication()
                    .getFileStreamPath("filter_unlock_file");
            if (file != null) {
                final String source1 = StoragePaths.readFile(file, "utf-8");
                if (source1 != null) {
                    final Gson gson = new Gson();
                    unlockedFilters = gson.fromJson(source1,
                            new TypeToken<HashSet<String>>() {
                            }.getType());
                }
            }
            // Gson gives null for blank content; this keeps the returned set non-null.
            if (unlockedFilters == null) {
                unlockedFilters = new HashSet<>();
            }
        }
        return unlockedFilters;
    }

    public boolean isCycleChecked() {
        return cycleChecked;
    }

    /**
     * One-way; only a new instance starts false again.
     */
    public void markCycleChecked() {
        cycleChecked = true;
    }

    public void clearSelection() {
        // Read outside the lock because getItems takes its own; a null list makes this a no-op.
        List list = getItems();
        synchronized (this) {
            if (list != null) {
                Iterator iterator = list.iterator();

                while (iterator.hasNext()) {
                    ((FilterGroupInfo) iterator.next()).setSelFilterInfo(null);
                }
            }

        }
    }

    /** The downloaded packs whose files are all in place. */
    public List<FilterGroupInfo> getDownloadedGroups() {
        // Never null: an empty list comes back when the cached list cannot be loaded.
        List<FilterGroupInfo> result = new ArrayList<>();
        LinkedList<FilterGroupInfo> all = getItems();
        if (all != null) {
            for (FilterGroupInfo group : all) {
                if (isDownloaded(group)) result.add(group);
            }
        }
        return result;
    }
}
