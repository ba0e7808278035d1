/*
 * The project's own stub backend, for the tests and the example app: a small HTTP server that
 * answers the SDK's core and analytics requests from a catalog file (stubs/backend/catalog.json)
 * and records every request it gets. JDK HttpServer plus org.json (from android-all on the test
 * class path).
 */
package com.quaderia.stub.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

/**
 * Serves core requests under "/core", analytics under "/analytics", generated one-colour PNGs
 * under "/images/NAME.png?color=RRGGBB&width=W&height=H" (w/h win) and the request log at
 * "/requests" (GET lists it as JSON, DELETE clears it). Catalog strings may hold "{base}", replaced by this
 * server's URL when served.
 */
public final class Backend {

    /** One request as received: body as text, gunzipped when it came gzip-encoded. */
    public static final class Recorded {
        public final String method;
        public final String path;
        /** Raw query string, or null. */
        public final String query;
        /** Header names compare case-insensitively. */
        public final Map<String, List<String>> headers;
        public final String body;
        /** Status the backend answered with. */
        public volatile int status;

        Recorded(String method, String path, String query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String param(String name) { return queryParams(query).get(name); }

        public JSONObject json() throws JSONException { return new JSONObject(body); }

        JSONObject toJson() throws JSONException {
            JSONObject h = new JSONObject();
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                h.put(e.getKey(), new JSONArray(e.getValue()));
            }
            return new JSONObject().put("method", method).put("path", path)
                    .put("query", query == null ? JSONObject.NULL : query)
                    .put("headers", h).put("body", body).put("status", status);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status;
        }
    }

    /** Ends a request with the given status and message. */
    private static final class Reply extends RuntimeException {
        final int status;

