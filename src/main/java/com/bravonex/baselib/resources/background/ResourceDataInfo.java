/*
 * Reads a resource package's version from a JSON file named data using Gson; load returns null
 * when the file is missing or cannot be parsed, logging a warning either way.
 */
package com.bravonex.baselib.resources.background;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.bravonex.baselib.config.Logger;

import java.io.File;
import java.io.FileReader;

@SuppressWarnings("unused")
public class ResourceDataInfo {
    @SerializedName("version")
    @Expose()
    private String version;

    public static ResourceDataInfo load(String unzipPath) {
        try {
            // unzipPath is concatenated without a separator, so it must end with one: "/res/bg1/"
            // reads "/res/bg1/data".
            File file = new File(unzipPath + "data");
            if (file.exists()) {
                Gson gson = new Gson();
                try (JsonReader reader = new JsonReader(new FileReader(file))) {
                    return gson.fromJson(reader, new TypeToken<ResourceDataInfo>(){}.getType());
                }
            } else {
                Logger.warn("data file does not exist!");
            }
        } catch (Exception e) {
            Logger.warn("Failed to retrieve background data info!");
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        String params = " version=" + this.version;

        return "{" + params + " }";
    }
}
