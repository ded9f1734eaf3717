/*
 * Keeps the list of background packs for the app. It answers the ResourcesManager hooks by routing
 * BeiJingResourcesInfo items through its own add, remove and archive-check helpers. Adds and
 * removes made through these methods are also broadcast to the app's other processes. A lazily
 * created singleton owns the cached item list and one in-flight remote request, beside a static
 * set of unlocked package names kept as JSON in a private file. initCache seeds the cache file
 * from the bundled "background" asset, getItems loads it into memory once, and requestBackgrounds
 * fetches a fresh list whose URL and cache slot depend on useTestServer and withScaleLimit.
 */
package com.bravonex.app.resources.background;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.ProcessCheck;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceFetcher;
import com.bravonex.baselib.resources.ResourceListener;
import com.bravonex.baselib.resources.ResourceUtils;
import com.bravonex.baselib.resources.ResourcesManager;
import com.bravonex.baselib.resources.ResultCallback;
import com.bravonex.baselib.storage.StoragePaths;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundResourceManager
        extends ResourcesManager {

    /**
     * Chooses the URL format and how many values fill it: true uses LIST_URL with five values,
     * false uses LIST_URL_PAGED with two more, limit and scale.
     */
    public static boolean useTestServer = true;

    private BackgroundResourceList resourceList;

    private static volatile BackgroundResourceManager instance;
    private boolean loaded = false;
    /**
     * Only one list request is kept; requestBackgrounds cancels the previous one, so fetchRemote
     * and fetchBackgrounds share this slot and a later call from either cancels an earlier one.
     */
    private ResourceFetcher currentRequest;
    /**
     * Static, so every instance shares it; getUnlockedPackages fills it from disk lazily and
     * unlockPackage writes it back.
     */
    private static HashSet<String> unlockedPackages = new HashSet<>();

    // region override methods

    @Override
    protected boolean accept(BaseResourcesInfo info, boolean isRemove) {
        // Stores the archive check result on info and returns true only for state 2; isRemove is
        // passed on as updateArchiveState's confirmChecksum argument.
        return updateArchiveState((BeiJingResourcesInfo) info, isRemove);
    }

    @Override
    public boolean removeAndDelete(BaseResourcesInfo info) {
        // A caller of removeAndDelete on this manager goes through removeResource, so the removal
        // is also broadcast to the other processes.
        return removeResource((BeiJingResourcesInfo) info);
    }

    @Override
    public boolean addItem(BaseResourcesInfo item) {
        // Same for additions: addItem goes through addResource and its broadcast.
        return addResource((BeiJingResourcesInfo) item);
    }

    @Override
    protected String getItemPath(BaseResourcesInfo info) {
        return getArchiveDir((BeiJingResourcesInfo) info);
    }

    // endregion

    private BackgroundResourceManager() {
        super("background_downloaded_list_file");
    }

    /**
     * Double-checked lazy init; instance is volatile, so a thread that sees it non-null also sees
     * it fully constructed.
     */
    public static BackgroundResourceManager getInstance() {

        if (instance == null) {
            synchronized (BackgroundResourceManager.class) {
                if (instance == null)
                    instance = new BackgroundResourceManager();
            }
        }
        return instance;
    }

    public void resetInstance() {
        // Clears the shared static, so the next getInstance builds a fresh manager with loaded
        // false and no request or list; references already held keep using the old object.
        instance = null;
    }

    public boolean addResource(BeiJingResourcesInfo info) {
        return broadcastInsert(info, true);
    }

    /**
     * When broadcast is true, other processes of the same app are told of the insert; the
     * extra_process_name extra lets a receiver skip its own broadcast. The local list is updated
     * either way.
     */
    private boolean broadcastInsert(BeiJingResourcesInfo info, boolean broadcast) {
        if (broadcast) {
            Intent intent = new Intent();
            intent.setAction("com.gallevio.photogrid.resources.bg.insert");
            // setPackage limits delivery to this app's own receivers.
            intent.setPackage(TheApplication.getAppContext().getPackageName());
            intent.putExtra("extra_process_name", ProcessCheck.getProcessName());
            intent.putExtra("extra_res_info", info);
            TheApplication.getAppContext().sendBroadcast(intent);
        }
        // Must call super: this.addItem is overridden to come back through addResource, which
        // would broadcast again and recurse without end.
        return super.addItem(info);
    }

    public boolean removeResource(BeiJingResourcesInfo info) {
        return broadcastDelete(info, true);
    }

    /**
     * Removal counterpart of broadcastInsert, with the same process-name extra and the same local
     * update afterwards whether or not it broadcasts.
     */
    private boolean broadcastDelete(BeiJingResourcesInfo info, boolean broadcast) {
        if (broadcast) {
            Intent intent = new Intent();
            intent.setAction("com.gallevio.photogrid.resources.bg.delete");
            intent.setPackage(TheApplication.getAppContext().getPackageName());
            intent.putExtra("extra_res_info", info);
            intent.putExtra("extra_process_name", ProcessCheck.getProcessName());
            TheApplication.getAppContext().sendBroadcast(intent);
        }
        // super again, since the overridden removeAndDelete would re-enter removeResource and
        // recurse.
        return super.removeAndDelete(info);
    }

    @Override
    public void initCache() {
        // A missing asset does nothing, and a JSON error returns before anything is written,
        // leaving the cache file as it was.
        String json = ResourceUtils.readAsset("background");
        if (json != null) {
            BackgroundResourceList list = new BackgroundResourceList();
            try {
                list.parseJson(new JSONObject(json), false, true, 1);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            BackgroundResourceList downloadList = new BackgroundResourceList();
            for (BeiJingResourcesInfo info : list) {
                String dir = BackgroundResourceHelper.getPackageDir(info.packageName);

                // The ternary reduces to a check for state 2; only packs whose archive in their
                // package directory scores 2 go into the cache. For example, three entries scoring
                // 2, 0 and 2 leave a two-item list.
                if ((BackgroundResourceHelper.checkArchive(info.versionCode, dir, info.archivesContent) == 2 ? 1 : 0)
                        != 0)
                    downloadList.add(info);
            }
            String result = new Gson().toJson(downloadList);
            Logger.debug("" + downloadList.size());

            // Overwrites the cache with Gson's form of the filtered list, the same format getItems
            // reads back.
            StoragePaths.writeFile(result, getCacheFile(), "UTF-8");
        }
    }

    @Override
    public LinkedList<BeiJingResourcesInfo> getItems() {
        // Returns null when there is no cache file, the file is empty, or Gson fails; in each case
        // items stays null, so the next call tries again.
        File cache = getCacheFile();
        if (cache == null) {
            return null;
        }

        // Double-checked on the inherited items field so the file is parsed only once; the null
        // returns inside the block also release the lock.
        if (items == null) {
            synchronized (this) {
                if (items == null) {
                    String json = StoragePaths.readFile(cache, "UTF-8");
                    if (TextUtils.isEmpty(json)) {
                        return null;
                    }

                    try {
                        Type listType = new TypeToken<LinkedList<BeiJingResourcesInfo>>() {
                        }.getType();
                        items = new Gson().fromJson(json, listType);
                        Logger.debug("" + items.size());
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        }

        return items;
    }

    @Override
    public File getFileForType(int type) {
        // Type 1 is the slot used without a scale limit and type 2 the one used with it, as
        // requestBackgrounds picks.
        return BackgroundResourceHelper.getInfoFile(type);
    }

    @Override
    protected String getUrlFormat() {
        if (useTestServer) {
            return BackgroundResourceHelper.LIST_URL;
        } else {
            return BackgroundResourceHelper.LIST_URL_PAGED;
        }
    }

    protected String getArchiveDir(BeiJingResourcesInfo info) {
        return BackgroundResourceHelper.getPackageDir(info.packageName);
    }

    protected boolean updateArchiveState(BeiJingResourcesInfo info, boolean confirmChecksum) {
        info.archieveState = BackgroundResourceHelper.checkArchive(info.versionCode, getArchiveDir(info), info.archivesContent);
        return info.archieveState == 2;
    }

    public BackgroundResourceList getResourceList() {
        return resourceList;
    }

    public void setResourceList(BackgroundResourceList list) {
        resourceList = list;
    }

    @Override
    public void fetchRemote(int type, int limit, int scale, boolean withScaleLimit, Class clazz,
            final ResourceListener listener) {
        // A null response becomes an empty list, otherwise its items go on; finish and error pass
        // straight through to the caller's listener.
        requestBackgrounds(type, limit, scale, withScaleLimit,
                BackgroundResourceResponse.class, new ResourceListener<BackgroundResourceResponse>() {
                    @Override
                    public void onSuccess(BackgroundResourceResponse result) {
                        if (listener != null)
                            listener.onSuccess(result == null ? new BackgroundResourceList() : result
                                    .items);
                    }

                    @Override
                    public void onFinish() {
                        if (listener != null)
                            listener.onFinish();
                    }

                    @Override
                    public void onError(int error, Exception ex) {
                        if (listener != null)
                            listener.onError(error, ex);
                    }
                });
    }

    public void fetchBackgrounds(int type, int limit, int scale, boolean withScaleLimit, final ResultCallback<BackgroundResourceList> callback) {
        // Only a successful response reaches callback, with an empty list for a null result;
        // errors and finish are dropped, so on failure the callback is never called.
        requestBackgrounds(type, limit, scale, withScaleLimit,
                BackgroundResourceResponse.class,
                new ResourceListener<BackgroundResourceResponse>() {
                    @Override
                    public void onSuccess(BackgroundResourceResponse result) {
                        if (callback != null)
                            callback.onResult(result == null ? new BackgroundResourceList() : result.items);
                    }

                    @Override
                    public void onError(int error, Exception ex) {

                    }

                    @Override
                    public void onFinish() {

                    }

                });
    }

    private void requestBackgrounds(int type, int limit, int scale, boolean withScaleLimit, Class<BackgroundResourceResponse> clazz,
            final ResourceListener<BackgroundResourceResponse> listener) {
        // Cancels the earlier request before replacing it, so two list fetches are not started
        // side by side from this manager.
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        currentRequest = new ResourceFetcher<BackgroundResourceResponse>(clazz);
        // Values fill the format in order: scale flag (1 or 0), app version, language, channel and
        // OS release, plus limit and scale for the paged URL. For example, withScaleLimit false
        // puts 0 in the first slot.
        String url = useTestServer ?
                String.format(getUrlFormat(), withScaleLimit ? 1 : 0, DialogUtils.getAppVersion(), DialogUtils.getLanguage(),
                        DialogUtils.getChannel(TheApplication.getAppContext()),
                        Build.VERSION.RELEASE) :
                String.format(getUrlFormat(), withScaleLimit ? 1 : 0, DialogUtils.getAppVersion(), DialogUtils.getLanguage(),
                        DialogUtils.getChannel(TheApplication.getAppContext()),
                        Build.VERSION.RELEASE, limit, scale);

        // The same flag picks the cache slot and index: withScaleLimit true gives 2 and false
        // gives 1, matching getFileForType.
        int cacheFileType = withScaleLimit ? 2 : 1;
        // The fallback name from getDefaultUrl is "background", the same name initCache reads as
        // an asset.
        currentRequest.withListener(listener).withCacheFile(getFileForType(cacheFileType))
                .withFallbackUrl(getDefaultUrl()).withPrefKeyPrefix(getPrefKeyPrefix())
                .withIndex(cacheFileType).start(url, type);
    }

    public static void unlockPackage(String pName) {
        // Adds the name and rewrites the whole file from the in-memory set, so the file holds
        // whatever the set holds at that moment.
        unlockedPackages.add(pName);
        StoragePaths.writeFile(
                new Gson().toJson(unlockedPackages),
                TheApplication.getApplication().getFileStreamPath("background_unlock_file"),
                "UTF-8"
        );
    }

    public static HashSet<String> getUnlockedPackages() {
        // Reads the file only while the set is empty, so an empty set is read again on each call;
        // a file that parses to null falls back to a new empty set.
        if (unlockedPackages.isEmpty()) {
            File unlockFile = TheApplication.getApplication().getFileStreamPath("background_unlock_file");
            if (unlockFile != null) {
                String json = StoragePaths.readFile(unlockFile, "utf-8");
                if (json != null) {
                    unlockedPackages = new Gson().fromJson(json, new TypeToken<HashSet<String>>() {
                    }.getType());
                }
            }

            if (unlockedPackages == null) {
                unlockedPackages = new HashSet<>();
            }
        }

        return unlockedPackages;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void markLoaded() {
        // Only this method sets the flag and nothing here clears it, so it lasts for the life of
        // this instance.
        loaded = true;
    }

    @Override
    protected String getPrefKeyPrefix() {

        // Prefix handed to the fetcher with withPrefKeyPrefix for its preference keys.
        return "background_check_cycle";
    }

    @Override
    protected String getDefaultUrl() {
        return "background";
    }
}
