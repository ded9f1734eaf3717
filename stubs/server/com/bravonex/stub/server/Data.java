package com.bravonex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The data the app-server stand-in answers from: files under stubs/server/data (or the folder the
 * system property "app.server.data" names). In JSON files "{server}" stands for the stand-in's own
 * base URL, so that URLs in the data point back at it.
 */
public final class Data {
    private Data() {
    }

    public static File dir() {
        return new File(System.getProperty("app.server.data", "stubs/server/data"));
    }

    public static File file(String name) {
        return new File(dir(), name);
    }

    /** The data file `name` (e.g. "push/config.json") as JSON, read afresh on each call. */
    public static JsonElement json(String name) throws IOException {
        String text = new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{server}", AppServer.url()));
    }

    /** Items [page * size, page * size + size) of list; page counts from 0. */
    public static JsonArray page(JsonArray list, int page, int size) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, page * size); i < list.size() && i < page * size + size; i++) {
            out.add(list.get(i));
        }
        return out;
    }

    /** The items of list whose member `key` equals value (as a string); all of them when value is null. */
    public static JsonArray filter(JsonArray list, String key, String value) {
        if (value == null) {
            return list;
        }
        JsonArray out = new JsonArray();
        for (JsonElement item : list) {
            JsonElement member = item.isJsonObject() ? item.getAsJsonObject().get(key) : null;
            if (member != null && !member.isJsonNull() && value.equals(member.getAsString())) {
                out.add(item);
            }
        }
        return out;
    }

    /** The first item of list whose member `key` equals value, or null. */
    public static JsonObject find(JsonArray list, String key, String value) {
        JsonArray found = filter(list, key, value);
        return found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }
}
