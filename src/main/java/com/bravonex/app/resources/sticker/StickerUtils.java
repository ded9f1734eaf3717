/*
 * Gathers static helpers for sticker packs: the list request URL, on-disk paths built from package
 * name and version, and checks of whether a pack's archive files are present. It also composes the
 * default sticker list (free crop, downloaded packs, then the built-ins inherited from
 * StickerDefaults). It picks locked packs to promote and writes the remaining candidates to a
 * recent file. Several helpers drop packs StickerResourceManager already holds, so those results
 * depend on its items being loaded.
 */
package com.bravonex.app.resources.sticker;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.bravonex.app.R;
import com.bravonex.app.usage.StickerCountCache;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.resources.ResourceUtils;
import com.bravonex.baselib.util.ApiEndpointsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StickerUtils extends StickerDefaults {


    /**
     * Root for every pack directory and for the recent file. It ends with a slash so names can be
     * appended directly.
     */
    public static final String stickerDir = ResourceUtils.resourcesRoot + "/.sticker/";
    public static final String listUrl = buildListUrl();
    public static final String recentFile = stickerDir + "remain_new_sticker";

    private static int defaultMode = 2;

    /**
     * The template holds one %d and four %s, filled in order by requestStickers: new flag,
     * country, locale, version, platform version.
     */
    private static String buildListUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append(ApiEndpointsKt.getUploadUrl()).append("/v1/sticker?ml=1")
                .append("&new=%d").append("&country=%s").append("&locale=%s").append("&version=%s")
                .append("&platform=android").append("&platform_version=%s").append(ApiEndpointsKt.getTestQueryParam());
        return builder.toString();
    }

    public static File getInfoFile(int type) {
        return TheApplication.getApplication().getFileStreamPath("sticker_info" + type);
    }

    public static StickerInfoList getDefaultStickers() {
        StickerInfoList result = new StickerInfoList();

        Resources resources = TheApplication.getApplication().getResources();
        // Free crop is added first, so it always heads the returned list.
        result.add(new StickerInfo("1", resources.getString(R.string.photo_porceerf_rennaboced), "freeCrop", -1315861, R.string.photo_porc_eerf_tnofnoci, null));

        int j;
        // May be null when no cache exists or it is empty; both loops below guard against that.
        List<StickerInfo> downloaded = StickerResourceManager.getInstance().getItems();

        if (downloaded != null && downloaded.size() > 0) {
            for (j = 0; j < downloaded.size(); j++) {
                if (downloaded.get(j) != null) {
                    // Each time the default list is built, every downloaded pack is marked as seen
                    // in preferences.
                    AppPrefs.getInstance().markSeen(downloaded.get(j).packageName);
                }
            }
        }

        if (downloaded != null && downloaded.size() > 0) {
            for (j = 0; j < downloaded.size(); j++) {
                // The contains check keeps a pack from appearing twice.
                if (downloaded.get(j) != null && !result.contains(downloaded.get(j))) {
                    result.add(downloaded.get(j));
                }
            }
        }
        // The built-in groups come last, after all downloaded packs.
        addBuiltinStickers(result);

        return result;
    }

    public static StickerInfoList pickLockedStickers(StickerInfoList allStickers) {
        if (allStickers == null) {
            return null;
        }
        StickerInfo luckyPurchase = null;
        StickerInfo luckyViewMore = null;
        int minPurchaseCount = -1;
        int minViewMoreCount = -1;
        for (StickerInfo s : allStickers) {
            // Only type 2 packs whose flag is not set in preferences are candidates.
            if (s.type != 2 || AppPrefs.getInstance().isFlagSet(s.packageName)) {
                continue;
            }
            if (s.getLockState() == 2) {
                int count = StickerCountCache.getCount(s.id);
                // -1 means nothing picked yet. The strict less-than keeps the earliest pack on a
                // tie: counts 4, 1, 1 pick the second pack.
                if (minPurchaseCount == -1 || count < minPurchaseCount) {
                    luckyPurchase = s;
                    minPurchaseCount = count;
                }
            } else if (s.getLockState() == 3) {
                int count = StickerCountCache.getCount(s.id);
                if (minViewMoreCount == -1 || count < minViewMoreCount) {
                    minViewMoreCount = count;
                    luckyViewMore = s;
                }
            }
        }
        // Holds at most two packs, the purchase-locked one before the view-more one.
        StickerInfoList result = new StickerInfoList();
        if (luckyPurchase != null) {
            result.add(luckyPurchase);
        }
        if (luckyViewMore != null) {
            result.add(luckyViewMore);
        }

        // Written even when nothing was picked, so the recent file follows the latest call.
        saveRecentFile(allStickers, result);
        return result;
    }

    private static void saveRecentFile(StickerInfoList allStickers, StickerInfoList result) {
        StickerInfoList purchaseExtra = new StickerInfoList();
        // 最多取20个
        int total = 0;
        for (StickerInfo sticker : allStickers) {
            // Skips packs that are not type 2, the ones just picked, and ones already downloaded.
            if (sticker.type != 2
                    || result.contains(sticker)
                    || StickerResourceManager.getInstance().containsItem(sticker)) {
                continue;
            }
            // Order follows allStickers, so the first twenty eligible packs are the ones kept.
            if (total < 20) {
                purchaseExtra.add(sticker);
                total++;
            }
        }

        File stickerDirFile = new File(stickerDir);
        // The recent file lives inside stickerDir, so the directory must exist before the write.
        if (!stickerDirFile.exists()) {
            stickerDirFile.mkdirs();
        }

        Gson gson = new Gson();
        File recentStickersFile = new File(recentFile);
        StoragePaths.writeText(gson.toJson(purchaseExtra), recentStickersFile, "UTF-8");
    }

    /**
     * Never returns null; a missing or empty file gives an empty list.
     */
    public static ArrayList<StickerInfo> loadRecentStickers() {
        ArrayList<StickerInfo> result = new ArrayList<>();
        File cacheFile = new File(recentFile);
        if (cacheFile.exists()) {
            String data = StoragePaths.readText(cacheFile, "utf-8");
            if (!TextUtils.isEmpty(data)) {
                try {
                    // A parse failure leaves the empty list in place, as does JSON "null". Stickers
                    // downloaded since the file was written (as from the store's search, which does
                    // not rewrite it) are left out, as in loadStoredStickers.
                    List<StickerInfo> stored = new Gson().fromJson(data, new TypeToken<ArrayList<StickerInfo>>() {
                    }.getType());
                    for (StickerInfo sticker : stored) {
                        if (!StickerResourceManager.getInstance().containsItem(sticker)) {
                            result.add(sticker);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    public static void storeStickerList(StickerInfoList stickerList) {
        String stickersStr = new Gson().toJson(stickerList);
        // Stores the whole list as one JSON string in preferences, replacing any earlier value.
        AppPrefs.getInstance().setStickerNewsSp(stickersStr);
    }

    public static StickerInfoList loadStoredStickers() {
        String json = AppPrefs.getInstance().getStickerNewsSp();
        // Returns null, not an empty list, when nothing is stored or the JSON is malformed, so
        // callers must handle null.
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                StickerInfoList result = new StickerInfoList();
                List<StickerInfo> stored = null;
                stored = new Gson().fromJson(json, new TypeToken<LinkedList<StickerInfo>>() {}.getType());

                for (StickerInfo sticker : stored) {
                    // Downloaded packs are filtered out when read, so the stored string still
                    // contains them.
                    if (!StickerResourceManager.getInstance().containsItem(sticker)) {
                        result.add(sticker);
                    }
                }
                return  result;
            } catch (JsonSyntaxException e) {
                return null;
            }
        }
    }
    public static String getStickerDir(StickerInfo sticker) {
        if (sticker == null) {
            return null;
        }

        // Package name and version are joined with no separator: package "abc" at version 3 maps
        // to stickerDir + "abc3/".
        return stickerDir + sticker.packageName + sticker.versionCode + File.separator;
    }

    /**
     * Returns null for an empty path or a missing file. Otherwise the caller owns the opened
     * stream and must close it.
     */
    public static InputStream openStream(String archivesPath) throws IOException {
        if (TextUtils.isEmpty(archivesPath)) {
            return null;
        }
        File archivesFile = new File(archivesPath);
        if (archivesFile.exists()) {
            return new FileInputStream(archivesFile);
        }
        return null;
    }

    public static boolean isStickerReady(StickerInfo sticker, boolean doVerify) {
        if (sticker == null) {
            return false;
        }

        // Fails when the pack directory cannot be created.
        if (!StoragePaths.createDirectory(getStickerDir(sticker), true)) {
            return false;
        }

        // Without verification, a directory is enough for a pack to count as ready.
        if (!doVerify) {
            return true;
        }

        return verifyArchives(sticker);
    }

    private static boolean verifyArchives(StickerInfo sticker) {
        String[] archives = sticker.archivesContent;
        // Each failure here (no archive list, an empty name or a missing file) deletes the pack's
        // whole directory before returning false.
        if (archives == null || archives.length <= 0) {
            deleteStickerFiles(sticker);
            return false;
        }

        String dir = getStickerDir(sticker);
        for (String path : archives) {
            if (TextUtils.isEmpty(path)) {
                deleteStickerFiles(sticker);
                return false;
            }

            File pngFile = new File(dir + path);
            if (!pngFile.exists()) {
                deleteStickerFiles(sticker);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true whatever deleteFile did.
     */
    public static boolean deleteStickerFiles(StickerInfo sticker) {
        String path = getStickerDir(sticker);
        File file = new File(path);
        StoragePaths.deleteFile(file);
        return true;
    }

    // 1: no directory yet, 5: an archive file is missing, 2: all archive files present
    public static int getArchiveState(int version, String path, String[] archives) {

        File file;
        int state;
        boolean fail = false;
        int i = 0;
        file = new File(path);
        // A path that is not a directory, whether missing or a plain file, gives 1 before any
        // archive is checked.
        if (!file.isDirectory()) {
            state = 1;
        } else {
            int length = archives.length;
            // Stops at the first missing file. With archives {"a.png","b.png"} and only a.png
            // present, the state is 5. An empty array with the directory present gives 2.
            while (i < length) {
                if (!ResourceUtils.fileExists(path, archives[i])) {
                    fail = true;
                    break;
                }
                i++;
            }
            if (fail) {
                state = 5;
            } else {
                state = 2;
            }
        }

        return state;
    }
}