        Reply(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final JSONObject catalog;
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    private final List<Recorded> recorded = new ArrayList<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** app key + device identifier -> idid. */
    private final Map<String, String> ididByDevice = new HashMap<>();
    /** idid -> tracking ids the badge request reported as seen. */
    private final Map<String, Set<String>> seenByIdid = new HashMap<>();
    /** idid -> push token. */
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    public Backend(File catalog) throws IOException { this(new FileInputStream(catalog)); }

    /** Reads the whole catalog and closes the stream. */
    public Backend(InputStream catalog) throws IOException {
        try (InputStream in = catalog) {
            this.catalog = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            this.catalog.getJSONArray("apps");
            this.catalog.getJSONObject("breakpoints");
        } catch (JSONException e) {
            throw new IOException("Bad catalog: " + e.getMessage(), e);
        }
    }

    /** Binds 127.0.0.1 on a free port. */
    public Backend start() throws IOException { return start(0); }

    public synchronized Backend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** "http://127.0.0.1:PORT", no trailing slash. */
    public String getUrl() { return base; }

    /** Value for the SDK preference "core_url". */
    public String getCoreUrl() { return base + "/core"; }

    /** Value for the SDK preference "analytics_url". */
    public String getAnalyticsUrl() { return base + "/analytics"; }

    public List<Recorded> requests() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    /** Recorded requests whose path ends with pathSuffix, oldest first. */
    public List<Recorded> requests(String pathSuffix) {
        List<Recorded> result = new ArrayList<>();
        for (Recorded r : requests()) {
            if (r.path.endsWith(pathSuffix)) {
                result.add(r);
            }
        }
        return result;
    }

    public void clearRequests() {
        synchronized (recorded) {
            recorded.clear();
        }
    }

    /**
     * The oldest recorded request whose path ends with pathSuffix, waiting up to timeoutMs for one
     * to arrive; null when none came.
     */
    public Recorded awaitRequest(String pathSuffix, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (recorded) {
            while (true) {
                for (Recorded r : recorded) {
                    if (r.path.endsWith(pathSuffix)) {
                        return r;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                recorded.wait(left);
            }
        }
    }

    /** Answers every later request whose path ends with pathSuffix with status; 0 ends that. */
    public void failWith(String pathSuffix, int status) {
        if (status == 0) {
            failures.remove(pathSuffix);
        } else {
            failures.put(pathSuffix, status);
        }
    }

    public void clearFailures() { failures.clear(); }

    /** The token the device with this idid registered for push, or null. */
    public String pushToken(String idid) { return pushTokens.get(idid); }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        if (path.equals("/requests")) {
            serveLog(ex, method);
            return;
        }
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            headers.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        byte[] raw = ex.getRequestBody().readAllBytes();
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.toLowerCase().contains("gzip") && raw.length > 0) {
            raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
        }
        Recorded r = new Recorded(method, path, query, headers, new String(raw, StandardCharsets.UTF_8));
        int status;
        byte[] out = new byte[0];
        String type = "application/json";
        try {
            for (Map.Entry<String, Integer> f : failures.entrySet()) {
                if (path.endsWith(f.getKey())) {
                    throw new Reply(f.getValue(), "failure set by test");
                }
            }
            Object reply = route(method, path, r);
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = "image/png";
            } else if (reply != null) {
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
            status = reply == null ? 204 : 200;
        } catch (Reply e) {
            status = e.status;
            out = error(e.getMessage());
        } catch (JSONException e) {
            status = 400;
            out = error("bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = error(String.valueOf(e));
        }
        try {
            send(ex, status, out, type);
        } finally {
            r.status = status;
            synchronized (recorded) {
                recorded.add(r);
                recorded.notifyAll();
            }
        }
    }

    private static byte[] error(String message) {
        try {
            return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        Headers h = ex.getResponseHeaders();
        if (status == 204 || body.length == 0) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        // Replies go out plain: this server can only spell the header "Content-encoding", and the
        // SDK looks for "Content-Encoding" in the JVM's case-sensitive header map.
        h.set("Content-Type", type.startsWith("application/json") ? type + "; charset=utf-8" : type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void serveLog(HttpExchange ex, String method) throws IOException {
        if (method.equals("DELETE")) {
            clearRequests();
            send(ex, 204, new byte[0], "application/json");
        } else if (method.equals("GET")) {
            JSONArray list = new JSONArray();
            try {
                for (Recorded r : requests()) {
                    list.put(r.toJson());
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            send(ex, 200, list.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } else {
            send(ex, 405, error("GET or DELETE"), "application/json");
        }
    }

    /** The reply: a JSONObject (200), PNG bytes (200) or null (204). */
    private Object route(String method, String path, Recorded r) throws JSONException {
        if (path.startsWith("/images/")) {
            need(method, "GET");
            return png(r);
        } else if (!path.startsWith("/core/") && !path.startsWith("/analytics/")) {
            throw new Reply(404, "no such path");
        }
        String key = authenticate(r).getString("key");
        switch (path) {
            case "/core/app_start":
                need(method, "POST");
                return appStart(key, body(r));
            case "/core/load_promotion":
                need(method, "GET");
                return loadPromotion(r);
            case "/core/load_multi_promotion":
                return loadMultiPromotion(method, r);
            case "/core/promo_present":
            case "/core/promo_click":
                need(method, "POST");
                JSONObject report = body(r);
                report.getString("promotionTracking");
                report.getString("breakpoint");
                return null;
            case "/core/register_push":
                need(method, "POST");
                pushTokens.put(idid(r), body(r).getString("token"));
                return null;
            case "/core/recommended_apps_badge":
                need(method, "POST");
                return badge(r);
            case "/analytics/package":
                need(method, "POST");
                body(r);
                return null;
            default:
                throw new Reply(404, "no such endpoint");
        }
    }

    private static void need(String method, String expected) {
        if (!method.equals(expected)) {
            throw new Reply(405, "expected " + expected);
        }
    }

    private static JSONObject body(Recorded r) throws JSONException {
        if (r.body.isEmpty()) {
            throw new Reply(400, "missing body");
        }
        return new JSONObject(r.body);
    }

    /** The catalog app named by X-Quaderia-App, when X-Quaderia-Secret matches; else 401. */
    private JSONObject authenticate(Recorded r) throws JSONException {
        String key = r.header("X-Quaderia-App");
        String secret = r.header("X-Quaderia-Secret");
        JSONArray apps = catalog.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getString("key").equals(key) && app.getString("secret").equals(secret)) {
                return app;
            }
        }
        throw new Reply(401, "unknown app or wrong secret");
    }

    private static String idid(Recorded r) {
        String idid = r.header("X-Quaderia-Idid");
        if (idid == null) {
            throw new Reply(400, "missing X-Quaderia-Idid");
        }
        return idid;
    }

    /** Gives each device one idid: the one it sends, else the one its ids were given before. */
    private JSONObject appStart(String appKey, JSONObject body) throws JSONException {
        List<String> deviceKeys = new ArrayList<>();
        for (String field : new String[] {"andid", "idfa", "mac"}) {
            if (body.has(field)) {
                deviceKeys.add(appKey + "/" + field + "/" + body.getString(field));
            }
        }
        String idid;
        synchronized (ididByDevice) {
            idid = body.optString("idid", null);
            for (Iterator<String> it = deviceKeys.iterator(); idid == null && it.hasNext(); ) {
                idid = ididByDevice.get(it.next());
            }
            if (idid == null) {
                idid = UUID.randomUUID().toString().replace("-", "");
            }
            for (String deviceKey : deviceKeys) {
                ididByDevice.put(deviceKey, idid);
            }
        }
        return new JSONObject().put("idid", idid);
    }

    private JSONObject loadPromotion(Recorded r) throws JSONException {
        String name = r.param("breakpoint");
        if (name == null) {
            throw new Reply(400, "missing breakpoint");
        }
        JSONObject bp = catalog.getJSONObject("breakpoints").optJSONObject(name);
        if (bp == null || !typeAllowed(bp, r.param("type"))) {
            return null;
        }
        int page = 0;
        if (r.param("page") != null) {
            try {
                page = Integer.parseInt(r.param("page"));
            } catch (NumberFormatException e) {
                throw new Reply(400, "bad page");
            }
            if (!cursor(name, bp).equals(r.param("cursor"))) {
                throw new Reply(400, "cursor does not match this listing");
            }
        }
        return serveBreakpoint(name, bp, page, r.header("X-Quaderia-Idid"));
    }

    /** "type=X" keeps only type X, "type=!X" drops type X. */
    private static boolean typeAllowed(JSONObject bp, String filter) throws JSONException {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        String type = bp.getJSONObject("promotion").getJSONObject("meta").getString("type");
        return filter.startsWith("!") ? !type.equalsIgnoreCase(filter.substring(1))
                : type.equalsIgnoreCase(filter);
    }

    private JSONObject loadMultiPromotion(String method, Recorded r) throws JSONException {
        JSONObject all = catalog.getJSONObject("breakpoints");
        List<String> names = new ArrayList<>();
        if (method.equals("GET")) {
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                names.add(it.next());
            }
        } else if (method.equals("POST")) {
            JSONArray wanted = body(r).getJSONArray("breakpoints");
            for (int i = 0; i < wanted.length(); i++) {
                if (all.has(wanted.getString(i))) {
                    names.add(wanted.getString(i));
                }
            }
        } else {
            throw new Reply(405, "expected GET or POST");
        }
        JSONObject breakpoints = new JSONObject();
        for (String name : names) {
            String idid = r.header("X-Quaderia-Idid");
            breakpoints.put(name, serveBreakpoint(name, all.getJSONObject(name), 0, idid));
        }
        return new JSONObject().put("breakpoints", breakpoints);
    }

    /**
     * {"breakpointSettings": "<json>", "promotion": "<json>"} for one breakpoint. Settings get an
     * absolute cacheExpiration (now + cacheTtlSeconds) and, when missing, the promotion's dataHash
     * as hash; the promotion gets dataHash (a digest of its catalog entry) when missing, and a
     * recommended-apps promotion with a pageSize is cut to the requested page (null past the last).
     */
    private JSONObject serveBreakpoint(String name, JSONObject bp, int page, String idid)
            throws JSONException {
        JSONObject promotion = new JSONObject(bp.getJSONObject("promotion").toString());
        JSONObject meta = promotion.getJSONObject("meta");
        if (!meta.has("dataHash")) {
            meta.put("dataHash", sha1(bp.getJSONObject("promotion").toString()));
        }
        JSONObject settings = new JSONObject(bp.getJSONObject("settings").toString());
        long ttl = bp.optLong("cacheTtlSeconds", 3600) * 1000;
        settings.put("cacheExpiration", System.currentTimeMillis() + ttl);
        if (!settings.has("hash")) {
            settings.put("hash", meta.getString("dataHash"));
        }
        JSONObject presentation = promotion.getJSONObject("presentation");
        JSONArray all = presentation.optJSONArray("recommendations");
        if (all != null) {
            int pageSize = bp.optInt("pageSize", Math.max(all.length(), 1));
            int pages = Math.max(1, (all.length() + pageSize - 1) / pageSize);
            if (page < 0 || page >= pages) {
                return null;
            }
            Set<String> seen = seen(idid);
            JSONArray slice = new JSONArray();
            for (int i = page * pageSize; i < Math.min(all.length(), (page + 1) * pageSize); i++) {
                JSONObject app = all.getJSONObject(i);
                String tracking = app.getJSONObject("target").getString("trackingId");
                app.put("read", app.optBoolean("read") || seen.contains(tracking));
                slice.put(app);
            }
            presentation.put("recommendations", slice);
            presentation.put("page", new JSONObject()
                    .put("size", slice.length())
                    .put("count", pages)
                    .put("currentPage", page)
                    .put("cursor", cursor(name, bp)));
        }
        return new JSONObject()
                .put("breakpointSettings", settings.toString())
                .put("promotion", resolve(promotion).toString());
    }

    /** Names one listing: the same for every page of it, new when its catalog entry changes. */
    private static String cursor(String name, JSONObject bp) throws JSONException {
        return sha1(name + bp.getJSONObject("promotion")).substring(0, 16);
    }

    private Set<String> seen(String idid) {
        synchronized (seenByIdid) {
            Set<String> seen = idid == null ? null : seenByIdid.get(idid);
            return seen == null ? Collections.<String>emptySet() : new HashSet<>(seen);
        }
    }

    /**
     * Marks the sent tracking ids as seen for this device and answers with the unread count of
     * each recommended-apps breakpoint: {"unread": {"recommended_bp": 7}}.
     */
    private JSONObject badge(Recorded r) throws JSONException {
        String idid = idid(r);
        JSONArray list = body(r).optJSONArray("trackingList");
        synchronized (seenByIdid) {
            Set<String> seen = seenByIdid.computeIfAbsent(idid, k -> new HashSet<>());
            for (int i = 0; list != null && i < list.length(); i++) {
                seen.add(list.getString(i));
            }
        }
        Set<String> seen = seen(idid);
        JSONObject unread = new JSONObject();
        JSONObject all = catalog.getJSONObject("breakpoints");
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray apps = all.getJSONObject(name).getJSONObject("promotion").getJSONObject("presentation")
                    .optJSONArray("recommendations");
            if (apps != null) {
                int n = 0;
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject app = apps.getJSONObject(i);
                    String tracking = app.getJSONObject("target").getString("trackingId");
                    if (!app.optBoolean("read") && !seen.contains(tracking)) {
                        n++;
                    }
                }
                unread.put(name, n);
            }
        }
        return new JSONObject().put("unread", unread);
    }

    /** Replaces "{base}" in every string of the tree with this server's URL. */
    private Object resolve(Object value) throws JSONException {
        if (value instanceof String) {
            return ((String) value).replace("{base}", base);
        } else if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                o.put(k, resolve(o.get(k)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) {
                a.put(i, resolve(a.get(i)));
            }
        }
        return value;
    }

    /**
     * A PNG of one colour: color=RRGGBB or AARRGGBB; size from w/h (what the SDK's image requests
     * append), else width/height, else 64, at most 2048.
     */
    private static byte[] png(Recorded r) {
        Map<String, String> q = queryParams(r.query);
        String color = q.getOrDefault("color", "9E9E9E").replace("#", "");
        int width, height, argb;
        try {
            width = dimension(q, "w", "width");
            height = dimension(q, "h", "height");
            argb = (int) Long.parseLong(color, 16) | (color.length() <= 6 ? 0xFF000000 : 0);
        } catch (NumberFormatException e) {
            throw new Reply(400, "bad image parameter: " + e.getMessage());
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[width];
        Arrays.fill(row, argb);
        for (int y = 0; y < height; y++) {
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static int dimension(Map<String, String> q, String name, String longName) {
        int value = Integer.parseInt(q.getOrDefault(name, q.getOrDefault(longName, "64")));
        return Math.max(1, Math.min(2048, value));
    }

    /** Decoded query parameters; a repeated name keeps its last value. */
    static Map<String, String> queryParams(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Usage: Backend CATALOG.json [PORT]; prints the URLs and serves until killed. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: Backend CATALOG.json [PORT]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        Backend backend = new Backend(new File(args[0]));
        backend.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(backend.getUrl());
        System.out.println("core_url=" + backend.getCoreUrl());
        System.out.println("analytics_url=" + backend.getAnalyticsUrl());
        System.out.flush();
    }
}
