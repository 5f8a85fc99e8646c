/*
 * Stand-in for the app's HTTP API (not here): a small server on 127.0.0.1 that computes each reply
 * from the request and a data file.
 *
 * Uses only the JDK's com.sun.net.httpserver.HttpServer and org.json. It answers every endpoint
 * that the app calls: POST {base}{endpoint} with a form body
 * (application/x-www-form-urlencoded, UTF-8). The data file (see stubs/api-data.json) is re-read
 * on every request, so a test may write its own file before starting the server.
 *
 * Rules:
 *  - sig must equal lowercase hex SHA-256 of (base + "storysaver+"), base as listed in API.md;
 *    a bad or missing sig -> 403, an unknown cookie -> 403, an unknown id -> 404 (short text body).
 *  - Media values in the data are file names in the folder media/ next to the data file; replies
 *    carry absolute URLs http://127.0.0.1:PORT/media/NAME, served by GET /media/NAME.
 *  - Media timestamps: "timestamp" (absolute epoch ms) or "age_minutes" (reply = now - age).
 *  - A private account that the signed-in account does not follow shows no stories, highlights
 *    or posts (empty lists), as the real service would not give them.
 *
 * Start: java -cp <android-all jar>:<classes> standin.ApiServer stubs/api-data.json
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {

    public static final String API_PATH = "/storysaver/api/";
    public static final String MEDIA_PATH = "/media/";
    private static final String SALT = "storysaver+";

    private final File dataFile;
    private final File mediaDir;
    private final HttpServer server;
    private final ExecutorService executor;

    private ApiServer(File dataFile) throws IOException {
        this.dataFile = dataFile.getAbsoluteFile();
        this.mediaDir = new File(this.dataFile.getParentFile(), "media");
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext(API_PATH, this::handleApi);
        server.createContext(MEDIA_PATH, this::handleMedia);
    }

    /** Binds 127.0.0.1 on a free port, starts and returns the server. */
    public static ApiServer start(File dataFile) throws IOException {
        if (!dataFile.isFile()) throw new IOException("no data file: " + dataFile);
        ApiServer s = new ApiServer(dataFile);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/storysaver/api/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API_PATH;
    }

    /** "http://127.0.0.1:PORT/media/NAME" */
    public String mediaUrl(String name) {
        try {
            return "http://127.0.0.1:" + port() + MEDIA_PATH
                    + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: standin.ApiServer DATA_FILE");
            System.exit(2);
        }
        ApiServer s = start(new File(args[0]));
        System.out.println(s.baseUrl());
        System.out.flush();
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** A non-2xx answer with a short text body. */
    private static final class Reject extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Reject(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                sendText(ex, 405, "POST only");
                return;
            }
            String endpoint = ex.getRequestURI().getPath().substring(API_PATH.length());
            Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
            JSONObject data = loadData();
            JSONObject reply = dispatch(endpoint, form, data);
            sendBytes(ex, 200, "application/json; charset=utf-8",
                    reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Reject r) {
            sendText(ex, r.code, r.getMessage());
        } catch (JSONException | RuntimeException e) {
            sendText(ex, 500, "stand-in error: " + e);
        } finally {
            ex.close();
        }
    }

    private void handleMedia(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            if (!method.equals("GET") && !method.equals("HEAD")) {
                sendText(ex, 405, "GET only");
                return;
            }
            String name = ex.getRequestURI().getPath().substring(MEDIA_PATH.length());
            File f = new File(mediaDir, name);
            if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                    || !f.isFile()) {
                sendText(ex, 404, "no such media");
                return;
            }
            long len = f.length();
            long from = 0, to = len - 1;
            int code = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
                String[] p = range.substring(6).trim().split("-", -1);
                try {
                    if (p[0].isEmpty()) {
                        from = Math.max(0, len - Long.parseLong(p[1]));
                    } else {
                        from = Long.parseLong(p[0]);
                        if (!p[1].isEmpty()) to = Math.min(len - 1, Long.parseLong(p[1]));
                    }
                } catch (NumberFormatException e) {
                    from = 0;
                    to = len - 1;
                }
                if (from >= len || from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    sendText(ex, 416, "bad range");
                    return;
                }
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            }
            byte[] body = new byte[(int) (to - from + 1)];
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.seek(from);
                raf.readFully(body);
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", contentType(name));
            if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                ex.sendResponseHeaders(code, -1);
            } else {
                ex.sendResponseHeaders(code, body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        sendBytes(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (body == null || body.isEmpty()) return form;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return form;
    }

    private JSONObject loadData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ endpoints

    private JSONObject dispatch(String endpoint, Map<String, String> f, JSONObject data)
            throws Reject, JSONException {
        switch (endpoint) {
            case "demo":
                return demo(data);
            case "verify":
                return verify(f, data);
            case "profile": {
                JSONObject me = signedIn(f, data, "profile" + f(f, "user_id") + f(f, "cookie"));
                if (!f(f, "user_id").equals(me.optString("user_id"))) {
                    throw new Reject(404, "unknown user_id");
                }
                return profile(me, data);
            }
            case "story": {
                JSONObject me = signedIn(f, data, "story" + f(f, "user_id") + f(f, "cookie"));
                JSONObject acc = account(data, me, f(f, "user_id"));
                return new JSONObject().put("stories", visible(acc) ? media(acc.optJSONArray("stories")) : new JSONArray());
            }
            case "avatar": {
                JSONObject me = signedIn(f, data, "avatar" + f(f, "user_id") + f(f, "cookie"));
                JSONObject acc = account(data, me, f(f, "user_id"));
                return new JSONObject().put("avatar", url(acc.optString("avatar")));
            }
            case "highlights": {
                JSONObject me = signedIn(f, data, "highlights" + f(f, "user_id") + f(f, "cookie"));
                JSONObject acc = account(data, me, f(f, "user_id"));
                JSONArray out = new JSONArray();
                JSONArray hl = acc.optJSONArray("highlights");
                if (hl != null && visible(acc)) {
                    for (int i = 0; i < hl.length(); i++) {
                        JSONObject h = hl.getJSONObject(i);
                        out.put(new JSONObject()
                                .put("id", h.optString("id"))
                                .put("title", h.optString("title"))
                                .put("cover", url(h.optString("cover"))));
                    }
                }
                return new JSONObject().put("highlights", out);
            }
            case "highlight": {
                signedIn(f, data, "highlight" + f(f, "highlight_id") + f(f, "cookie"));
                String id = f(f, "highlight_id");
                JSONArray accs = accounts(data);
                for (int i = 0; i < accs.length(); i++) {
                    JSONObject acc = accs.getJSONObject(i);
                    JSONArray hl = acc.optJSONArray("highlights");
                    if (hl == null) continue;
                    for (int j = 0; j < hl.length(); j++) {
                        JSONObject h = hl.getJSONObject(j);
                        if (id.equals(h.optString("id"))) {
                            return new JSONObject().put("stories",
                                    visible(acc) ? media(h.optJSONArray("media")) : new JSONArray());
                        }
                    }
                }
                throw new Reject(404, "unknown highlight_id");
            }
            case "posts": {
                JSONObject me = signedIn(f, data, "posts" + f(f, "user_id") + f(f, "cookie"));
                JSONObject acc = account(data, me, f(f, "user_id"));
                JSONArray out = new JSONArray();
                JSONArray posts = acc.optJSONArray("posts");
                if (posts != null && visible(acc)) {
                    for (int i = 0; i < posts.length(); i++) {
                        JSONArray m = media(posts.getJSONObject(i).optJSONArray("media"));
                        for (int j = 0; j < m.length(); j++) out.put(m.get(j));
                    }
                }
                return new JSONObject().put("posts", out);
            }
            case "post": {
                signedIn(f, data, "post" + f(f, "url") + f(f, "type") + f(f, "cookie"));
                return post(f(f, "url"), f(f, "type"), data);
            }
            case "inbox": {
                JSONObject me = signedIn(f, data, "inbox" + f(f, "cookie"));
                JSONArray out = new JSONArray();
                JSONArray threads = me.optJSONArray("threads");
                if (threads != null) {
                    for (int i = 0; i < threads.length(); i++) {
                        JSONObject t = threads.getJSONObject(i);
                        out.put(new JSONObject()
                                .put("id", t.optString("id"))
                                .put("username", t.optString("username"))
                                .put("avatar", url(t.optString("avatar")))
                                .put("title", t.optString("title"))
                                .put("is_group", t.optBoolean("is_group")));
                    }
                }
                return new JSONObject().put("threads", out);
            }
            case "thread": {
                JSONObject me = signedIn(f, data, "thread" + f(f, "thread_id") + f(f, "cookie"));
                JSONArray threads = me.optJSONArray("threads");
                if (threads != null) {
                    for (int i = 0; i < threads.length(); i++) {
                        JSONObject t = threads.getJSONObject(i);
                        if (f(f, "thread_id").equals(t.optString("id"))) {
                            return new JSONObject().put("messages", media(t.optJSONArray("messages")));
                        }
                    }
                }
                throw new Reject(404, "unknown thread_id");
            }
            case "search": {
                JSONObject me = signedIn(f, data, "search" + f(f, "query") + f(f, "cookie"));
                String q = f(f, "query").trim().toLowerCase(Locale.ROOT);
                JSONArray out = new JSONArray();
                JSONArray accs = accounts(data);
                for (int i = 0; i < accs.length(); i++) {
                    JSONObject acc = accs.getJSONObject(i);
                    String name = acc.optString("username");
                    if (!name.toLowerCase(Locale.ROOT).contains(q)) continue;
                    if (acc.optString("id").equals(me.optString("user_id"))) continue;
                    out.put(new JSONObject()
                            .put("id", idValue(acc.optString("id")))
                            .put("username", name)
                            .put("avatar", url(acc.optString("avatar")))
                            .put("is_private", acc.optBoolean("is_private"))
                            .put("is_verified", acc.optBoolean("is_verified"))
                            .put("has_followed", acc.optBoolean("followed"))
                            .put("has_story", visible(acc) && count(acc.optJSONArray("stories")) > 0));
                }
                return new JSONObject().put("users", out);
            }
            default:
                throw new Reject(404, "unknown endpoint: " + endpoint);
        }
    }

    /** Form field, "" when missing. */
    private static String f(Map<String, String> form, String key) {
        String v = form.get(key);
        return v == null ? "" : v;
    }

    /** Checks sig against base, then finds the signed-in account by cookie. */
    private static JSONObject signedIn(Map<String, String> form, JSONObject data, String base)
            throws Reject, JSONException {
        String sig = form.get("sig");
        if (sig == null || sig.isEmpty()) throw new Reject(403, "missing sig");
        if (!sig.equals(sha256Salted(base))) throw new Reject(403, "bad sig");
        String cookie = f(form, "cookie");
        JSONObject me = data.optJSONObject("account");
        if (me == null || cookie.isEmpty() || !cookie.equals(me.optString("cookie"))) {
            throw new Reject(403, "unknown cookie");
        }
        return me;
    }

    static String sha256Salted(String base) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((base + SALT).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray accounts(JSONObject data) {
        JSONArray a = data.optJSONArray("accounts");
        return a == null ? new JSONArray() : a;
    }

    /** Another account by id, or the signed-in account itself (as an account view). */
    private static JSONObject account(JSONObject data, JSONObject me, String id) throws Reject, JSONException {
        JSONArray accs = accounts(data);
        for (int i = 0; i < accs.length(); i++) {
            JSONObject acc = accs.getJSONObject(i);
            if (id.equals(acc.optString("id"))) return acc;
        }
        if (!id.isEmpty() && id.equals(me.optString("user_id"))) {
            JSONObject self = new JSONObject(me.toString());
            self.put("id", id).put("followed", true);
            return self;
        }
        throw new Reject(404, "unknown user_id");
    }

    /** Whether the signed-in account may see an account's stories, highlights and posts. */
    private static boolean visible(JSONObject acc) {
        return !acc.optBoolean("is_private") || acc.optBoolean("followed");
    }

    private static int count(JSONArray a) {
        return a == null ? 0 : a.length();
    }

    /** User ids go out as JSON numbers when they are digits (the app reads some with getLong). */
    private static Object idValue(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return id;
        }
    }

    /** A file name from the data -> absolute media URL (values already absolute are kept). */
    private String url(String name) {
        if (name == null || name.isEmpty()) return "";
        if (name.startsWith("http://") || name.startsWith("https://")) return name;
        return mediaUrl(name);
    }

    /** Data media list -> reply media list [{image, video, timestamp}]. */
    private JSONArray media(JSONArray in) throws JSONException {
        JSONArray out = new JSONArray();
        if (in == null) return out;
        long now = System.currentTimeMillis();
        for (int i = 0; i < in.length(); i++) {
            JSONObject m = in.getJSONObject(i);
            long ts = m.has("timestamp") ? m.getLong("timestamp")
                    : now - Math.round(m.optDouble("age_minutes", 0) * 60_000d);
            out.put(new JSONObject()
                    .put("image", url(m.optString("image")))
                    .put("video", url(m.optString("video")))
                    .put("timestamp", ts));
        }
        return out;
    }

    private JSONObject demo(JSONObject data) throws Reject, JSONException {
        JSONObject d = data.optJSONObject("demo");
        if (d == null) throw new Reject(404, "no demo data");
        JSONArray out = new JSONArray();
        JSONArray stories = d.optJSONArray("stories");
        if (stories != null) {
            for (int i = 0; i < stories.length(); i++) {
                JSONObject s = stories.getJSONObject(i);
                JSONArray m = media(s.optJSONArray("media"));
                out.put(new JSONObject()
                        .put("id", idValue(s.optString("id")))
                        .put("username", s.optString("username"))
                        .put("avatar", url(s.optString("avatar")))
                        .put("total", m.length())
                        .put("is_verified", s.optBoolean("is_verified"))
                        .put("is_seen", s.optBoolean("is_seen"))
                        .put("is_bestie", s.optBoolean("is_bestie"))
                        .put("media", m));
            }
        }
        return new JSONObject()
                .put("username", d.optString("username"))
                .put("avatar", url(d.optString("avatar")))
                .put("is_verified", d.optBoolean("is_verified"))
                .put("stories", out);
    }

    private JSONObject profile(JSONObject me, JSONObject data) throws JSONException {
        JSONArray live = new JSONArray();
        JSONArray stories = new JSONArray();
        JSONArray accs = accounts(data);
        for (int i = 0; i < accs.length(); i++) {
            JSONObject acc = accs.getJSONObject(i);
            if (!acc.optBoolean("followed")) continue;
            JSONObject l = acc.optJSONObject("live");
            if (l != null) {
                live.put(new JSONObject()
                        .put("id", idValue(acc.optString("id")))
                        .put("username", acc.optString("username"))
                        .put("avatar", url(acc.optString("avatar")))
                        .put("url", url(l.optString("url")))
                        .put("cover", url(l.optString("cover")))
                        .put("is_verified", acc.optBoolean("is_verified")));
            }
            int total = count(acc.optJSONArray("stories"));
            if (total > 0) {
                stories.put(new JSONObject()
                        .put("id", idValue(acc.optString("id")))
                        .put("username", acc.optString("username"))
                        .put("avatar", url(acc.optString("avatar")))
                        .put("total", total)
                        .put("is_verified", acc.optBoolean("is_verified"))
                        .put("is_seen", acc.optBoolean("is_seen"))
                        .put("is_bestie", acc.optBoolean("is_bestie")));
            }
        }
        JSONObject user = new JSONObject()
                .put("username", me.optString("username"))
                .put("avatar", url(me.optString("avatar")))
                .put("is_verified", me.optBoolean("is_verified"));
        return new JSONObject().put("user", user).put("live", live).put("stories", stories);
    }

    private JSONObject post(String url, String type, JSONObject data) throws Reject, JSONException {
        String want = normalizeUrl(url);
        if (want.isEmpty()) throw new Reject(404, "unknown post url");
        JSONArray accs = accounts(data);
        for (int i = 0; i < accs.length(); i++) {
            JSONObject acc = accs.getJSONObject(i);
            JSONArray posts = acc.optJSONArray("posts");
            if (posts == null) continue;
            for (int j = 0; j < posts.length(); j++) {
                JSONObject p = posts.getJSONObject(j);
                if (!want.equals(normalizeUrl(p.optString("url")))) continue;
                if (!type.equals(String.valueOf(p.optInt("type", 0)))) {
                    throw new Reject(404, "post type mismatch: post is type " + p.optInt("type", 0));
                }
                if (!visible(acc)) throw new Reject(403, "private account");
                return new JSONObject()
                        .put("username", acc.optString("username"))
                        .put("avatar", url(acc.optString("avatar")))
                        .put("is_verified", acc.optBoolean("is_verified"))
                        .put("post", media(p.optJSONArray("media")));
            }
        }
        throw new Reject(404, "unknown post url");
    }

    /** Host + path, lower-cased host, no scheme, "www.", query, fragment or trailing slash. */
    private static String normalizeUrl(String u) {
        String s = u.trim();
        int cut = s.indexOf('?');
        if (cut >= 0) s = s.substring(0, cut);
        cut = s.indexOf('#');
        if (cut >= 0) s = s.substring(0, cut);
        s = s.replaceFirst("^[a-zA-Z]+://", "");
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        int slash = s.indexOf('/');
        String host = (slash < 0 ? s : s.substring(0, slash)).toLowerCase(Locale.ROOT);
        if (host.startsWith("www.")) host = host.substring(4);
        return host + (slash < 0 ? "" : s.substring(slash));
    }

    private static JSONObject verify(Map<String, String> form, JSONObject data) throws JSONException {
        String token = f(form, "token");
        String sku = f(form, "sku");
        JSONObject paid = data.optJSONObject("paid_tokens");
        JSONObject p = paid == null || token.isEmpty() ? null : paid.optJSONObject(token);
        boolean ok = p != null && (!p.has("sku") || p.optString("sku").equals(sku));
        return new JSONObject()
                .put("isPremium", ok)
                .put("timestamp", ok ? p.optLong("expiry", 0) : 0L);
    }
}
