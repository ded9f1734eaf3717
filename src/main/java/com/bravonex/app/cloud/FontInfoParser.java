package com.bravonex.app.cloud;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the details of the downloaded fonts (the list the font store keeps, a JSON array of font
 * resources): each font's file name, shown name and price (its type: 0 free, else paid).
 */
public class FontInfoParser {

    public static class FontInfo {
        private final String fileName;
        private final String displayName;
        private final int price;

        public FontInfo(String fileName, String displayName, int price) {
            this.fileName = fileName;
            this.displayName = displayName;
            this.price = price;
        }

        public String getFileName() {
            return fileName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getPrice() {
            return price;
        }
    }

    /** The fonts of source; entries without a file name are left out, bad JSON gives none. */
    public List<FontInfo> parse(String source) {
        List<FontInfo> fonts = new ArrayList<>();
        if (TextUtils.isEmpty(source)) {
            return fonts;
        }
        JsonArray array;
        try {
            array = JsonParser.parseString(source).getAsJsonArray();
        } catch (RuntimeException e) {
            return fonts;
        }
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject font = element.getAsJsonObject();
            String fileName = string(font, "fileName");
            if (TextUtils.isEmpty(fileName)) {
                continue;
            }
            String displayName = string(font, "displayName");
            int price = font.has("type") && font.get("type").isJsonPrimitive() ? font.get("type").getAsInt() : 0;
            fonts.add(new FontInfo(fileName, TextUtils.isEmpty(displayName) ? fileName : displayName, price));
        }
        return fonts;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
