/*
 * Turns a server reply into a sticker list and a tag list, both read from the reply's "data"
 * object, and then sets the list's index in every case.
 */
package com.bravonex.app.resources.sticker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.bravonex.baselib.resources.JsonInitializable;

public class StickerResponseParser implements JsonInitializable {

    public ArrayList<StickerTagInfo> tags;
    public StickerInfoList stickers = new StickerInfoList();

    @Override
    public void parseJson(JSONObject jsonObject, boolean fromUser, boolean topicEnable, int index) {
        // Without a "data" object, stickers stays an empty list and tags stays null, but
        // loadStickers still runs.
        JSONObject dataObj = jsonObject.optJSONObject("data");
        if (dataObj != null) {
            this.stickers.parseJson(dataObj, fromUser, topicEnable, index);
            JSONArray tagsObj = dataObj.optJSONArray("tags");
            this.tags = parseTags(tagsObj);
        }
        loadStickers(index);
    }

    public void loadStickers(int index) {
        // Applies the request index to the whole list after parsing.
        this.stickers.setIndex(index);
    }

    private ArrayList<StickerTagInfo> parseTags(JSONArray array) {
        // Returns an empty list, not null, for a missing or empty array.
        ArrayList<StickerTagInfo> tagList = new ArrayList<>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject tagObject = array.optJSONObject(i);
                if (tagObject != null) {
                    StickerTagInfo tagInfo = StickerTagInfo.parserJson4StickerTagInfo(tagObject);
                    // Tags that fail to parse or list no packages are dropped, so each kept tag
                    // has at least one package.
                    if (!(tagInfo == null || tagInfo.packages == null || tagInfo.packages.size() <= 0)) {
                        tagList.add(tagInfo);
                    }
                }
            }
        }
        return tagList;
    }
}
