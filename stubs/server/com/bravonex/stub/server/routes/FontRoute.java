package com.bravonex.stub.server.routes;

import com.bravonex.stub.server.AppServer;
import com.bravonex.stub.server.Data;
import com.bravonex.stub.server.Reply;
import com.bravonex.stub.server.Request;
import com.bravonex.stub.server.Route;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * The downloadable fonts (app.cloud.fontlist.FontListRepository): GET /v2/font answers the fonts of
 * data/fonts/list.json whose files are under data/files/fonts/ (served at {server}/files/fonts/,
 * the "preview_url" the app takes as the download prefix), each with its file's size and CRC.
 * Only platform=android is served; any other platform gets code 1.
 */
public class FontRoute implements Route {
    @Override
    public String[] paths() {
        return new String[]{"/v2/font"};
    }

    @Override
    public Reply handle(Request request) throws Exception {
        JsonObject reply = new JsonObject();
        if (!"android".equals(request.param("platform", "android"))) {
            reply.addProperty("code", 1);
            return Reply.json(reply);
        }
        JsonArray fonts = new JsonArray();
        for (JsonElement element : Data.json("fonts/list.json").getAsJsonArray()) {
            JsonObject font = element.getAsJsonObject().deepCopy();
            File file = Data.file("files/fonts/" + font.get("name").getAsString());
            if (!file.isFile()) {
                continue;
            }
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(file.toPath()));
            font.addProperty("size", file.length());
            font.addProperty("CRC", (int) crc.getValue());
            fonts.add(font);
        }
        reply.addProperty("code", 0);
        reply.addProperty("preview_url", AppServer.url() + "/files/fonts/");
        reply.add("data", fonts);
        return Reply.json(reply);
    }
}
