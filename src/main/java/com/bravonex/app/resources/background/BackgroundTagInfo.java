/*
 * Describes a named group of background packages. Gson maps it from a JSON object, and a factory
 * makes a blank group named "new".
 */
package com.bravonex.app.resources.background;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import org.json.JSONObject;

public class BackgroundTagInfo {
    public String name;
    public int id;
    public ArrayList<String> packages;

    public static BackgroundTagInfo parserJson4BackgroundTagInfo(JSONObject jsonObj){
        if (jsonObj == null)
            return null;
        BackgroundTagInfo tagInfo = null;
        try{
            // The object is converted to a string so Gson can map name, id and packages; malformed
            // JSON is logged and null is returned.
            tagInfo = new Gson().fromJson(jsonObj.toString(),BackgroundTagInfo.class);
        }catch (JsonSyntaxException e){
            e.printStackTrace();
        }
        return tagInfo;
    }

    public static BackgroundTagInfo createNewTagInfo(){
        BackgroundTagInfo info = new BackgroundTagInfo();
        // Only the name is set; id stays 0 and packages stays null.
        info.name = "new";
        return info;
    }

}
