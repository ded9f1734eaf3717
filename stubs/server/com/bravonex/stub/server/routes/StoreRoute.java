/*
 * Answers the store endpoints from JSON under data/, re-reading each file on every call, and picks
 * the branch in handle by path prefix. The labels, autocomplete and search prefixes are tested
 * before the bare /v1/sticker prefix, and /v1/poster/page before /v1/poster, so this order
 * matters. Pack archives are built in memory. A sticker pack's zip holds one PNG per preview file
 * name. A poster pack's zip holds bundle.json plus one nested zip per bundle entry, each with a
 * fixed one-cell layout. Every image comes from png: a 16x16 RGB image whose hue comes from the
 * name's hash, with trailing digits and ".png" dropped first. Unknown paths, kinds or packs give
 * null.
 */
package com.bravonex.stub.server.routes;

import com.bravonex.stub.server.Data;
import com.bravonex.stub.server.Reply;
import com.bravonex.stub.server.Request;
import com.bravonex.stub.server.Route;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The store's packs (app.resources sticker, background and template managers, the store's lists
 * and its search), from data/store/*.json:
 * GET /v1/sticker, /v1/poster (template packs and tags), /v1/poster/page (one
 * category, paged), /v1/material/store (stickers, backgrounds, filters and posters together);
 * the sticker search: /v1/sticker/labels, /v1/sticker/autocompelete/KEY, /v1/sticker/search/KEY
 * (packs whose name or labels hold the key);
 * GET /store/pack/sticker/PKGNAME.zip or /store/pack/poster/ID.zip: the pack's archive, built from what its list entry says the app
 * checks after unpacking (file names from the preview count and base name; a template's
 * bundle.json and one archive per bundle entry, each with its layout "data" and art);
 * GET /store/art/NAME.png: a plain placeholder image (one solid colour per name) for icons,
 * banners, previews and pack contents.
 */
public class StoreRoute implements Route {
    @Override
    public String[] paths() {
        return new String[]{"/v1/sticker", "/v1/poster", "/v1/material/store", "/store"};
    }

    @Override
    public Reply handle(Request request) throws Exception {
        String path = request.path;
        if (path.startsWith("/store/art/")) {
            return new Reply(200, "image/png", png(request.rest("/store/art")));
        }
        if (path.startsWith("/store/pack/")) {
            return pack(request.rest("/store/pack"));
        }
        if (path.startsWith("/v1/sticker/labels")) {
            JsonObject labels = new JsonObject();
            labels.add("labels", allLabels());
            labels.add("top_labels", stickers().get("top_labels"));
            return ok(labels);
        }
        if (path.startsWith("/v1/sticker/autocompelete")) {
            String key = request.rest("/v1/sticker/autocompelete").toLowerCase(Locale.ROOT);
            JsonArray suggests = new JsonArray();
            for (JsonElement label : allLabels()) {
                if (!key.isEmpty() && label.getAsString().startsWith(key)) {
                    suggests.add(label);
                }
            }
            JsonObject data = new JsonObject();
            data.add("suggests", suggests);
            return ok(data);
        }
        if (path.startsWith("/v1/sticker/search")) {
            String key = request.rest("/v1/sticker/search").toLowerCase(Locale.ROOT);
            JsonArray results = new JsonArray();
            for (JsonElement e : stickers().getAsJsonArray("packages")) {
                JsonObject pack = e.getAsJsonObject();
                if (!key.isEmpty() && matches(pack, key)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", pack.get("id").getAsInt());
                    item.addProperty("type", pack.get("type").getAsInt());
                    item.addProperty("img_url", pack.get("icon").getAsString());
                    results.add(item);
                }
            }
            return ok(results);
        }
        if (path.startsWith("/v1/sticker")) {
            return ok(stickers());
        }
        if (path.startsWith("/v1/poster/page")) {
            JsonObject posters = posters();
            JsonArray packs = category(posters, request.param("category"));
            JsonArray page = Data.page(packs, request.intParam("page", 1) - 1, request.intParam("size", 20));
            JsonObject reply = new JsonObject();
            reply.addProperty("code", 0);
            reply.add("data", page);
            reply.addProperty("isend", request.intParam("page", 1) * request.intParam("size", 20) >= packs.size());
            return Reply.json(reply);
        }
        if (path.startsWith("/v1/poster")) {
            return ok(posters());
        }
        if (path.startsWith("/v1/material/store")) {
            JsonObject data = new JsonObject();
            data.add("stickers", stickers().get("packages"));
            data.add("bg", Data.json("backgrounds/packages.json"));
            data.add("filter", Data.json("filters/packages.json"));
            data.add("poster", posters().get("packages"));
            return ok(data);
        }
        return null;
    }

