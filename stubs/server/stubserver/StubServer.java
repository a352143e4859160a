/*
 * StubServer: a local stand-in for the servers of the live-TV app com.cyrano.tvlauncher, whose real
 * servers are not reachable here. One JDK HttpServer plays all of them, driven by stubs/server/data.json:
 *   - the VOD API (categories, provinces, channel lists, channel detail with RC4-encrypted line list,
 *     recommended channel) under /api.php/localhost/...,
 *   - the programme guide (XMLTV for yesterday, today and tomorrow) at /api.php/localhost/epg,
 *   - the play-address resolver at /client/?url=TOKEN and the HLS playlists it points to at /live/TOKEN.m3u8,
 *   - the membership server at POST /api.php?...&act=motion, which always refuses (Try 0).
 * Port (from pgUrl) and RC4 key (P) come from src/main/assets/config.json; it binds to 127.0.0.1 only.
 * Start (from /work/main):
 *   javac -d /tmp/srv -cp GSON_JAR stubs/server/stubserver/StubServer.java
 *   java -cp /tmp/srv:GSON_JAR stubserver.StubServer
 * Tests: StubServer s = StubServer.start(); ... s.requests(); s.sentBytes(); s.stop();
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");

    private final JsonObject data;
    private final String playerKey;
    private final int port;
    private final Set<String> provinces = new HashSet<>();
    private final Map<Integer, JsonObject> channelsById = new LinkedHashMap<>();
    /** token -> line object of the data ("broken", "res"). */
    private final Map<String, JsonObject> lines = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger sent = new AtomicInteger();
    private HttpServer server;
    private ExecutorService executor;

    private StubServer(JsonObject config, JsonObject data) {
        this.data = data;
        this.playerKey = config.get("P").getAsString();
        int p = URI.create(config.get("pgUrl").getAsString()).getPort();
        this.port = p > 0 ? p : 80;
        for (JsonElement e : data.getAsJsonArray("provinces")) {
            provinces.add(e.getAsJsonObject().get("type_en").getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject ch = e.getAsJsonObject();
            channelsById.put(ch.get("id").getAsInt(), ch);
            for (Map.Entry<String, JsonElement> line : ch.getAsJsonObject("lines").entrySet()) {
                lines.put(token(ch, line.getKey()), line.getValue().getAsJsonObject());
            }
        }
    }

    public static StubServer start() throws IOException {
        Path root = Paths.get(System.getProperty("user.dir"));
        JsonObject config = readJson(root.resolve("src/main/assets/config.json"));
        JsonObject data = readJson(root.resolve("stubs/server/data.json"));
        StubServer s = new StubServer(config, data);
        try {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", s.port), 0);
        } catch (BindException e) {
            throw new IOException("stub server: port " + s.port + " on 127.0.0.1 is already in use", e);
        }
        s.executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int port() { return port; }

    /** Path plus query (raw, as sent) of every request seen, in arrival order. */
    public List<String> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    /** Bytes of all the response bodies sent so far. */
    public int sentBytes() { return sent.get(); }

    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("stub server on http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(query == null ? path : path + "?" + query);
            Map<String, String> q = parseQuery(query);
            String method = ex.getRequestMethod();
            if (path.equals("/api.php") && "POST".equals(method) && "motion".equals(q.get("act"))) {
                JsonObject msg = new JsonObject();
                msg.addProperty("Try", 0);              // membership check stays in force: always refused
                json(ex, 200, result(200, GSON.toJson(msg)));
            } else if (!"GET".equals(method)) {
                notFound(ex);
            } else if (path.equals("/api.php/localhost/type")) {
                json(ex, 200, data.get("categories"));
            } else if (path.equals("/api.php/localhost/province")) {
                json(ex, 200, data.get("provinces"));
            } else if (path.equals("/api.php/localhost/vod/") || path.equals("/api.php/localhost/vod")) {
                vod(ex, q);
            } else if (path.equals("/api.php/localhost/recommend")) {
                recommend(ex);
            } else if (path.equals("/api.php/localhost/epg")) {
                send(ex, 200, "text/xml; charset=utf-8", epg());
            } else if (path.equals("/client/") || path.equals("/client")) {
                resolve(ex, query);
            } else if (path.startsWith("/live/") && path.endsWith(".m3u8")
                    && path.indexOf('/', 6) < 0) {
                playlist(ex, path.substring(6, path.length() - 5));
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            json(ex, 500, result(500, "stub server error: " + e));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- VOD API

    private void vod(HttpExchange ex, Map<String, String> q) throws IOException {
        String ac = q.getOrDefault("ac", "");
        if (ac.equals("list")) {
            String t = q.getOrDefault("t", "");
            JsonArray out = new JsonArray();
            for (JsonObject ch : channelsById.values()) {
                if (t.equals(ch.get("type").getAsString()) || t.equals(parentType(ch))) out.add(listItem(ch));
            }
            json(ex, 200, out);
        } else if (ac.equals("detail")) {
            JsonObject ch = channel(q.get("ids"));
            if (ch == null) { json(ex, 404, result(404, "no such channel: " + q.get("ids"))); return; }
            JsonObject videolist = new JsonObject();
            JsonArray player = new JsonArray();
            int n = 0;
            for (String from : ch.getAsJsonObject("lines").keySet()) {
                JsonObject vodUrl = new JsonObject();
                vodUrl.addProperty("title", ch.get("guide").getAsString());
                vodUrl.addProperty("url", token(ch, from));
                JsonArray list = new JsonArray();
                list.add(vodUrl);
                videolist.add(from, list);
                JsonObject src = new JsonObject();
                src.addProperty("from", from);
                src.addProperty("show", "线路" + (++n));
                player.add(src);
            }
            JsonObject out = new JsonObject();
            out.addProperty("id", ch.get("id").getAsString());
            out.addProperty("title", ch.get("title").getAsString());
            out.add("videolist", videolist);
            out.addProperty("player", rc4Hex(GSON.toJson(player), playerKey));
            json(ex, 200, out);
        } else {
            json(ex, 404, result(404, "unknown ac: " + ac));
        }
    }

    private JsonObject listItem(JsonObject ch) {
        JsonObject o = new JsonObject();
        o.addProperty("title", ch.get("title").getAsString());
        o.addProperty("nextlink", "?ac=detail&ids=" + ch.get("id").getAsInt());
        o.addProperty("state", ch.get("guide").getAsString());
        o.addProperty("type", ch.get("type").getAsString());
        o.addProperty("pic", "");
        o.addProperty("number", ch.get("number").getAsInt());
        o.addProperty("parentType", parentType(ch));
        o.addProperty("subParentType", provinces.contains(ch.get("type").getAsString()) ? ch.get("type").getAsString() : "");
        return o;
    }

    private void recommend(HttpExchange ex) throws IOException {
        JsonArray arr = new JsonArray();
        JsonObject ch = channelsById.get(data.get("recommend").getAsInt());
        if (ch != null) {
            JsonObject o = new JsonObject();
            o.addProperty("vod_id", ch.get("id").getAsInt());
            o.addProperty("vod_name", ch.get("title").getAsString());
            o.addProperty("vod_remarks", ch.get("guide").getAsString());
            o.addProperty("vod_en", ch.get("type").getAsString());
            arr.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("data", arr);
        json(ex, 200, out);
    }

    // ---------------------------------------------------------------- guide

    private String epg() {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (JsonObject ch : channelsById.values()) {
            sb.append("  <channel id=\"").append(ch.get("id").getAsInt()).append("\"><display-name>")
              .append(xml(ch.get("guide").getAsString())).append("</display-name></channel>\n");
        }
        JsonObject schedules = data.getAsJsonObject("schedules");
        for (JsonObject ch : channelsById.values()) {
            JsonArray day = schedules.getAsJsonArray(ch.get("schedule").getAsString());
            for (LocalDate d = today.minusDays(1); !d.isAfter(today.plusDays(1)); d = d.plusDays(1)) {
                for (int i = 0; i < day.size(); i++) {
                    JsonArray entry = day.get(i).getAsJsonArray();
                    ZonedDateTime start = d.atTime(LocalTime.parse(entry.get(0).getAsString())).atZone(zone);
                    ZonedDateTime stop = i + 1 < day.size()
                            ? d.atTime(LocalTime.parse(day.get(i + 1).getAsJsonArray().get(0).getAsString())).atZone(zone)
                            : d.plusDays(1).atStartOfDay(zone);
                    sb.append("  <programme channel=\"").append(ch.get("id").getAsInt())
                      .append("\" start=\"").append(XMLTV.format(start))
                      .append("\" stop=\"").append(XMLTV.format(stop)).append("\"><title>")
                      .append(xml(entry.get(1).getAsString())).append("</title></programme>\n");
                }
            }
        }
        return sb.append("</tv>\n").toString();
    }

    // ---------------------------------------------------------------- play addresses

    private void resolve(HttpExchange ex, String rawQuery) throws IOException {
        if (ex.getRequestHeaders().getFirst("app") == null || ex.getRequestHeaders().getFirst("key") == null) {
            json(ex, 200, result(401, "missing app/key header"));
            return;
        }
        int at = rawQuery == null ? -1 : rawQuery.indexOf("url=");
        String tok = at < 0 ? "" : URLDecoder.decode(rawQuery.substring(at + 4), StandardCharsets.UTF_8);
        if (!lines.containsKey(tok)) {
            json(ex, 200, result(404, "unknown play address: " + tok));
            return;
        }
        String base = "http://127.0.0.1:" + port + "/";
        JsonObject out = result(200, "ok");
        out.addProperty("url", base + "live/" + tok + ".m3u8");
        out.addProperty("UserAgent", "TVLive/1.0");
        out.addProperty("Referer", base);
        out.addProperty("timeout", 0);
        json(ex, 200, out);
    }

    private void playlist(HttpExchange ex, String tok) throws IOException {
        JsonObject line = lines.get(tok);
        if (line == null || (line.has("broken") && line.get("broken").getAsBoolean())) {
            send(ex, 404, "text/plain; charset=utf-8", "stream unavailable\n");
            return;
        }
        String res = line.has("res") ? line.get("res").getAsString() : "1280x720";
        String height = res.substring(res.indexOf('x') + 1);
        send(ex, 200, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=" + res + "\n/live/" + tok + "/" + height + ".m3u8\n");
    }

    // ---------------------------------------------------------------- RC4

    /** Standard RC4 (KSA + PRGA) over UTF-8 bytes, result as lowercase hex. */
    static String rc4Hex(String text, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        StringBuilder hex = new StringBuilder(in.length * 2);
        for (int n = 0, i = 0, j = 0; n < in.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            int b = (in[n] ^ s[(s[i] + s[j]) & 0xff]) & 0xff;
            hex.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    // ---------------------------------------------------------------- helpers

    private static String token(JsonObject ch, String from) {
        return ch.get("guide").getAsString().toLowerCase().replace(" ", "") + "_" + from;
    }

    private String parentType(JsonObject ch) {
        String type = ch.get("type").getAsString();
        return provinces.contains(type) ? "difangtai" : type;
    }

    private JsonObject channel(String ids) {
        try {
            return ids == null ? null : channelsById.get(Integer.parseInt(ids.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject result(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            try {
                q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                q.putIfAbsent(k, v);
            }
        }
        return q;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static JsonObject readJson(Path p) throws IOException {
        return JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void notFound(HttpExchange ex) throws IOException {
        json(ex, 404, result(404, "not found"));
    }

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        sent.addAndGet(bytes.length);
    }
}
