package com.bravonex.stub.server.routes;

import com.bravonex.stub.server.Data;
import com.bravonex.stub.server.Reply;
import com.bravonex.stub.server.Request;
import com.bravonex.stub.server.Route;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * The downloadable background packs (BackgroundResourceManager): GET /v1/background answers the
 * packs of data/backgrounds/packages.json (a page of them when page and pagesize are given; pages
 * count from 1, the store's first page, and page 0, the panels' first request, is the first too) and
 * their tags; GET /backgrounds/pack/NAME.zip answers the folder data/files/backgrounds/NAME/
 * (its "data" version file, images and thumbnail/ folder) zipped, as the archive the app unpacks.
 */
public class BackgroundRoute implements Route {
    @Override
    public String[] paths() {
        return new String[]{"/v1/background", "//v1/background", "/backgrounds/pack"};
    }

    @Override
    public Reply handle(Request request) throws Exception {
        if (request.path.startsWith("/backgrounds/pack/")) {
            String name = request.rest("/backgrounds/pack").replaceFirst("^/", "").replaceFirst("\\.zip$", "");
            File dir = Data.file("files/backgrounds/" + name);
            if (name.contains("/") || !dir.isDirectory()) return null;
            return Reply.zip(dir);
        }
        JsonArray packages = Data.json("backgrounds/packages.json").getAsJsonArray();
        if (request.param("page") != null && request.param("pagesize") != null) {
            packages = Data.page(packages, Math.max(0, request.intParam("page", 0) - 1), request.intParam("pagesize", 20));
        }
        JsonObject data = new JsonObject();
        data.add("packages", packages);
        data.add("tags", Data.json("backgrounds/tags.json"));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.add("data", data);
        return Reply.json(reply);
    }
}
