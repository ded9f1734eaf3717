/*
 * Turns a filter group's unpacked JSON file into an IFilterInfo array. parseCloudFilters reads the
 * plugin file, which carries value ranges and string extras; parseChainFilters reads the config
 * file, which carries lists of chain step maps. Both pick names in the device language and put an
 * "Original" entry at index 0, so n parsed filters give n + 1 entries. Both return null on an
 * empty "infos" array, a JSONException or a NullPointerException.
 */
package com.bravonex.imagelib.resources.filter;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.LocalFilterInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterInfoParser {

    public static IFilterInfo[] parseCloudFilters(FilterGroupInfo filterGroupInfo) {
        try {
            String pluginJson = FilterFileUtils.readPluginJson(filterGroupInfo);
            JSONObject object = new JSONObject(pluginJson);
            JSONArray array = object.optJSONArray("infos");
            if (array == null || array.length() == 0) {
                return null;
            }

            int size = array.length();
            IFilterInfo[] iFilters = new IFilterInfo[size];
            // Language code such as "fr", matched against the keys of each filter's "name" object.
            String lang = TheApplication.getApplication().getResources().getConfiguration().locale.getLanguage();
            for (int i = 0; i < size; i++) {
                // A non-object element yields null, and the resulting NullPointerException aborts
                // the whole group.
                JSONObject jsonObject = array.optJSONObject(i);
                CloudFilterInfo filterInfo = new CloudFilterInfo();
                filterInfo.type = jsonObject.optInt("type");
                filterInfo.code = jsonObject.optInt("id");
                filterInfo.fileName = jsonObject.optString("icon");
                JSONObject jsonNames = jsonObject.optJSONObject("name");
                // Falls back to the "default" key, and to an empty string if that is missing too.
                // For example, {"default":"Warm","fr":"Chaud"} gives "Chaud" for fr and "Warm" for
                // de.
                filterInfo.name = jsonNames.optString(lang, jsonNames.optString("default"));
                filterInfo.folder = filterGroupInfo.getPkgName();
                filterInfo.group = filterGroupInfo.versionCode;
                // optDouble returns NaN for a missing or non-numeric key.
                filterInfo.minValue = jsonObject.optDouble("minValue");
                filterInfo.maxValue = jsonObject.optDouble("maxValue");
                filterInfo.defaultValue = jsonObject.optDouble("defaultValue");

                // "extra" is required: without it keys() throws and the method returns null. Each
                // value is stored in its string form, so 0.5 becomes "0.5".
                JSONObject jsonExtra = jsonObject.optJSONObject("extra");
                Iterator<String> keys = jsonExtra.keys();
                Bundle extra = new Bundle();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonExtra.optString(key);
                    extra.putString(key, value);
                }
                filterInfo.extras = extra;
                iFilters[i] = filterInfo;
            }

            IFilterInfo[] newFilters = new IFilterInfo[size + 1];

            CloudFilterInfo original = null;
            // add original filter at start position
            if (!TextUtils.isEmpty(filterGroupInfo.getDecompressedPath())) {
                CloudFilterInfo filterInfo = (CloudFilterInfo) iFilters[0];
                String thumb = filterGroupInfo.getDecompressedPath() + "thumnbnail_ori";
                if (new File(thumb).exists()) {
                    original = new CloudFilterInfo();
                    original.type = 0;
                    original.group = filterInfo.group;
                    // The bundled fallback uses the same code 1024, so both forms of the original
                    // share it.
                    original.code = 1024;
                    original.fileName = "thumnbnail_ori";
                    original.folder = filterInfo.folder;
                    original.name = "Original";
                }
            }

            if (original == null) {
                // Without the thumbnail, the original entry uses a bundled drawable.
                newFilters[0] = new LocalFilterInfo(0, R.drawable.photo_noci_lanigiro_bilegami_ppadior, "Original", 1024);
            } else {
                newFilters[0] = original;
            }

            // Parsed filters shift up one slot: index i moves to i + 1.
            System.arraycopy(iFilters, 0, newFilters, 1, size);
            return newFilters;
        } catch (JSONException|NullPointerException e) {

        }
        return null;
    }

    public static IFilterInfo[] parseChainFilters(FilterGroupInfo filterGroupInfo) {
        try {
            String configJson = FilterFileUtils.readConfigJson(filterGroupInfo);
            JSONObject object = new JSONObject(configJson);
            JSONArray array = object.optJSONArray("infos");
            if (array == null || array.length() == 0) {
                return null;
            }

            int size = array.length();
            IFilterInfo[] iFilters = new IFilterInfo[size];
            String lang = TheApplication.getApplication().getResources().getConfiguration().locale.getLanguage();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                CloudFilterInfo filterInfo = new CloudFilterInfo();
                filterInfo.type = jsonObject.optInt("type");
                filterInfo.code = jsonObject.optInt("id");
                filterInfo.fileName = jsonObject.optString("icon");
                JSONObject jsonNames = jsonObject.optJSONObject("name");
                filterInfo.name = jsonNames.optString(lang, jsonNames.optString("default"));
                filterInfo.folder = filterGroupInfo.getPkgName();
                filterInfo.group = filterGroupInfo.versionCode;

                // "chains" is optional, and leaving it out gives an empty entries list. Each chain
                // element must be an object, or the group fails with a NullPointerException.
                JSONArray chains = jsonObject.optJSONArray("chains");
                filterInfo.entries = new ArrayList<>();
                if (chains != null && chains.length() > 0) {
                    for (int chainIndex = 0; chainIndex < chains.length(); chainIndex++) {
                        JSONObject jsonChain = chains.optJSONObject(chainIndex);
                        Iterator<String> keys = jsonChain.keys();
                        HashMap<String, String> chainMaps = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Values are kept as strings, one map per chain step, in array order.
                            String value = jsonChain.optString(key);
                            chainMaps.put(key, value);
                        }
                        filterInfo.entries.add(chainMaps);
                    }
                }

                iFilters[i] = filterInfo;
            }

            IFilterInfo[] newFilters = new IFilterInfo[size + 1];
            // Unlike in parseCloudFilters, the original here is always the bundled entry.
            newFilters[0] = new LocalFilterInfo(0, R.drawable.photo_noci_lanigiro_bilegami_ppadior, "Original", 1024);
            System.arraycopy(iFilters, 0, newFilters, 1, size);
            return newFilters;
        } catch (JSONException|NullPointerException e) {

        }
        return null;
    }
}
