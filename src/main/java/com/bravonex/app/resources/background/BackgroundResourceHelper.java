/*
 * Locates background packages on disk and checks whether an unpacked package can be used. Paths
 * come from a fixed root under the shared resources folder, with one folder per package name and a
 * thumbnail subfolder inside it. The two list URLs are format strings, and callers fill in their
 * placeholders. checkArchive reads a version record from the package folder and compares it with
 * the wanted version. It then confirms that each listed content file exists in both the folder and
 * its thumbnail subfolder.
 */
package com.bravonex.app.resources.background;

import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.baselib.resources.ResourceUtils;
import com.bravonex.baselib.util.ApiEndpointsKt;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundResourceHelper {

    /**
     * Names an app-private file by appending the checksum to a fixed prefix, so each checksum gets
     * its own file; checksum 42 gives "background_info42".
     */
    public static File getInfoFile(int checksum) {
        return TheApplication.getApplication()
                .getFileStreamPath("background_info" + checksum);
    }

    public static String getPackageDir(String packageName) {
        // The trailing separator lets callers append a file name directly to the result.
        return BASE_DIR + packageName + File.separator;
    }

    public final static String BASE_DIR = ResourceUtils.resourcesRoot + "/.background/"; // 原图
    public final static String THUMBNAIL_DIR = File.separator + "thumbnail"; // 缩略图
    /**
     * The five placeholders, in order, are the new flag as an integer, country, locale, app
     * version and platform version. The paged form adds page number and page size as two more
     * integers.
     */
    public final static String LIST_URL = ApiEndpointsKt.getApiUrl() + "/v1/background?ml=2" +
            "&new=%d&country=%s&locale=%s&version=%s&platform=android&platform_version=%s" + ApiEndpointsKt.getTestQueryParam();
    public final static String LIST_URL_PAGED = ApiEndpointsKt.getApiUrl() + "/v1/background?ml=2" +
            "&new=%d&country=%s&locale=%s&version=%s&platform=android&platform_version=%s&page=%d&pagesize=%d" + ApiEndpointsKt.getTestQueryParam();

    // 返回 1 无效, 2 就绪, 4 可更新, 5 文件缺失
    public static int checkArchive(int versionCode, String decompressedPath, String[] contentFileList) {
        // Stays 1 when the folder is missing, when the data file is missing, or when the record is
        // empty or not valid JSON.
        int ret = 1;
        File dir = new File(decompressedPath);
        if (dir.isDirectory()) {
            File keyFile = new File(decompressedPath, "data");
            if (keyFile.exists()) {
                String versionData = StoragePaths.readString(keyFile, "UTF-8");
                if (!TextUtils.isEmpty(versionData)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(versionData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        int localVerCode = jsonObject.optInt("version");
                        // A local version equal to or newer than the wanted one counts as current.
                        // Local 3 against wanted 2 is ready unless a file is missing; local 1
                        // against wanted 2 gives 4.
                        if (localVerCode >= versionCode) {
                            ret = 2;
                            // An empty content list leaves the result at 2, because nothing is
                            // checked.
                            for (String file : contentFileList) {
                                if (!ResourceUtils.fileExists(decompressedPath, file)
                                        || !ResourceUtils.fileExists(decompressedPath + THUMBNAIL_DIR, file)) {
                                    ret = 5;
                                    break;
                                }
                            }
                        } else {
                            ret = 4;
                        }
                    }
                }
            }
        }
        return ret;
    }
}
