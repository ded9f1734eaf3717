/*
 * Holds one sticker tag, with a name, an id and a list of package names, filled by Gson from a
 * JSON object. Null input or a parse failure yields null, and createNewTagInfo builds a tag named
 * "new" with no packages set.
 */
package com.bravonex.app.resources.sticker;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import org.json.JSONObject;

public class StickerTagInfo {
    public String name;
    public ArrayList<String> packages;
    public int id;

    public static StickerTagInfo parserJson4StickerTagInfo(JSONObject jsonObj) {
        if(jsonObj == null){
            return null;
        }
        StickerTagInfo tagInfo = null;
        try {
            tagInfo = new Gson().fromJson(jsonObj.toString(), StickerTagInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return tagInfo;
    }

    public static StickerTagInfo createNewTagInfo(){
        StickerTagInfo newTagInfo = new StickerTagInfo();
        newTagInfo.name = "new";
        return  newTagInfo;
    }


}
