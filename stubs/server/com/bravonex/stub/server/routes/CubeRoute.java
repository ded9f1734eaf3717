/*
 * Filters the cube data by func_type, removes the countries list from each copy, and keeps a cube
 * only if it had no such list or the list names the requested country.
 */
package com.bravonex.stub.server.routes;

import com.bravonex.stub.server.Data;
import com.bravonex.stub.server.Reply;
import com.bravonex.stub.server.Request;
import com.bravonex.stub.server.Route;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The cloud config cubes (app.cube.CubeManager): GET /v1/cube?func_type=T[&country=C] answers the
 * cubes of data/cube/cubes.json of that type; a cube that names countries goes only to those.
 */
public class CubeRoute implements Route {
    @Override
    public String[] paths() {
        return new String[]{"/v1/cube"};
    }

    @Override
    public Reply handle(Request request) throws Exception {
        String type = request.param("func_type");
        if (type == null) {
            return Reply.json(400, "{\"code\":1,\"msg\":\"func_type missing\"}");
        }
        String country = request.param("country", "");
        JsonArray out = new JsonArray();
        for (JsonElement item : Data.filter(Data.json("cube/cubes.json").getAsJsonArray(), "func_type", type)) {
            JsonObject cube = item.getAsJsonObject().deepCopy();
            JsonElement countries = cube.remove("countries");
            if (countries == null || countries.getAsJsonArray().contains(new com.google.gson.JsonPrimitive(country))) {
                out.add(cube);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.add("data", out);
        return Reply.json(reply);
    }
}
