package com.bravonex.stub.server.routes;

import com.bravonex.stub.server.Data;
import com.bravonex.stub.server.Reply;
import com.bravonex.stub.server.Request;
import com.bravonex.stub.server.Route;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * The custom-shape grid layouts (CloudGridLayoutRepository, CustomGridDownloader): GET /v1/layout
 * answers the layouts of data/layout/packages.json; GET /layouts/pack/NAME.zip answers the folder
 * data/layout/NAME/ (its "data" layout file and its SVG masks) zipped, as the archive the app unpacks.
 */
public class LayoutRoute implements Route {
    @Override
    public String[] paths() {
        return new String[]{"/v1/layout", "/layouts/pack"};
    }

    @Override
    public Reply handle(Request request) throws Exception {
        if (request.path.startsWith("/layouts/pack/")) {
            String name = request.rest("/layouts/pack").replaceFirst("^/", "").replaceFirst("\\.zip$", "");
            File dir = Data.file("layout/" + name);
            if (name.contains("/") || !dir.isDirectory()) return null;
            return Reply.zip(dir);
        }
        JsonObject data = new JsonObject();
        data.addProperty("version", 1);
        data.add("packages", Data.json("layout/packages.json"));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.add("data", data);
        return Reply.json(reply);
    }
}
