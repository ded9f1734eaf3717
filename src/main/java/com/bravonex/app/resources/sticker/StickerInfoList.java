/*
 * Turns a JSON array of sticker objects into StickerInfo items through
 * StickerInfo.parserJson4Sticker, dropping ones that fail to parse and, for dataType 1, packs with
 * archive state 3. Lock states 2 and 6 become 4 and 7 when the package name is in the unlocked set
 * from StickerResourceManager.
 */
package com.bravonex.app.resources.sticker;

import com.bravonex.baselib.resources.JsonInitializable;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerInfoList extends ArrayList<StickerInfo> implements JsonInitializable {

    public StickerInfoList() {
    }

    public void parseArray(JSONArray json, boolean cache, boolean isNetwork, int dataType) {
        if(json == null || json.length() == 0){
            return;
        }

        HashSet<String> unlockedItems = StickerResourceManager.getUnlockedPackages();
        int length = json.length();
        for (int i = 0; i < length; i++) {
            JSONObject obj = json.optJSONObject(i);
            if (null != obj) {
                StickerInfo sticker = StickerInfo.parserJson4Sticker(obj, null, cache);
                if (sticker == null) continue;
                // dataType 1 skips packs already in archive state 3, such as is_local entries.
                if (dataType == 1 && sticker.archieveState == 3) {
                    continue;
                }
                // For example, a pack in lock state 2 whose name is in the unlocked set is added
                // as 4; other lock states are added unchanged.
                switch (sticker.getLockState()) {
                    case 2:
                        if (unlockedItems.contains(sticker.packageName)) {
                            sticker.setLockState(4);
                        }
                        break;
                    case 6:
                        if (unlockedItems.contains(sticker.packageName)) {
                            sticker.setLockState(7);
                        }
                        break;
                }
                add(sticker);
            }
        }
    }

    @Override
    public void parseJson(JSONObject json, boolean cache, boolean isNetwork, int dataType) {
        // The array must sit under "packages"; without it the list stays as it was.
        JSONArray array = json.optJSONArray("packages");
        if (null != array) {
            parseArray(array, cache, isNetwork, dataType);
        }
    }

    public void parseNonNullArray(JSONArray json, boolean cache, boolean isNetwork, int dataType) {
        if(json != null){
            parseArray(json, cache, isNetwork, dataType);
        }

    }

    /**
     * Does nothing; no index is rebuilt for this list.
     */
    public void setIndex(int dataType) {
    }

}
