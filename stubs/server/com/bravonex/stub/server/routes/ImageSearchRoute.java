package com.bravonex.stub.server.routes;

import com.bravonex.stub.server.AppServer;
import com.bravonex.stub.server.Data;
import com.bravonex.stub.server.Reply;
import com.bravonex.stub.server.Request;
import com.bravonex.stub.server.Route;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Stand-in for the web image-search page (it can't be had here), at /imagesearch/search?q=&start=:
 * an HTML page of result blocks (div.islrtb.isv-r with the original's URL in data-ou and a
 * thumbnail img, inline as JPEG data or as a data-src URL, alternately), 4 a page from start
 * (counted from 1), for the images in data/imagesearch/images.json whose tags hold the query
 * words; the images are the placeholders under data/files/imagesearch.
 */
public class ImageSearchRoute implements Route {
    private static final int PAGE = 4;

    @Override
    public String[] paths() {
        return new String[]{"/imagesearch/search"};
    }

    @Override
    public Reply handle(Request request) throws Exception {
        String query = request.param("q", "").trim().toLowerCase(Locale.ROOT);
        int start = Math.max(1, request.intParam("start", 1));
        StringBuilder html = new StringBuilder("<!doctype html><html><head><title>")
                .append(query).append("</title></head><body><div id=\"islrg\">");
        int index = 0;
        for (JsonElement e : Data.json("imagesearch/images.json").getAsJsonArray()) {
            JsonObject image = e.getAsJsonObject();
            if (query.isEmpty() || !matches(image.getAsJsonArray("tags"), query)) {
                continue;
            }
            index++;
            if (index < start || index >= start + PAGE) {
                continue;
            }
            String name = image.get("name").getAsString();
            String original = AppServer.url() + "/files/imagesearch/" + name + ".png";
            html.append("<div class=\"islrtb isv-r\" data-ou=\"").append(original).append("\">");
            if (index % 2 == 1) {
                html.append("<img src=\"data:image/jpeg;base64,").append(jpegBase64(name)).append("\">");
            } else {
                html.append("<img data-src=\"").append(original).append("?thumb=1\">");
            }
            html.append("</div>\n");
        }
        html.append("</div></body></html>");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Every word of the query is one of the tags. */
    private static boolean matches(JsonArray tags, String query) {
        for (String word : query.split("\\s+")) {
            boolean found = false;
            for (JsonElement tag : tags) {
                found |= tag.getAsString().equals(word);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static String jpegBase64(String name) throws Exception {
        BufferedImage png = ImageIO.read(Data.file("files/imagesearch/" + name + ".png"));
        BufferedImage rgb = new BufferedImage(png.getWidth(), png.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(png, 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
