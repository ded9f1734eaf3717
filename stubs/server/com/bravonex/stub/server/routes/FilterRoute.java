package com.bravonex.stub.server.routes;

import com.bravonex.stub.server.Data;
import com.bravonex.stub.server.Reply;
import com.bravonex.stub.server.Request;
import com.bravonex.stub.server.Route;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * The downloadable filter packs (imagelib FilterResourceManager): GET /v2/filter answers the packs
 * of data/filters/packages.json; GET /filters/pack/NAME.zip answers the folder data/filters/NAME/
 * zipped, as the pack archive the app downloads and unpacks.
 */
public class FilterRoute implements Route {
    @Override
    public String[] paths() {
        return new String[]{"/v2/filter", "//v2/filter", "/filters/pack"};
    }

    @Override
    public Reply handle(Request request) throws Exception {
        if (request.path.startsWith("/filters/pack/")) {
            String name = request.rest("/filters/pack").replaceFirst("^/", "").replaceFirst("\\.zip$", "");
            File dir = Data.file("filters/" + name);
            if (name.contains("/") || !dir.isDirectory()) return null;
            return Reply.zip(dir);
        }
        JsonObject data = new JsonObject();
        data.add("packages", Data.json("filters/packages.json"));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.add("data", data);
        return Reply.json(reply);
    }
}
