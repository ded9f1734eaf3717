/*
 * Keeps one shared manager for sticker packs on top of ResourcesManager. It supplies the
 * sticker-specific cache files, URL template, preference prefix and archive checks that the base
 * class calls back into. The downloaded list lives in a JSON cache file that getItems parses
 * lazily into the inherited items field. initCache rebuilds that file from a bundled asset when
 * parsing fails. Adding and removing go through addDownloaded and removeDownloaded, and
 * markDownloaded and removeDownloaded announce each change with an app-wide broadcast, while a
 * separate static set of unlocked package names is persisted to its own file.
 */
package com.bravonex.app.resources.sticker;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.app.resources.ResourceUtils;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.ProcessCheck;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceFetcher;
import com.bravonex.baselib.resources.ResourceListener;
import com.bravonex.baselib.resources.ResourcesManager;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerResourceManager extends ResourcesManager {

    private static volatile StickerResourceManager instance;
    /**
     * Set by markListLoaded and never reset within this class; isListLoaded only reports it.
     */
    private boolean listLoaded = false;

    /**
     * Shared by all callers, loaded lazily by getUnlockedPackages, and written back to disk whole
     * by unlockPackage.
     */
    private static HashSet<String> unlockedPackages = new HashSet<>();

    private AtomicBoolean checking = new AtomicBoolean(false);

    private StickerResourceManager() {
        super("sticker_downloaded_list_file");
    }

    /**
     * Double-checked locking; the field is volatile, so the unsynchronized read sees a fully
     * constructed manager.
     */
    public static StickerResourceManager getInstance() {
        if (instance == null) {
            synchronized (StickerResourceManager.class) {
                if (instance == null) {
                    instance = new StickerResourceManager();
                }
            }
        }
        return instance;
    }


    /**
     * Clears only the static reference; the next getInstance builds a fresh manager.
     */
    public void releaseInstance() {
        instance = null;
    }

    @Override
    public File getFileForType(int type) {
        // Maps a type number to the file named "sticker_info" plus that number, so requestStickers
        // ends up with sticker_info1 or sticker_info2.
        return StickerUtils.getInfoFile(type);
    }

    @Override
    protected String getPrefKeyPrefix() {
        return "sticker_check_cycle";
    }

    @Override
    protected String getDefaultUrl() {
        return "sticker";
    }


    @Override
    public LinkedList<StickerInfo> getItems() {
        // With no cache file there is nothing to read, so null is returned and items is left as it
        // is.
        File cacheFile = getCacheFile();
        if (cacheFile == null) {
            return null;
        }

        // Double-checked on the inherited items field under this manager's lock, so concurrent
        // first calls parse the file only once.
        if (items == null) {
            synchronized (this) {
                if (items == null) {
                    String json = StoragePaths.readText(getCacheFile(), "UTF-8");
                    // An empty cache returns null without setting items, so the next call reads
                    // the file again.
                    if (TextUtils.isEmpty(json)) {
                        return null;
                    }
                    List<StickerInfo> parsedStickers = null;
                    try {
                        parsedStickers = new Gson().fromJson(json, new TypeToken<LinkedList<StickerInfo>>() {}.getType());
                    } catch (Exception e) {
                        Log.e("StickerResourceManager", "cannot parse download file from JSON!!! Try to re-construct the file...");
                        // A corrupt cache is rebuilt from the bundled asset. parsedStickers stays
                        // null, so this call returns null and the next call parses the rebuilt
                        // file.
                        initCache();
                    }

                    if (parsedStickers != null) {
                        items = new LinkedList<>();
                        Logger.debug("" + parsedStickers.size());
                        for (StickerInfo sticker : parsedStickers) {
                            // Passing false only requires that the sticker's directory can be
                            // created, not that each archive file is on disk.
                            if (StickerUtils.isStickerReady(sticker, false)) {
                                items.add(sticker);
                            }
                        }
                    }
                }
            }
        }

        return items;
    }

    @Override
    protected String getItemPath(BaseResourcesInfo info) {
        // For stickers the item path the base class asks for is the download path from
        // ResourceUtils.
        return getArchivePath((StickerInfo) info);
    }

    @Override
    protected String getUrlFormat() {
        return StickerUtils.listUrl;
    }


    protected String getArchivePath(StickerInfo sticker) {
        return ResourceUtils.getDownloadPath(sticker);
    }

    @Override
    public boolean accept(BaseResourcesInfo stickerInfo, boolean only_download) {
        return checkArchiveState((StickerInfo) stickerInfo, only_download);
    }

    public boolean checkArchiveState(StickerInfo sticker, boolean skipUnzip) {
        String path = getArchivePath(sticker);
        // The state is stored on the sticker itself, so later readers of archieveState see it
        // without touching the disk.
        sticker.archieveState = StickerUtils.getArchiveState(sticker.versionCode, path, sticker.archivesContent);
        // Only state 2, where every listed archive is present, counts as accepted; 1 (no
        // directory) and 5 (a file missing) do not.
        return sticker.archieveState == 2;
    }

    /**
     * addItem delegates to addDownloaded, which calls super.addItem.
     */
    @Override
    public boolean addItem(BaseResourcesInfo info) {
        return addDownloaded((StickerInfo) info);
    }

    /**
     * Likewise removeAndDelete delegates to removeDownloaded, which calls super.removeAndDelete.
     */
    @Override
    public boolean removeAndDelete(BaseResourcesInfo info) {
        return removeDownloaded((StickerInfo) info);
    }


    @Override
    public void fetchRemote(int type, int mode, int max, boolean isUser, Class parser, final ResourceListener listener) {
        // Adapts the typed StickerResponseParser callback to the caller's listener. isUser is
        // passed on as onlyUnzip, which selects the cache file and the index.
        requestStickers(type, isUser, StickerResponseParser.class, new ResourceListener<StickerResponseParser>() {

            @Override
            public void onSuccess(StickerResponseParser result) {
                if (listener != null) {
                    // A null parser result is reported as an empty StickerInfoList, so a
                    // listener's onSuccess never receives null.
                    listener.onSuccess(result == null ? new StickerInfoList() : result.stickers);
                }
            }

            @Override
            public void onError(int code, Exception exception) {
                if (listener != null) {
                    listener.onError(code, exception);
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


    public boolean addDownloaded(StickerInfo info) {
        return super.addItem(info);
    }

    public boolean removeDownloaded(StickerInfo info) {
        // The delete broadcast below is sent whatever removed is, tagged with the current process
        // name and carrying no package name.
        boolean removed = super.removeAndDelete(info);
        Intent intent = new Intent("ACTION_STICKER_DELETE");
        intent.putExtra("EXTRA_PROC_NAME", ProcessCheck.getProcessName());
        TheApplication.getAppContext().sendBroadcast(intent);
        return removed;
    }

    public void requestStickers(final int type, boolean onlyUnzip, final Class<StickerResponseParser> cls, final ResourceListener<StickerResponseParser> listener) {
        // onlyUnzip true selects cache file sticker_info2 and index 2; false selects sticker_info1
        // and index 1.
        new ResourceFetcher(cls).withListener(listener)
                .withCacheFile(getFileForType(onlyUnzip ? 2 : 1))
                .withFallbackUrl(getDefaultUrl())
                .withPrefKeyPrefix(getPrefKeyPrefix())
                .withIndex(onlyUnzip ? 2 : 1)
                .start(String.format(
                        getUrlFormat(),
                        0,
                        DialogUtils.getCountry(),
                        DialogUtils.getLocale(),
                        DialogUtils.getVersionName(TheApplication.getAppContext()),
                        Build.VERSION.RELEASE), type);
    }

    public static void markDownloaded(StickerInfo sticker, String downloadPath) {
        if (sticker == null) {
            return;
        }
        // State and path are set before the sticker is stored, so the stored entry already reads
        // as downloaded. State 2 is the value checkArchiveState accepts.
        sticker.archieveState = 2;
        sticker.archivesPath = downloadPath;

        // This calls super.addItem on the sticker.
        StickerResourceManager.getInstance().addDownloaded(sticker);

        Intent intent = new Intent("ACTION_STICKER_DOWNLOADED");
        // The package name travels under an extra key equal to the action name, so receivers must
        // read it with that key.
        intent.putExtra("ACTION_STICKER_DOWNLOADED", sticker.packageName);
        intent.putExtra("EXTRA_PROC_NAME", ProcessCheck.getProcessName());
        TheApplication.getAppContext().sendBroadcast(intent);
    }

    public boolean isListLoaded() {
        return listLoaded;
    }

    public void markListLoaded() {
        this.listLoaded = true;
    }

    @Override
    public void initCache() {
        // Reads the bundled asset named "sticker"; when no asset is found, the cache file is left
        // untouched.
        String json = com.bravonex.baselib.resources.ResourceUtils.readAsset("sticker");
        if (json == null) {
            return;
        }

        StickerInfoList list = new StickerInfoList();
        try {
            // Parsed with fromUser false, topicEnable true and index 1, the same index
            // requestStickers uses when onlyUnzip is false.
            list.parseJson(new JSONObject(json), false, true, 1);

            StickerInfoList readyStickers = new StickerInfoList();
            for (StickerInfo stickerInfo : list) {
                // Keeps only entries whose archives are all present on disk and that readyStickers
                // does not already contain. With nothing extracted yet, an empty list is written.
                if (StickerUtils.getArchiveState(stickerInfo.versionCode, ResourceUtils.getDownloadPath(stickerInfo),
                        stickerInfo.archivesContent) == 2 && !readyStickers.contains(stickerInfo)) {
                    readyStickers.add(stickerInfo);
                }
            }

            Gson gson = new Gson();
            String result = gson.toJson(readyStickers);
            Logger.debug("" + readyStickers.size());
            // Overwrites the same cache file that getItems reads.
            StoragePaths.writeText(result, getCacheFile(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void unlockPackage(String pkgName) {
        // The set written here is the in-memory one; entries from the file are in it only after
        // getUnlockedPackages has loaded them.
        unlockedPackages.add(pkgName);
        Gson gson = new Gson();
        StoragePaths.writeText(gson.toJson(unlockedPackages), TheApplication.getApplication().getFileStreamPath("sticker_unlock_file"), "UTF-8");
    }

    public static HashSet<String> getUnlockedPackages() {
        // The file is read only while the set is empty, so once any package is present it is not
        // read again.
        if (unlockedPackages.isEmpty()) {
            File cacheFile = TheApplication.getApplication().getFileStreamPath("sticker_unlock_file");
            String data = cacheFile == null ? null : StoragePaths.readText(cacheFile, "utf-8");
            if (data != null) {
                unlockedPackages = new Gson().fromJson(data, new TypeToken<HashSet<String>>() {
                }.getType());
            }

            // Gson yields null for the JSON literal null, so fall back to an empty set and never
            // hand callers null.
            if (unlockedPackages == null) {
                unlockedPackages = new HashSet<>();
            }
        }
        return unlockedPackages;
    }
}
