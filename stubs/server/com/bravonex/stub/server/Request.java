/*
 * Splits one request into its parts when it is built: header names are lower-cased and only each
 * header's first value is kept, then parameters are gathered from the query and, for a
 * form-encoded body, from the body too, so query values come first; the accessors read these maps
 * and take the first value of a repeated name.
 */
package com.bravonex.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One request to the app-server stand-in: method, path, query and form parameters, headers, body.
 */
public final class Request {
    public final String method;
    /** The path with repeated slashes collapsed, e.g. "/v1/layout". */
    public final String path;
    public final String rawQuery;
    public final byte[] body;
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();

    Request(String method, String path, String rawQuery, Map<String, List<String>> headers, byte[] body) {
        this.method = method;
        this.path = path.replaceAll("/{2,}", "/");
        this.rawQuery = rawQuery;
        this.body = body;
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && !e.getValue().isEmpty()) {
                this.headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
            }
        }
        parse(rawQuery);
        String type = header("content-type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(bodyText());
        }
    }

    private void parse(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** A query (or form) parameter, or null. */
    public String param(String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    public String param(String name, String fallback) {
        String value = param(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public Map<String, List<String>> params() {
        return params;
    }

    /** A header by name (any case), or null. */
    public String header(String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, String> headers() {
        return headers;
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body parsed as JSON (JsonNull when empty). */
    public JsonElement json() {
        String text = bodyText().trim();
        return text.isEmpty() ? com.google.gson.JsonNull.INSTANCE : JsonParser.parseString(text);
    }

    /** The path part after the route's prefix, e.g. "abc" for "/v1/sticker/search/abc" and prefix "/v1/sticker/search". */
    public String rest(String prefix) {
        String rest = path.length() > prefix.length() ? path.substring(prefix.length()) : "";
        return decode(rest.startsWith("/") ? rest.substring(1) : rest);
    }
}
