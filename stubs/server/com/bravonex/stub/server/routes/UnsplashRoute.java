package com.bravonex.stub.server.routes;

import com.bravonex.stub.server.AppServer;
import com.bravonex.stub.server.Data;
import com.bravonex.stub.server.Reply;
import com.bravonex.stub.server.Request;
import com.bravonex.stub.server.Route;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Stand-in for the Unsplash API (api.unsplash.com can't be had here), under /unsplash: the latest
 * photos (GET /unsplash/photos), a search (GET /unsplash/search/photos?query=) and the download
 * report (GET /unsplash/photos/{id}/download), paged by page and per_page, from the photos in
 * data/unsplash/photos.json; their images are the placeholders under data/files/unsplash. Every
 * call needs a client_id; {@link #FAIL_PAGE} fails a page once.
 */
public class UnsplashRoute implements Route {

    /**
     * A system property naming a page (read here, as the test's copy of this class is not the
     * server's): the next list or search request for that page is answered 500, once.
     */
    public static final String FAIL_PAGE = "unsplash.failPage";

    @Override
    public String[] paths() {
        return new String[]{"/unsplash/photos", "/unsplash/search/photos"};
    }

    @Override
    public Reply handle(Request request) throws Exception {
        if (request.param("client_id", "").isEmpty()) {
            return Reply.json(401, "{\"errors\":[\"OAuth error: The access token is invalid\"]}");
        }
        JsonArray all = Data.json("unsplash/photos.json").getAsJsonArray();
        String rest = request.rest("/unsplash/photos");
        if (request.path.startsWith("/unsplash/photos/") && rest.endsWith("/download")) {
            String id = rest.substring(0, rest.length() - "/download".length());
            JsonElement photo = Data.find(all, "id", id);
            return photo == null ? null : Reply.json("{\"url\":\"" + image(id, 1080) + "\"}");
        }
        int page = Math.max(1, request.intParam("page", 1));
        int perPage = Math.max(1, Math.min(30, request.intParam("per_page", 10)));
        if (String.valueOf(page).equals(System.getProperty(FAIL_PAGE)) && System.clearProperty(FAIL_PAGE) != null) {
            return Reply.json(500, "{\"errors\":[\"stand-in failure\"]}");
        }
        if (request.path.equals("/unsplash/photos")) {
            return Reply.json(photos(Data.page(all, page - 1, perPage)));
        }
        String query = request.param("query", "").trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return Reply.json(400, "{\"errors\":[\"query is missing\"]}");
        }
        JsonArray found = new JsonArray();
        for (JsonElement e : all) {
            JsonObject photo = e.getAsJsonObject();
            String text = (photo.get("description").getAsString() + " " + photo.get("tags")).toLowerCase(Locale.ROOT);
            if (text.contains(query)) {
                found.add(photo);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("total", found.size());
        result.addProperty("total_pages", (found.size() + perPage - 1) / perPage);
        result.add("results", photos(Data.page(found, page - 1, perPage)));
        return Reply.json(result);
    }

    private static String image(String id, int width) {
        return AppServer.url() + "/files/unsplash/" + id + ".png?w=" + width;
    }

    /** The photos as the API sends them: urls, links and the author with their links. */
    private static JsonArray photos(JsonArray list) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            JsonObject data = e.getAsJsonObject();
            String id = data.get("id").getAsString();
            JsonObject photo = new JsonObject();
            photo.addProperty("id", id);
            photo.addProperty("description", data.get("description").getAsString());
            JsonObject urls = new JsonObject();
            urls.addProperty("thumb", image(id, 200));
            urls.addProperty("regular", image(id, 1080));
            photo.add("urls", urls);
            JsonObject links = new JsonObject();
            links.addProperty("download", AppServer.url() + "/unsplash/photos/" + id + "/download");
            links.addProperty("download_location", AppServer.url() + "/unsplash/photos/" + id + "/download");
            photo.add("links", links);
            JsonObject user = data.getAsJsonObject("user").deepCopy();
            JsonObject userLinks = new JsonObject();
            userLinks.addProperty("html", AppServer.url() + "/unsplash/@" + user.get("username").getAsString());
            user.add("links", userLinks);
            photo.add("user", user);
            out.add(photo);
        }
        return out;
    }
}
