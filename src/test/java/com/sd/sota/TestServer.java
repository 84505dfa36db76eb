/*
 * Serves HTTP on the loopback interface for one test. Routes and the request log are shared
 * between the test thread and the handler threads, which is why both use concurrent collections.
 * The constructor starts the server before installing HostMapping with its port, so the app's
 * https hosts reach the port it actually bound. route, config and sampleConfig can be called at
 * any time, and a later route for the same key replaces the earlier one. sampleConfig also
 * registers its banner images.
 */
package com.sd.sota;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store's server for one test, on 127.0.0.1: answers each path and query, or path (and
 * api.php's ?category=), with what the test routed there, 404 otherwise, and records every request. The app's hosts are sent
 * here through HostMapping.
 */
public final class TestServer implements AutoCloseable {

    /**
     * The underlying server, bound to an ephemeral loopback port.
     */
    public final HttpServer server;
    /**
     * Each entry is the path followed by "?" and the raw, undecoded query when there is one; count
     * matches against these entries.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** While set, a body is sent only half until it is counted down (a download in progress). */
    public volatile CountDownLatch hold;
    /**
     * Each value is {status as Integer, body as byte[]}.
     */
    final Map<String, Object[]> routes = new ConcurrentHashMap<>();

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so a body held on the latch does not
        // block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(path + (query == null ? "" : "?" + query));
            String key = path;
            // Only the category parameter goes into the fallback key, decoded. For example,
            // "/list?category=a%20b&page=2" falls back to "/list?category=a b".
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("category=")) {
                    key += "?category=" + URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
                }
            }
            // The exact path and raw query are tried first, then the reduced key; with neither,
            // the answer is a 404 with no body.
            Object[] route = routes.getOrDefault(path + "?" + query, routes.getOrDefault(key, new Object[]{404, new byte[0]}));
            byte[] body = (byte[]) route[1];
            // A length of -1 tells the server there is no body at all.
            exchange.sendResponseHeaders((Integer) route[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch gate = hold;
                // Bodies of 0 or 1 byte cannot be split, so they are written whole.
                if (gate != null && body.length > 1) {
                    // A 5-byte body is sent as 2 bytes, then the remaining 3 bytes after the latch
                    // opens or 10 seconds pass.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    try {
                        gate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (IOException ignored) {
                // the app hung up, as a cancelled download does
            }
        });
        server.start();
        // Installed after start, so the port passed is the bound one.
        HostMapping.install(port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        // A plain http URL straight to this server, without going through host mapping.
        return "http://127.0.0.1:" + port() + path;
    }

    public TestServer route(String key, int status, byte[] body) {
        // Returns this so routes can be chained; the same key overwrites.
        routes.put(key, new Object[]{status, body});
        return this;
    }

    public TestServer route(String key, int status, String body) {
        return route(key, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public TestServer config(JSONObject config) {
        // Served with status 200 as the body of /app/api.php, the path the app loads its config
        // from.
        return route("/app/api.php", 200, config.toString());
    }

    public long count(String prefix) {
        // Counts recorded requests whose path-and-query starts with prefix, including repeats.
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * A config as the store serves it: two categories, a banner with text and link and one with a
     * link only (both images served here), official_app at 1.0.7, and two apps.
     */
    public JSONObject sampleConfig() throws Exception {
        // Side effect: the banner images become servable before the config that names them is
        // returned.
        route("/files/b1.png", 200, AppTestBase.png(0x1E88E5));
        route("/files/b2.png", 200, AppTestBase.png(0xFB8C00));
        return new JSONObject()
                .put("success", true)
                .put("base_url", url("/"))
                .put("categories", new JSONArray()
                        .put(new JSONObject().put("id", "1").put("name", "实用工具"))
                        .put(new JSONObject().put("id", "2").put("name", "休闲游戏")))
                .put("banners", new JSONArray()
                        .put(new JSONObject().put("url", url("/files/b1.png")).put("text", "新应用上架")
                                .put("link", "http://app-site.example/news"))
                        .put(new JSONObject().put("url", url("/files/b2.png")).put("link", "http://app-site.example/")))
                .put("official_app", new JSONObject().put("version", "1.0.7").put("download_url", url("/files/sota.apk")))
                .put("apps", new JSONArray().put(app("101", "示例工具", "实用工具")).put(app("102", "Tool Box", "实用工具")));
    }

    public static JSONObject app(String id, String name, String category) throws Exception {
        // The icon and screenshot paths are relative and the id-derived package makes each app
        // distinct; the download URL points at port 1 rather than this server.
        return new JSONObject().put("id", id).put("name", name).put("category", category)
                .put("package", "com.example.app" + id).put("author", "苏打").put("version", "2.0")
                .put("size", "1.2 MB").put("min_android", "Android 5.0").put("icon_url", "files/icon" + id + ".png")
                .put("download_url", "http://127.0.0.1:1/app" + id + ".apk").put("description", name + "的简介")
                .put("screenshots", new JSONArray().put("files/shot" + id + ".png"));
    }

    @Override
    public void close() {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }
}
