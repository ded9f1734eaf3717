/*
 * Maps filter packs to directories under the shared resources root and decides whether a pack on
 * disk is complete. Every read, check and deletion works from the path getGroupDir builds.
 * isGroupDownloaded parses the pack's "plugin" JSON and tests that each referenced file exists,
 * deleting the whole directory as soon as something is missing or unreadable. loadFilters picks a
 * parser by whether a "config" file is present. The class also holds the cache file names, the
 * remote URL template and a name-to-drawable lookup for group icons.
 */
package com.bravonex.imagelib.resources.filter;

import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.baselib.resources.ResourceUtils;
import com.bravonex.baselib.util.ApiEndpointsKt;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterFileUtils {
    public static final String filterRootPath;
    public static final String filterUrl;

    static {
        final StringBuilder sb = new StringBuilder();
        sb.append(ResourceUtils.resourcesRoot);
        sb.append("/.filter/");
        // filterRootPath ends with a separator, so getGroupDir can append the package name
        // directly.
        filterRootPath = sb.toString();
        // Built once when the class loads, so the endpoint in use at that moment stays fixed for
        // the process.
        filterUrl = buildFilterUrl();
    }

    /**
     * Build filter info url based on current API endpoint.
     */
    private static String buildFilterUrl() {
        // String.format fills the template's five placeholders in order: new (0 or 1), country,
        // locale, app version and platform version.
        return ApiEndpointsKt.getCdnUrl() +
            "/v2/filter?ml=12&new=%d&country=%s&locale=%s&version=%s&platform=android&platform_version=%s"
            + ApiEndpointsKt.getTestQueryParam();
    }

    /**
     * @param type cache file type
     */
    public static File getInfoFile(final int type) {
        // One private app file per type, named "filter_info" plus the number; the manager passes 1
        // for the regular list and 2 for the pro list.
        return TheApplication.getApplication().getFileStreamPath("filter_info" + type);
    }

    public static String getGroupDir(String packageName, int versionCode) {
        // A null or empty package name yields "", not a path under the root.
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(filterRootPath);
        sb.append(packageName);
        // Example: package "a.b" with version 3 or -3 gives filterRootPath + "a.b3/".
        // Math.abs(Integer.MIN_VALUE) stays negative, so only that value keeps its minus sign.
        sb.append(Math.abs(versionCode));
        sb.append(File.separator);
        return sb.toString();
    }

    /**
     * This is not a pure check: every failing case after the directory test deletes the pack's
     * directory, so a false result usually means the files are gone afterwards.
     */
    public static boolean isGroupDownloaded(FilterGroupInfo groupInfo) {
        if (groupInfo == null) {
            return false;
        }
        final String groupDir = getGroupDir(groupInfo.packageName, groupInfo.versionCode);
        // Checked before anything is read; a missing directory returns false without calling
        // deleteGroup.
        if (!StoragePaths.checkDirectory(groupDir, true)) {
            return false;
        }
        JSONObject pluginInfo = null;
        try {
            final String pluginJson = readPluginJson(groupInfo);
            // Covers both a missing plugin file and a read error, since readPluginJson returns
            // null for each.
            if (TextUtils.isEmpty(pluginJson)) {
                deleteGroup(groupInfo);
                return false;
            }
            pluginInfo = new JSONObject(pluginJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is null here when the plugin text is not valid JSON; the caught exception falls
        // through to this branch.
        if (pluginInfo == null) {
            deleteGroup(groupInfo);
            return false;
        } else {
            final JSONArray itemArray = pluginInfo.optJSONArray("infos");
            if (itemArray == null || itemArray.length() == 0) {
                deleteGroup(groupInfo);
                return false;
            }
            for (int i = 0, sum = itemArray.length(); i < sum; i++) {
                final JSONObject item = itemArray.optJSONObject(i);
                // check for icon
                String path = groupDir + item.optString("icon");
                // When "icon" is absent, optString gives "", so path is the group directory
                // itself, which has already passed the check above.
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (!file.exists()) {
                        deleteGroup(groupInfo);
                        return false;
                    }
                }

                // check for extra
                final JSONObject extra = item.optJSONObject("extra");
                if (extra == null) {
                    continue;
                }
                final Iterator it = extra.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    // Only these five keys name files; any other key in "extra" is not checked.
                    if (key.equals("screen") || key.equals("normal") || key.equals("acv")
                            || key.equals("overlay") || key.equals("lookup")) {
                        path = groupDir + extra.optString(key);
                        if (!TextUtils.isEmpty(path)) {
                            File file = new File(path);
                            if (!file.exists()) {
                                deleteGroup(groupInfo);
                                return false;
                            }
                        }
                    }
                }
            }
            // Reached only when every item's icon and listed extra files exist.
            return true;
        }

    }

    /**
     * Returns null when the plugin file is absent or cannot be read; groupInfo must not be null.
     */
    public static String readPluginJson(FilterGroupInfo groupInfo) {
        String source = null;
        final String groupDir = getGroupDir(groupInfo.packageName, groupInfo.versionCode);
        final File file = new File(groupDir + "plugin");
        if (file.exists()) {
            try {
                source = StoragePaths.readStream(new FileInputStream(file), "utf-8");
            } catch (IOException e) {
            }
        }
        return source;
    }

    public static String readConfigJson(FilterGroupInfo groupInfo) {
        final String groupDir = getGroupDir(groupInfo.packageName, groupInfo.versionCode);
        final File file = new File(groupDir + "config");
        if (file.exists()) {
            try {
                return StoragePaths.readStream(new FileInputStream(file), "utf-8");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public static IFilterInfo[] loadFilters(FilterGroupInfo groupInfo) {
        // A non-empty "config" file marks a chained pack; without one, the pack is parsed as a
        // cloud filter set.
        final boolean isChain = !TextUtils.isEmpty(readConfigJson(groupInfo));
        return isChain ? FilterInfoParser.parseChainFilters(groupInfo)
                : FilterInfoParser.parseCloudFilters(groupInfo);
    }

    public static boolean deleteGroup(FilterGroupInfo groupInfo) {
        String groupDir = getGroupDir(groupInfo.packageName, groupInfo.versionCode);
        File file = new File(groupDir);
        StoragePaths.deleteFile(file);
        // Returns true whatever the deletion did, so callers cannot tell whether any files
        // remained.
        return true;
    }

    public static int getIconResource(String iconName) {
        if (TextUtils.isEmpty(iconName)) {
            return -1;
        }

        // Only "glitter" is matched case-insensitively; the other names must match exactly.
        // Unknown or empty names give -1.
        if (iconName.toLowerCase().equals("glitter")) {
            return R.drawable.photo_noci_puorg_rettilg_retlif;
        } else if (iconName.equals("christmas")) {
            return R.drawable.photo_1_noci_puorg_samtsirhc_retlif;
        } else if (iconName.equals("spooky")) {
            return R.drawable.photo_1_noci_puorg_eifles_retlif;
        }
        return -1;
    }

    /** Whether the pack's downloaded archive is still beside its folder. */
    public static boolean isArchiveDownloaded(FilterGroupInfo groupInfo) {
        // isFile is false both when the archive is missing and when the path is a directory.
        return groupInfo != null && new File(groupInfo.getSavePath()).isFile();
    }
}