    private static JsonObject stickers() throws IOException {
        return Data.json("store/stickers.json").getAsJsonObject();
    }

    private static JsonObject posters() throws IOException {
        return Data.json("store/posters.json").getAsJsonObject();
    }

    private static Reply ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.add("data", data);
        return Reply.json(reply);
    }

    private static boolean matches(JsonObject pack, String key) {
        if (pack.get("name").getAsString().toLowerCase(Locale.ROOT).contains(key)) {
            return true;
        }
        for (JsonElement label : pack.getAsJsonArray("labels")) {
            if (label.getAsString().contains(key)) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray allLabels() throws IOException {
        JsonArray labels = new JsonArray();
        for (JsonElement e : stickers().getAsJsonArray("packages")) {
            for (JsonElement label : e.getAsJsonObject().getAsJsonArray("labels")) {
                if (!labels.contains(label)) {
                    labels.add(label);
                }
            }
        }
        return labels;
    }

    /** The packs of the tag with this id (all packs when there is no such tag). */
    private static JsonArray category(JsonObject list, String tagId) {
        JsonArray packs = list.getAsJsonArray("packages");
        for (JsonElement t : list.getAsJsonArray("tags")) {
            JsonObject tag = t.getAsJsonObject();
            if (tag.get("id").getAsString().equals(tagId)) {
                JsonArray out = new JsonArray();
                for (JsonElement id : tag.getAsJsonArray("packages")) {
                    JsonObject pack = Data.find(packs, "id", id.getAsString());
                    if (pack != null) {
                        out.add(pack);
                    }
                }
                return out;
            }
        }
        return packs;
    }

    /** KIND/NAME.zip: the archive of the pack named NAME (its pkgName, or its id for posters). */
    private static Reply pack(String rest) throws IOException {
        String[] parts = rest.replaceFirst("\\.zip$", "").split("/");
        if (parts.length != 2) {
            return null;
        }
        String kind = parts[0];
        String name = parts[1];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (kind.equals("sticker")) {
                JsonObject pack = Data.find(stickers().getAsJsonArray("packages"), "pkgName", name);
                if (pack == null) return null;
                for (String file : previewFiles(pack, baseName(pack))) {
                    put(zip, file, png(file));
                }
            } else if (kind.equals("poster")) {
                JsonObject pack = Data.find(posters().getAsJsonArray("packages"), "id", name);
                if (pack == null) return null;
                JsonObject bundle = new JsonObject();
                bundle.add("packages", pack.get("bundle"));
                put(zip, "bundle.json", bundle.toString().getBytes("UTF-8"));
                for (JsonElement e : pack.getAsJsonArray("bundle")) {
                    JsonObject part = e.getAsJsonObject();
                    put(zip, part.get("filename").getAsString(), template(part));
                }
            } else {
                return null;
            }
        }
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    /** The base name of a pack's previews: the last path segment of its preview base URL. */
    private static String baseName(JsonObject pack) {
        String base = pack.getAsJsonObject("preview").get("base_url").getAsString();
        return base.substring(base.lastIndexOf('/') + 1);
    }

    /** prefix01.png ... as the parsers name a pack's files (two digits below 10). */
    private static String[] previewFiles(JsonObject pack, String prefix) {
        int count = pack.getAsJsonObject("preview").get("count").getAsInt();
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = String.format(Locale.US, i < 9 ? "%s%02d.png" : "%s%d.png", prefix, i + 1);
        }
        return files;
    }

    /** One archive of a template bundle: its layout (one cell inside the page's art, in percent of the page) and its art. */
    private static byte[] template(JsonObject part) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            JsonObject layout = new JsonObject();
            layout.addProperty("templateName", part.get("name").getAsString());
            layout.addProperty("innerBorder", 0);
            layout.addProperty("outerBorder", 0);
            layout.addProperty("cornerRadius", 0);
            layout.addProperty("scale", 1);
            layout.add("grid", JsonParser.parseString("[{\"points\": [[10, 10], [90, 10], [90, 90], [10, 90]]}]"));
            put(zip, "data", layout.toString().getBytes("UTF-8"));
            put(zip, "background.png", png(part.get("filename").getAsString()));
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** A 16x16 PNG in one colour picked from the name, so different art shows different colours. */
    static byte[] png(String name) throws IOException {
        int hue = Math.floorMod(name.replaceFirst("\\d*\\.png$", "").hashCode(), 360);
        java.awt.Color c = java.awt.Color.getHSBColor(hue / 360f, 0.55f, 0.9f);
        int size = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(c.getRed());
                raw.write(c.getGreen());
                raw.write(c.getBlue());
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
