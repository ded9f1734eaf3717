package com.bravonex.stub.server.routes;

import com.bravonex.stub.server.Data;
import com.bravonex.stub.server.Reply;
import com.bravonex.stub.server.Request;
import com.bravonex.stub.server.Route;
import com.google.gson.JsonObject;

/**
 * The Firebase Remote Config backend for the FirebaseRemoteConfig stand-in (stubs/java):
 * GET /firebase/remoteconfig answers the entries of data/firebase/remoteconfig.json, or only
 * those named in keys=a,b when given.
 */
public class RemoteConfigRoute implements Route {
    @Override
    public String[] paths() {
        return new String[]{"/firebase/remoteconfig"};
    }

    @Override
    public Reply handle(Request request) throws Exception {
        JsonObject entries = Data.json("firebase/remoteconfig.json").getAsJsonObject().getAsJsonObject("entries");
        String keys = request.param("keys");
        if (keys != null) {
            JsonObject picked = new JsonObject();
            for (String key : keys.split(",")) {
                if (entries.has(key)) {
                    picked.add(key, entries.get(key));
                }
            }
            entries = picked;
        }
        JsonObject reply = new JsonObject();
        reply.add("entries", entries);
        reply.addProperty("state", entries.size() == 0 ? "NO_CHANGE" : "UPDATE");
        return Reply.json(reply);
    }
}
