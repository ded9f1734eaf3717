package com.bravonex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;

/**
 * Stand-in for the app's own server (the *.example API hosts), which can't be had here. It runs
 * on this machine and answers the paths the app calls from the data under stubs/server/data:
 * each path is a {@link Route} class in com.bravonex.stub.server.routes; GET /files/... serves the
 * files under data/files, GET /hosts/HOST/... those under data/hosts/HOST (fixed URLs of outside
 * hosts, see ApiEndpoints.localUrl); GET /_stub/requests?path=P lists the requests received so far whose
 * path starts with P (for tests). The app finds it through the system property "app.server" (its
 * base URL, e.g. http://127.0.0.1:41234), which {@link #start()} sets.
 */
public final class AppServer {
    public static final String PROPERTY = "app.server";
    private static final String ROUTES_PACKAGE = "com.bravonex.stub.server.routes";

    private static HttpServer server;
    private static final Map<String, Route> routes = new TreeMap<>();
    private static final List<JsonObject> received = new ArrayList<>();

    private AppServer() {
    }

    /** The base URL of the running stand-in (no trailing slash). */
    public static String url() {
        return System.getProperty(PROPERTY);
    }

    /**
     * Starts the stand-in once per JVM and sets the "app.server" property to its base URL. When the
     * property already names a port on 127.0.0.1 that nothing answers on, it starts there.
     */
    public static synchronized String start() throws IOException {
        String url = url();
        if (url != null && answers(url)) {
            return url;
        }
        int port = 0;
        if (url != null && url.matches("http://127\\.0\\.0\\.1:\\d+/?")) {
            port = Integer.parseInt(url.replaceAll("\\D*127\\.0\\.0\\.1:(\\d+)/?", "$1"));
        }
        findRoutes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", AppServer::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(PROPERTY, url);
        return url;
    }

    /**
     * The requests the running stand-in received whose path starts with pathPrefix, oldest first
     * (asked over HTTP, so it works from a Robolectric test's own class loader too).
     */
    public static JsonArray requests(String pathPrefix) throws IOException {
        URLConnection c = new URL(url() + "/_stub/requests?path=" + URLEncoder.encode(pathPrefix, "UTF-8")).openConnection();
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonArray();
        }
    }

    private static boolean answers(String url) {
        try {
            URLConnection c = new URL(url + "/_stub/requests?path=/_none").openConnection();
            c.setConnectTimeout(500);
            c.getInputStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Registers every Route class of the routes package (from a class folder or a jar). */
    private static void findRoutes() throws IOException {
        String dir = ROUTES_PACKAGE.replace('.', '/');
        List<String> names = new ArrayList<>();
        Enumeration<URL> urls = AppServer.class.getClassLoader().getResources(dir);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                File[] files = new File(url.getPath()).listFiles();
                for (File f : files == null ? new File[0] : files) {
                    names.add(f.getName());
                }
            } else if ("jar".equals(url.getProtocol())) {
                Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(dir + "/") && name.indexOf('/', dir.length() + 1) < 0) {
                        names.add(name.substring(dir.length() + 1));
                    }
                }
            }
        }
        for (String name : names) {
            if (!name.endsWith(".class") || name.contains("$")) {
                continue;
            }
            try {
                Class<?> type = Class.forName(ROUTES_PACKAGE + "." + name.substring(0, name.length() - 6));
                if (Route.class.isAssignableFrom(type)) {
                    Route route = (Route) type.getDeclaredConstructor().newInstance();
                    for (String path : route.paths()) {
                        routes.put(path, route);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IOException("route " + name + ": " + e, e);
            }
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            // the raw request target: "//v1/x" (a base URL with a trailing slash + "/v1/x") is a path here
            String target = exchange.getRequestURI().toString().replaceFirst("^[a-z]+://[^/]*", "");
            int q = target.indexOf('?');
            Request request = new Request(exchange.getRequestMethod(), q < 0 ? target : target.substring(0, q),
                    q < 0 ? null : target.substring(q + 1), exchange.getRequestHeaders(),
                    readAll(exchange.getRequestBody()));
            if (!request.path.startsWith("/_stub/")) {
                record(request);
            }
            reply = answer(request);
            if (reply == null) {
                reply = Reply.json(404, "{\"code\":404,\"msg\":\"no such path: " + request.path + "\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, "{\"code\":500,\"msg\":\"" + e.toString().replace('"', '\'') + "\"}");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply answer(Request request) throws Exception {
        if (request.path.equals("/_stub/requests")) {
            return Reply.json(received(request.param("path", "/")));
        }
        if (request.path.startsWith("/files/") || request.path.startsWith("/hosts/")) {
            File file = Data.file(request.rest(""));
            return file.isFile() ? new Reply(200, Files.probeContentType(file.toPath()) == null
                    ? "application/octet-stream" : Files.probeContentType(file.toPath()),
                    Files.readAllBytes(file.toPath())) : null;
        }
        // the longest registered prefix that matches whole path segments
        Route best = null;
        int bestLength = -1;
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            String prefix = e.getKey();
            boolean match = request.path.equals(prefix) || request.path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/");
            if (match && prefix.length() > bestLength) {
                best = e.getValue();
                bestLength = prefix.length();
            }
        }
        return best == null ? null : best.handle(request);
    }

    private static synchronized void record(Request request) {
        JsonObject entry = new JsonObject();
        entry.addProperty("method", request.method);
        entry.addProperty("path", request.path);
        entry.addProperty("query", request.rawQuery);
        JsonObject headers = new JsonObject();
        for (Map.Entry<String, String> h : request.headers().entrySet()) {
            headers.addProperty(h.getKey(), h.getValue());
        }
        entry.add("headers", headers);
        JsonObject params = new JsonObject();
        for (Map.Entry<String, List<String>> p : request.params().entrySet()) {
            params.addProperty(p.getKey(), p.getValue().get(0));
        }
        entry.add("params", params);
        entry.addProperty("body", request.bodyText());
        received.add(entry);
    }

    private static synchronized JsonArray received(String pathPrefix) {
        JsonArray out = new JsonArray();
        for (JsonObject entry : received) {
            if (entry.get("path").getAsString().startsWith(pathPrefix)) {
                out.add(entry);
            }
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the stand-in on its own (port from the "app.server" property, else any free one). */
    public static void main(String[] args) throws Exception {
        System.out.println("app server stand-in at " + start());
        Thread.currentThread().join();
    }
}
