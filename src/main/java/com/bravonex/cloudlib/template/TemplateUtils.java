/*
 * Template catalogue helpers that turn server JSON into TemplateInfo objects, save lists back to a
 * JSON file, and install downloaded zip bundles. Parsing goes through parseTemplateInfo, which
 * rejects some entries; filterTemplates then keeps entries by source and a numeric type selector.
 * Installation is a fixed sequence: installArchives reads bundle.json from a download directory
 * and unzips each listed archive into a per-template content directory. It then rewrites
 * bundle.json with the real paths, moves it into the content tree, and rebuilds sub-templates
 * through loadArchiveInfos. parseTemplateInfo calls loadArchiveInfos too, so templates whose
 * bundles are already installed regain their sub-templates when parsed. The favourite helpers act
 * on TemplateManager's selected template, and parseCollageTemplate turns a layout JSON into a
 * TemplateDetail.
 */
package com.bravonex.cloudlib.template;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.baselib.util.PriceFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateUtils {
    /**
     * Root of extracted bundle content. getContentDir appends the encoded template id and material
     * path to it, relying on the trailing slash.
     */
    public static final String CONTENT_DIR = StoragePaths.getRootDir() + "/.Template/content/";
    /**
     * Root for downloads. getDownloadDir appends the id and package name to it.
     */
    public static final String DOWNLOAD_DIR = StoragePaths.getRootDir() + "/.Template/download/";
    /**
     * The only ids for which isKnownTemplateId returns true; it finds them with a linear scan.
     */
    private static final long[] SUPPORTED_TEMPLATE_IDS = {
            2013111302l,
            2013111303l,
            2013111306l,
    };

    /**
     * Reports the manager's in-favourites flag, which saveCurrentTemplate and
     * removeCurrentTemplate set to true and false.
     */
    public static boolean isReady() {
        return TemplateManager.getInstance().isInFavourites();
    }

    /**
     * True only when a template is selected, needs a filter and targets camera preview.
     */
    public static boolean isCameraFilterTemplate() {
        TemplateInfo selectedTemplate = TemplateManager.getInstance().getSelectedTemplate();
        return selectedTemplate != null && selectedTemplate.isNeedFilter() && selectedTemplate.isCameraPreview();
    }

    /**
     * Returns -1 when nothing is selected.
     */
    public static long getCurrentTemplateId() {
        TemplateInfo selectedTemplate = TemplateManager.getInstance().getSelectedTemplate();
        if (selectedTemplate != null) {
            return selectedTemplate.getTemplateId();
        }
        return -1;
    }

    /**
     * With no selected template nothing happens, so the in-favourites flag keeps its previous
     * value.
     */
    public static void saveCurrentTemplate() {
        TemplateInfo selectedTemplate = TemplateManager.getInstance().getSelectedTemplate();
        if (selectedTemplate != null) {
            TemplateManager.getInstance().addFavourite(selectedTemplate);
            TemplateManager.getInstance().setInFavourites(true);
        }
    }

    /**
     * Mirrors saveCurrentTemplate; with no selection the flag is left unchanged.
     */
    public static void removeCurrentTemplate() {
        TemplateInfo selectedTemplate = TemplateManager.getInstance().getSelectedTemplate();
        if (selectedTemplate != null) {
            TemplateManager.getInstance().removeFavourite(selectedTemplate);
            TemplateManager.getInstance().setInFavourites(false);
        }
    }

    public static boolean isKnownTemplateId(final long templateId) {
        for (long id : SUPPORTED_TEMPLATE_IDS) {
            if (id == templateId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passing fromCamera false and type -1 keeps every template that parseTemplateInfo accepts.
     */
    public static List<TemplateInfo> parseTemplates(String json) {
        return parseTemplatesFiltered(json, false, -1);
    }

    /**
     * Expects an object whose "data" key holds the template array. Returns null for empty input,
     * malformed JSON or a missing or non-array "data", because filterTemplates returns null for a
     * null array.
     */
    public static List<TemplateInfo> parseTemplatesFiltered(String json, boolean fromCamera, int type) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return filterTemplates(new JSONObject(json).optJSONArray("data"), fromCamera, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as parseTemplatesFiltered, but the array sits at data.packages. A missing "data" object
     * throws a NullPointerException, which the catch turns into null.
     */
    public static List<TemplateInfo> parseTemplatePackages(final String json, boolean fromCamera, int type) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return filterTemplates(new JSONObject(json).optJSONObject("data").optJSONArray("packages"), fromCamera, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Entries that are not objects, or that parseTemplateInfo rejects, are dropped. From the
     * camera every accepted entry is kept. Otherwise type 0 keeps value type 4, type 1 keeps value
     * type 0 or product types, type 2 keeps value types 0 and 4 or product types, and -1 keeps
     * everything. Any other type gives an empty list. Example: entries of value type 0, 4 and a
     * non-product 7 with type 1 leave only the first.
     */
    public static List<TemplateInfo> filterTemplates(final JSONArray templates, boolean fromCamera, int type) {
        if (templates == null) {
            return null;
        }
        List<TemplateInfo> list = new ArrayList<>();
        for (int index = 0; index < templates.length(); index++) {
            TemplateInfo info = parseTemplateInfo(templates.optJSONObject(index), fromCamera);
            if (info != null) {
                if (fromCamera) {
                    list.add(info);
                    continue;
                }

                if (type == 0) {
                    if (info.getValueType() == 4) {
                        list.add(info);
                    }
                } else if (type == 1) {
                    if (info.getValueType() == 0 || ResourceStateUtils.isProductType(info)) {
                        list.add(info);
                    }
                } else if (type == 2) {
                    if (info.getValueType() == 0 || info.getValueType() == 4 || ResourceStateUtils.isProductType(info)) {
                        list.add(info);
                    }
                } else if (type == -1) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    public static TemplateInfo parseTemplateInfo(final JSONObject templateJson, boolean fromCamera) {
        if (templateJson == null) {
            return null;
        }
        // optDouble yields NaN for a missing or non-numeric key. A poster_version of 0 or NaN
        // falls back to "version", and NaN there becomes 0. Example: no poster_version and version
        // 3.5 gives 3.5.
        float version = (float) templateJson.optDouble("poster_version");
        if (version == 0 || Float.isNaN(version)) {
            version = (float) templateJson.optDouble("version");
            if (Float.isNaN(version)) {
                version = 0;
            }
        }
        boolean needFilter = templateJson.optBoolean("needFilter");
        // toCameraPreview defaults to true when absent, while needFilter defaults to false.
        boolean cameraPreview = templateJson.optBoolean("toCameraPreview", true);
        // Versions above 5.0 are rejected; 5.0 itself passes.
        if (version > 5.0f) {
            return null;
        }
        // From the camera, templates that need a filter and go to camera preview are rejected.
        if (cameraPreview && needFilter && fromCamera) {
            return null;
        }
        // A template with needFilter set is rejected whatever the source when the config lacks
        // filter support.
        if (needFilter && !com.bravonex.cloudlib.CloudSettings.instance.getConfig().isSupportFilter()) {
            return null;
        }

        TemplateInfo info = new TemplateInfo();
        info.setPosterVersion(version);
        info.setNeedFilter(needFilter);
        info.setTemplateId(templateJson.optLong("id"));
        // The string id mirrors the numeric one. parseTemplateMap keys templates by it, and
        // parseCategory looks them up with the category's id strings.
        info.id = String.valueOf(info.getTemplateId());
        info.setPreviewWidth(templateJson.optInt("width"));
        info.setPreviewHeight(templateJson.optInt("height"));
        String iconUrlKey;
        // "icon" is preferred; an empty or missing icon falls back to "url". The name and path
        // keys below use the same empty-then-fallback rule.
        if (TextUtils.isEmpty(templateJson.optString("icon"))) {
            iconUrlKey = "url";
        } else {
            iconUrlKey = "icon";
        }
        info.setLogoUrl(templateJson.optString(iconUrlKey));
        info.setCameraPreview(cameraPreview);
        info.setPreviewUrl(templateJson.optString("cover"));
        info.setDetailUrl(templateJson.optString("banner"));

        String nameKey;
        if (TextUtils.isEmpty(templateJson.optString("name"))) {
            nameKey = "templateName";
        } else {
            nameKey = "name";
        }
        info.setPackageName(templateJson.optString(nameKey));

        String archivesPathKey;
        if (TextUtils.isEmpty(templateJson.optString("path"))) {
            archivesPathKey = "downloadUrl";
        } else {
            archivesPathKey = "path";
        }
        // The archive URL comes from "path", or from "downloadUrl" when path is empty or missing.
        info.setArchivesUrl(templateJson.optString(archivesPathKey));
        info.price = templateJson.optString("price");
        // localPrice is derived from the raw price string; both are kept.
        info.localPrice = PriceFormatter.format(info.price);
        info.product_id = templateJson.optString("product_id");
        info.setValueType(templateJson.optInt("type"));
        info.archivesSize = templateJson.optInt("pkg_size");
        // needLock is stored through setAnimated, and saveTemplateList writes it back under
        // needLock.
        info.setAnimated(templateJson.optBoolean("needLock"));
        info.downLoadTime = templateJson.optLong("download_time");
        // Product types take lock state 3. Otherwise value type 0 gives 2 and value type 4 gives
        // 1; any other value type leaves the lock state as TemplateInfo initialises it.
        if (ResourceStateUtils.isProductType(info)) {
            info.setLockState(3);
        } else {
            switch (info.getValueType()) {
                case 0:
                    info.setLockState(2);
                    break;
                case 4:
                    info.setLockState(1);
                    break;
            }
        }
        JSONObject previewJson = templateJson.optJSONObject("preview");
        if (previewJson != null) {
            String baseUrl = previewJson.optString("base_url");
            // The raw, still-encoded base_url is kept in description, which saveTemplateList
            // writes back so that reparsing decodes it again. The decoded copy is used only to
            // build the tag URLs.
            info.description = baseUrl;

            int count = previewJson.optInt("count");
            if (!TextUtils.isEmpty(baseUrl) && count > 0) {
                // If decoding fails, the whole template is discarded, not just its previews.
                try {
                    baseUrl = URLDecoder.decode(baseUrl, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }

                info.tags = new String[count];
                for (int index = 0; index < count; index++) {

                    // zero-pad numbers below 10
                    String fmt = index < 9 ? "%s%02d.png" : "%s%d.png";
                    // The index is 1-based. Example: base "p/" and count 12 gives "p/01.png"
                    // through "p/09.png", then "p/10.png" to "p/12.png".
                    info.tags[index] = String.format(Locale.US, fmt, baseUrl, index + 1);
                }

                if (count > 0) {
                    // tags was filled just above, so getContentDir can build a path. Sub-templates
                    // stay null unless a bundle.json is already installed for this template.
                    info.subTemplates = loadArchiveInfos(info);
                }
            }
        }

        return info;
    }

    /**
     * Fields are written under the keys parseTemplateInfo reads first, wrapped in "data" by
     * saveMapsToFile, so parseTemplates can read a saved file back. A null list does nothing; an
     * empty list deletes the file.
     */
    public static void saveTemplateList(List<TemplateInfo> templateInfos, final String fileName) {
        if (templateInfos == null) {
            return;
        }
        ArrayList<Map<?, ?>> maps = new ArrayList<>(templateInfos.size());
        for (TemplateInfo info : templateInfos) {
            Map map = new HashMap();
            map.put("poster_version", info.getPosterVersion());
            map.put("needFilter", info.isNeedFilter());
            map.put("toCameraPreview", info.isCameraPreview());
            map.put("id", info.getTemplateId());
            map.put("width", info.getPreviewWidth());
            map.put("height", info.getPreviewHeight());
            map.put("icon", info.getLogoUrl());
            map.put("name", info.getPackageName());
            map.put("path", info.getArchivesUrl());
            map.put("price", info.price);
            map.put("product_id", info.product_id);
            map.put("type", info.getValueType());
            map.put("pkg_size", info.archivesSize);
            map.put("needLock", info.isAnimated());
            map.put("download_time", info.downLoadTime);
            map.put("cover", info.getPreviewUrl());
            // Preview data is written only when tags exist, with count taken from the tags length.
            if (hasPreview(info)) {
                HashMap<String, Object> previewMap = new HashMap<>();
                previewMap.put("base_url", info.description);
                previewMap.put("count", info.tags.length);
                map.put("preview", previewMap);
            }

            maps.add(map);
        }
        saveMapsToFile(maps, fileName);
    }

    /**
     * Work runs on a single executor, so saves run one after another in submission order, off the
     * caller's thread. This method returns before the file is written.
     */
    private static void saveMapsToFile(final ArrayList<Map<?, ?>> maps, final String fileName) {
        com.bravonex.baselib.common.ThreadPools.SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The file lives in the .Template directory beside content/ and download/. The
                // directory is created only when there is something to write.
                File dir = new File(StoragePaths.getRootDir() + "/.Template");
                File file = new File(dir, fileName);
                if (maps.isEmpty()) {
                    file.delete();
                } else {
                    HashMap<String, ArrayList<Map<?, ?>>> feedbackMap = new HashMap<>();
                    feedbackMap.put("data", maps);
                    // Gson throws on NaN or infinite floats by default; this builder writes them
                    // instead.
                    Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
                    String json = gson.toJson(feedbackMap);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    StoragePaths.writeString(json, file, "utf-8");
                }
            }
        });
    }

    /**
     * Reads a file's lines and joins them without line separators.
     *
     * @return the text, or null if the file is missing, empty or unreadable
     */
    public static String readFileText(final String filePath) {
        StringBuilder buffer = new StringBuilder();
        File file = new File(filePath);
        BufferedReader br = null;

        try {
            // Missing and zero-length files both give null, never an empty string.
            if (!file.exists() || file.length() <= 0) {
                return null;

            }
            // FileReader decodes with the platform default charset.
            br = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }

            return buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e1) {

                }
            }
        }
        return null;
    }

    /**
     * Reads the catalogue bundled in the app's assets at templates/info. Lines are joined without
     * separators, and null is returned when the asset cannot be opened or read.
     */
    public static String readAssetTemplateInfo(Context context) {
        StringBuilder buffer = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("templates" + "/" + "info")));
            String line = null;
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }

            return buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e1) {
                }
            }
        }
        return null;
    }

    // CONTENT_DIR/<encoded template id>/<encoded material path>/
    public static String getContentDir(final TemplateInfo info, final String materialPath) {
        // Returns null without preview tags or with an empty material path. Callers pass
        // "bundle.json" as the material path, which names a directory; loadArchiveInfos then looks
        // for a bundle.json file inside it.
        if (info == null || !hasPreview(info)) {
            return null;
        }

        if (!TextUtils.isEmpty(materialPath)) {
            return CONTENT_DIR + StoragePaths.toDirName(String.valueOf(info.getTemplateId())) + File.separator + StoragePaths.toDirName(materialPath) + File.separator;
        }
        return null;
    }

    public static String getDownloadDir(final TemplateInfo info) {
        if (info == null) {
            return null;
        } else {
            // No separator sits between id and name, and the name is not encoded. Example: id 42
            // and name "Foo" gives DOWNLOAD_DIR + "42Foo/".
            return DOWNLOAD_DIR + info.getTemplateId() + info.getPackageName() + File.separator;
        }
    }

    /**
     * Entry names are appended to destDir as strings, so destDir must end with a separator;
     * getContentDir results do. If any exception occurs, the method returns false and deletes the
     * zip file itself; files already extracted stay, and installArchives removes them.
     */
    public static boolean unzipFile(String zipFilePath, String destDir) {
        boolean success = true;
        ZipFile zip = null;
        try {
            String outPath;

            new File(destDir).mkdirs();
            String canonicalDest = new File(destDir).getCanonicalPath() + File.separator;
            zip = new ZipFile(zipFilePath);
            for (Enumeration entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                // skip entries that would land outside the destination directory
                if (!new File(destDir + zipEntryName).getCanonicalPath().startsWith(canonicalDest)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    //directory,no need unzip.
                    outPath = destDir + zipEntryName;
                    File dir = new File(outPath);
                    dir.mkdirs();
                } else {
                    //file,unzip.
                    outPath = destDir + zipEntryName;
                    File file = new File(outPath);
                    // Parent directories are not created here, so a file entry can be written only
                    // into destDir or into a directory made by an earlier directory entry.
                    // Otherwise opening the stream throws and the whole unzip returns false.
                    FileOutputStream fos = new FileOutputStream(file);
                    InputStream in = null;
                    try {
                        byte[] buf = new byte[1024];
                        int len = 0;
                        in = zip.getInputStream(entry);
                        while ((len = in.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            fos.flush();
                        }
                    } finally {
                        // The nested finally closes the entry stream even if closing the output
                        // stream throws.
                        try {
                            fos.close();
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            success = false;
            StoragePaths.delete(new File(zipFilePath));
            e.printStackTrace();
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                }
            }

        }
        return success;
    }

    /**
     * dir is the download directory holding bundle.json and the archives it lists. info must have
     * preview tags, since getContentDir returns null otherwise. Returns false for a null info, a
     * dir that is a file, a missing bundle.json or an empty package list. On success the download
     * directory is deleted.
     */
    public static boolean installArchives(TemplateInfo info, String dir) {
        if (info == null) {
            return false;
        }
        File directory = new File(dir);
        if (directory.isFile()) {
            return false;
        }

        File bundleInfoFile = new File(dir, "bundle.json");
        if (!bundleInfoFile.exists()) {
            return false;
        }

        String bundleInfoString = readFileText(bundleInfoFile.getPath());
        ArrayList<Map<?, ?>> packageList = parsePackageList(bundleInfoString);
        // parsePackageList also returns null when any listed package lacks a filename.
        if (packageList == null || packageList.size() == 0) {
            return false;
        }

        boolean success = true;
        for (int index = 0, count = packageList.size(); index < count; index++) {
            Map map = packageList.get(index);
            String filename = String.valueOf(map.get("filename"));
            File file = new File(dir, filename);
            if (file.exists()) {
                String path = getContentDir(info, filename);
                // Each archive extracts into its own content directory, named from the encoded
                // filename under the template's id directory.
                success = unzipFile(file.getPath(), path);
                if (success) {
                    // save the real dir name
                    map.put("archivesPath", path);
                } else {
                    // A failed unzip removes that archive's content directory and stops the loop;
                    // the check below then deletes the download directory.
                    StoragePaths.delete(new File(path));
                    break;
                }
            } else {
                // A listed archive missing from disk deletes the whole download directory and
                // aborts at once.
                StoragePaths.delete(new File(dir));
                return false;
            }
        }

        if (!success) {
            // clear the download directory
            StoragePaths.delete(new File(dir));
            return false;
        }

        // save bundle info json file
        savePackageList(packageList, bundleInfoFile.getPath());

        // The move must come before the download directory is deleted below, because bundle.json
        // still lives there.
        File contentFolder = new File(getContentDir(info, "bundle.json"));
        if (!contentFolder.exists()) {
            contentFolder.mkdirs();
        }
        bundleInfoFile.renameTo(new File(contentFolder, "bundle.json"));

        // now clear download directory
        StoragePaths.delete(new File(dir));

        // Sub-templates are rebuilt from the moved bundle.json, so each child gets its extraction
        // path.
        info.subTemplates = loadArchiveInfos(info);
        return success;
    }

    /**
     * Returns null when info has no preview tags, bundle.json is missing or unreadable, or it
     * lists no valid packages. The casts hold because parsePackageList stores Long ids, Integer
     * sizes and String names and paths. Children take logo URLs from the tags by index. Example:
     * three packages with two tags leave the third child without a logo.
     */
    public static TemplateInfo[] loadArchiveInfos(TemplateInfo info) {
        if (info == null) {
            return null;
        }
        String bundleInfoPath = getContentDir(info, "bundle.json");
        if (TextUtils.isEmpty(bundleInfoPath)) {
            return null;
        }
        File file = new File(bundleInfoPath, "bundle.json");
        String bundleInfoString = readFileText(file.getPath());
        ArrayList<Map<?, ?>> packageList = parsePackageList(bundleInfoString);
        if (packageList == null) {
            return null;
        }

        int size = packageList.size();
        if (size == 0) {
            return null;
        }

        TemplateInfo[] subInfos = new TemplateInfo[packageList.size()];
        String[] picUrls = info.getTags();
        for (int index = 0; index < size; index++) {
            Map<?, ?> map = packageList.get(index);
            TemplateInfo child = new TemplateInfo();
            child.setTemplateId((Long) map.get("id"));
            child.label = (String) map.get("filename");
            child.setPreviewWidth((Integer) map.get("width"));
            child.setPreviewHeight((Integer) map.get("height"));
            child.setPackageName((String) map.get("name"));
            child.archivesPath = (String) map.get("archivesPath");
            if (picUrls != null && index < picUrls.length) {
                child.setLogoUrl(picUrls[index]);
            }
            subInfos[index] = child;
        }
        return subInfos;
    }

    /**
     * Expects an object with a "packages" array. Returns null for empty input, malformed JSON, an
     * empty array, or when any entry lacks a filename, which rejects the whole list. A missing
     * archivesPath is stored as an empty string.
     */
    public static ArrayList<Map<?, ?>> parsePackageList(String bundleInfoString) {
        if (TextUtils.isEmpty(bundleInfoString)) {
            return null;
        }
        try {
            JSONObject bundleInfo = new JSONObject(bundleInfoString);
            JSONArray archives = bundleInfo.optJSONArray("packages");
            int size = archives.length();
            if (size <= 0) {
                return null;
            }

            ArrayList<Map<?, ?>> list = new ArrayList<>();
            for (int index = 0; index < size; index++) {
                JSONObject arch = archives.optJSONObject(index);
                Map map = new HashMap();
                String filename = arch.optString("filename");
                if (TextUtils.isEmpty(filename)) {
                    return null;
                }
                map.put("id", arch.optLong("id"));
                map.put("filename", filename);
                map.put("height", arch.optInt("height"));
                map.put("width", arch.optInt("width"));
                map.put("name", arch.optString("name"));
                map.put("archivesPath", arch.optString("archivesPath"));
                list.add(map);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wraps the list under "packages", the shape parsePackageList reads. Returns false only when
     * the path is a directory; otherwise it returns true after writing.
     */
    public static boolean savePackageList(ArrayList<Map<?, ?>> list, String path) {
        File bundleFile = new File(path);
        if (bundleFile.isDirectory()) {
            return false;
        }

        Map<String, ArrayList<Map<?, ?>>> map = new HashMap<>();
        map.put("packages", list);
        String bundleString = new Gson().toJson(map);
        if (!bundleFile.exists() && bundleFile.getParentFile() != null) {
            bundleFile.getParentFile().mkdirs();
        }
        StoragePaths.writeString(bundleString, bundleFile, "utf-8");
        return true;
    }

    /**
     * The bundle.json directory's parent is the template's id directory, so deleting it removes
     * every extracted archive of the template. Returns false without preview tags or when nothing
     * is installed.
     */
    public static boolean removeBundleDir(TemplateInfo info) {
        if (info == null || !hasPreview(info)) {
            return false;
        }

        File bundleDir = new File(getContentDir(info, "bundle.json"));
        if (!bundleDir.exists()) {
            return false;
        }

        StoragePaths.delete(bundleDir.getParentFile());
        return true;
    }

    /**
     * getContentDir requires this, so content paths exist only for templates with at least one
     * preview tag.
     */
    public static boolean hasPreview(TemplateInfo info) {
        if (info == null) {
            return false;
        }
        return !(info.tags == null || info.tags.length == 0);
    }

    /**
     * Expects data.packages to hold the templates and data.tags the categories, which refer to
     * templates by id string. Any exception, such as a missing "data" object, gives null.
     */
    public static List parseTagData(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json).optJSONObject("data");
            Map templates = parseTemplateMap(jsonObject.optJSONArray("packages"));
            return parseCategories(jsonObject.optJSONArray("tags"), templates);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rejected templates are absent from the map, so categories skip them. With duplicate ids the
     * later template wins.
     */
    public static Map parseTemplateMap(JSONArray templates) {
        if (templates == null) {
            return null;
        }
        Map<String, TemplateInfo> map = new HashMap<>();
        for (int i = 0, size = templates.length(); i < size; i++) {
            TemplateInfo template = parseTemplateInfo(templates.optJSONObject(i), false);
            if (template != null) {
                map.put(template.id, template);
            }
        }
        return map;
    }

    /**
     * A null categories array gives null; non-object entries are skipped.
     */
    public static List<TemplateGroup> parseCategories(JSONArray categories, Map<String, TemplateInfo> templateMap) {
        if (categories == null) {
            return null;
        }
        List<TemplateGroup> list = new ArrayList<>();
        for (int i = 0; i < categories.length(); i++) {
            TemplateGroup group = parseCategory(categories.optJSONObject(i), templateMap);
            if (group != null) {
                list.add(group);
            }
        }
        return list;
    }

    /**
     * getString turns numeric ids into strings, for example 42 into "42", matching
     * TemplateInfo.id. Unknown ids and non-string entries are skipped, and a group with no
     * matching templates is still returned.
     */
    private static TemplateGroup parseCategory(JSONObject category, Map<String, TemplateInfo> map) {
        if (category == null) {
            return null;
        }
        List<TemplateInfo> templates = new ArrayList<>();
        int id = category.optInt("id");
        String name = category.optString("name");
        int position = category.optInt("position");
        JSONArray packages = category.optJSONArray("packages");
        if (packages != null && packages.length() > 0) {
            final int count = packages.length();
            for (int i = 0; i < count; i++) {
                try {
                    TemplateInfo template = map.get(packages.getString(i));
                    if (template != null) {
                        templates.add(template);
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        return new TemplateGroup(id, name, position, templates);
    }

    /**
     * templateName, innerBorder, outerBorder, cornerRadius and scale are required; a missing one
     * throws JSONException to the caller. Any failure parsing custom_layout is ignored and leaves
     * the layout null.
     */
    public static TemplateDetail parseCollageTemplate(String jsonString, String baseUrl) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        String name = jsonObject.getString("templateName");
        float inner = (float) jsonObject.getDouble("innerBorder");
        float outer = (float) jsonObject.getDouble("outerBorder");
        float radius = (float) jsonObject.getDouble("cornerRadius");
        float scale = (float) jsonObject.getDouble("scale");
        String customLayoutString = jsonObject.optString("custom_layout");
        List<CustomLayoutItem> customLayout = null;
        if (!TextUtils.isEmpty(customLayoutString)) {
            try {
                Type listType = new TypeToken<ArrayList<CustomLayoutItem>>() {
                }.getType();
                Gson gson = new Gson();
                customLayout = (List<CustomLayoutItem>) gson.fromJson(customLayoutString, listType);
            } catch (Throwable ignored) {
            }

        }
        if (customLayout != null) {
            for (CustomLayoutItem item : customLayout) {
                if (TextUtils.isEmpty(baseUrl)) {
                    item.setPath(item.getPath());
                } else {
                    // Custom layout paths get a "/" between baseUrl and the path, unlike the mask
                    // and filter paths below.
                    item.setPath(baseUrl + "/" + item.getPath());
                }
            }
        }
        // A missing or null grid leaves count at 9 and every per-cell list null.
        boolean hasGrids = !jsonObject.isNull("grid");
        JSONArray array = null;
        if (hasGrids) {
            array = jsonObject.getJSONArray("grid");
        }

        List<String> masks = null;
        int count = 9;
        List<List<String>> lines = null;
        List<Float> scales = null;
        List<Float> rotates = null;
        List<TemplateDetail.TemplateOffsetItem> offsets = null;
        List<TemplateDetail.TemplateTextItem> filterItems = null;
        // scales, rotates, offsets, lines and filterItems each get one entry per cell, with null
        // placeholders, so index i matches cell i. masks gets an entry only for cells with a
        // non-blank mask, so its indexes need not match the cells.
        if (array != null && array.length() != 0) {
            final int size = array.length();
            count = size;
            masks = new ArrayList<>(size);
            lines = new ArrayList<>(size);
            scales = new ArrayList<>(size);
            rotates = new ArrayList<>(size);
            offsets = new ArrayList<>(size);
            filterItems = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                JSONObject object = array.getJSONObject(i);
                if (!object.isNull("mask")) {
                    String maskPath = object.getString("mask");
                    // A blank mask adds nothing, and the literal "null" is kept as it is. Other
                    // masks are prefixed with baseUrl and no separator; for example, base "a/" and
                    // "m.png" give "a/m.png".
                    if (maskPath.trim().equals("")) {

                    } else if ("null".equals(maskPath)) {
                        masks.add(maskPath);
                    } else {
                        masks.add(baseUrl + maskPath);
                    }
                }

                double cellScale = object.optDouble("scale");
                // A missing or non-numeric scale or rotation is stored as null rather than 0.
                scales.add(Double.isNaN(cellScale) ? null : (float) cellScale);
                double cellRotate = object.optDouble("rotate");
                rotates.add(Double.isNaN(cellRotate) ? null : (float) cellRotate);

                JSONArray offsetArray = object.optJSONArray("offset");
                TemplateDetail.TemplateOffsetItem offsetItem = null;
                if (offsetArray != null) {
                    // An offset needs at least two numeric entries; otherwise this cell's
                    // placeholder is null.
                    if (offsetArray.length() >= 2) {
                        double x = offsetArray.optDouble(0);
                        double y = offsetArray.optDouble(1);
                        if (!Double.isNaN(x) && !Double.isNaN(y)) {
                            offsetItem = new TemplateDetail.TemplateOffsetItem();
                            offsetItem.offsetX = (float) x;
                            offsetItem.offsetY = (float) y;
                        }
                    }
                }
                offsets.add(offsetItem);


                // points is required; a missing array throws and aborts the whole parse. Each
                // point keeps its first two values as "x#y", for example [0.5, 1] becomes "0.5#1".
                JSONArray pointArrays = object.getJSONArray("points");
                List<String> cellPoints = new ArrayList<>();
                for (int j = 0, length = pointArrays.length(); j < length; j++) {
                    JSONArray point = pointArrays.getJSONArray(j);
                    cellPoints.add(point.getString(0) + '#' + point.getString(1));
                }
                lines.add(cellPoints);

                TemplateDetail.TemplateTextItem filterItem = null;
                // filter_name is kept raw, while each file field is prefixed directly with
                // baseUrl.
                if (!object.isNull("filter")) {
                    JSONObject filterObject = object.getJSONObject("filter");
                    if (filterObject != null) {
                        filterItem = new TemplateDetail.TemplateTextItem();
                        if (!filterObject.isNull("filter_name")) {
                            filterItem.filterName = filterObject.getString("filter_name");
                        }

                        if (!filterObject.isNull("acv")) {
                            filterItem.acvPath = baseUrl + filterObject.getString("acv");
                        }

                        if (!filterObject.isNull("material")) {
                            filterItem.materialPath = baseUrl + filterObject.getString("material");
                        }

                        if (!filterObject.isNull("screen")) {
                            filterItem.screenPath = baseUrl + filterObject.getString("screen");
                        }
                    }

                }
                filterItems.add(filterItem);

            }
        }

        TemplateDetail detail = new TemplateDetail();
        detail.title = name;
        // Masks are stored in fonts, offsets in points, filter items in texts and point lists in
        // lineGroups. The scale is stored as its absolute value.
        detail.lineGroups = lines;
        detail.fonts = masks;
        detail.count = count;
        detail.points = offsets;
        detail.rotates = rotates;
        detail.scales = scales;
        detail.texts = filterItems;
        detail.scale = Math.abs(scale);
        detail.innerBorder = inner;
        detail.outerBorder = outer;
        detail.cornerRadius = radius;
        return detail;
    }

}
