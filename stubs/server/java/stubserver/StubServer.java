// Stand-in for the app's outside servers: messenger API, media store, image hosts, Google Translate v2 and the shop's packs.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.chat.ChatBackend;

/*
 * One in-memory HTTP server on 127.0.0.1 that plays every outside server the app talks to (each base address the app
 * names is pointed here). Every answer is computed from what it was sent and what it stores:
 *  - messenger API /api/v1/...: phone_numbers (a new 4-digit code per request, in the answer), phone_numbers/{n}/verify
 *    (session key; quickblox_id 0 until users/me sets one), users/me, users/{quickblox id} (500 if unknown),
 *    users/me/session, contacts/detect, users/notify (recorded), animation_packs?offset&scope=all|free,
 *    animation_packs/top (most downloaded), animations/{id}; 401 without a known "Authorization: Token <key>".
 *  - media store: POST /api/v1/upload (multipart part "file") -> {"file":{"file_id":id}}; GET /{name} of the store,
 *    which also serves the image hosts. The store starts with the shop's files (data/files: archives, previews, icons).
 *  - Google Translate v2: GET /language/translate/v2?q&source&target -> the text marked "[target] ", no real translation.
 *  - shop packs from data/packs.json (data dir: system property stubserver.data, default stubs/server/data).
 *  - the chat backend under /qb/ (stubserver.chat.ChatBackend).
 * By hand: java stubserver.StubServer [port]. Tests: StubServer.start(0), url(), lastCode(number), addUser(...), stop().
 */
public class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int PAGE = 10, TOP = 5;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, Integer> codes = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final JsonArray packs;
    private final Map<Integer, Integer> downloads = new HashMap<>();

    static class User {
        int id, quickblox_id, privacy_status, privacy_last_seen, privacy_avatar;
        boolean admin;
        String username = "", phone_number, avatar_id, status, translate_locale, locale, last_request_at;
        transient List<String> contacts = new ArrayList<>();
    }

    static class Session {
        String key, device_token, platform;
        transient User user;
    }

    private StubServer(int port) throws IOException {
        File data = new File(System.getProperty("stubserver.data", "stubs/server/data"));
        packs = JsonParser.parseString(new String(Files.readAllBytes(new File(data, "packs.json").toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement p : packs) {
            p.getAsJsonObject().addProperty("purchased", false);
            p.getAsJsonObject().addProperty("available_for_download", p.getAsJsonObject().get("price_in_dollars").getAsFloat() == 0);
        }
        File[] list = new File(data, "files").listFiles();
        for (File f : list != null ? list : new File[0]) {
            put(f.getName(), Files.readAllBytes(f.toPath()), f.getName().endsWith(".png") ? "image/png" : "application/zip");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/api/v1/", ex -> handle(ex, true));
        server.createContext("/language/translate/v2", ex -> handle(ex, false));
        server.createContext("/", this::download);
        ChatBackend.mount(server, url() + "/qb");
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Stub server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The code last sent to this number (null if none). */
    public synchronized Integer lastCode(String number) { return codes.get(number); }

    /** Registers a user as the code check and profile steps would (a second user); returns its session key. */
    public synchronized String addUser(String number, String username, int quickbloxId) {
        Session s = verify(number, "en");
        s.user.username = username;
        s.user.quickblox_id = quickbloxId;
        return s.key;
    }

    /** Ends a session as the server does when it expires: its key then answers 401. */
    public synchronized void expire(String key) { sessions.remove(key); }

    /** The stored user of this number as the API serves it (null if none). */
    public synchronized JsonObject user(String number) {
        return users.containsKey(number) ? GSON.toJsonTree(users.get(number)).getAsJsonObject() : null;
    }

    /** The users/notify calls received: {from (quickblox id), message, dialog_id, quickblox_ids}. */
    public synchronized List<JsonObject> notifications() { return new ArrayList<>(notifications); }

    /** A stored file (upload or shop file), or null. */
    public byte[] file(String id) { return files.get(id); }

    private String put(String id, byte[] data, String type) {
        files.put(id, data);
        types.put(id, type);
        return id;
    }

    private void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        byte[] data = files.get(name);
        if (!"GET".equals(ex.getRequestMethod()) || data == null) {
            send(ex, 404, error("not found: " + name));
            return;
        }
        synchronized (this) {
            for (JsonElement p : packs) {
                for (JsonElement a : p.getAsJsonObject().getAsJsonArray("animations")) {
                    if (name.equals(a.getAsJsonObject().get("archive_id").getAsString())) {
                        int id = p.getAsJsonObject().get("id").getAsInt();
                        downloads.put(id, downloads.containsKey(id) ? downloads.get(id) + 1 : 1);
                    }
                }
            }
        }
        ex.getResponseHeaders().set("Content-Type", types.get(name));
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private void handle(HttpExchange ex, boolean api) throws IOException {
        Object answer;
        int code = 200;
        try {
            byte[] body = read(ex.getRequestBody());
            String query = ex.getRequestURI().getRawQuery();
            Map<String, List<String>> q = params(query == null ? "" : query);
            synchronized (this) {
                answer = api ? api(ex, ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring(8), body, q) : translate(q);
            }
        } catch (Exception e) {
            answer = e instanceof HttpError ? ((HttpError) e).body : error(String.valueOf(e));
            code = e instanceof HttpError ? ((HttpError) e).code : 500;
        }
        send(ex, code, answer);
    }

    private Object api(HttpExchange ex, String route, byte[] body, Map<String, List<String>> q) throws Exception {
        String[] p = route.split("/");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, List<String>> form = params(type != null && type.startsWith("application/x-www-form-urlencoded") ? new String(body, StandardCharsets.UTF_8) : "");
        if (route.equals("POST phone_numbers")) {
            String number = need(form, "phone_number[number]");
            codes.put(number, 1000 + random.nextInt(9000));
            JsonObject o = new JsonObject();
            o.addProperty("number", number);
            o.addProperty("verification_code", codes.get(number));
            return o;
        }
        if (route.matches("PUT phone_numbers/[^/]+/verify")) {
            if (!Integer.valueOf(Integer.parseInt(need(form, "verification_code"))).equals(codes.get(p[1]))) {
                throw new HttpError(422, error("wrong verification code"));
            }
            Session s = verify(p[1], first(form, "locale"));
            return me(s);
        }
        if (route.equals("POST upload")) {
            return upload(type, body);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Session s = auth != null && auth.startsWith("Token ") ? sessions.get(auth.substring(6)) : null;
        if (s == null) {
            throw new HttpError(401, error("invalid token"));
        }
        User me = s.user;
        me.last_request_at = now();
        if (route.equals("PUT users/me")) {
            for (Map.Entry<String, List<String>> e : form.entrySet()) {
                String v = e.getValue().get(0);
                switch (e.getKey()) {
                    case "user[username]": me.username = v; break;
                    case "user[quickblox_id]": me.quickblox_id = Integer.parseInt(v); break;
                    case "user[avatar_id]": me.avatar_id = v; break;
                    case "user[translate_locale]": me.translate_locale = v; break;
                    case "user[status]": me.status = v; break;
                    case "user[privacy_last_seen]": me.privacy_last_seen = Integer.parseInt(v); break;
                    case "user[privacy_avatar]": me.privacy_avatar = Integer.parseInt(v); break;
                    case "user[privacy_status]": me.privacy_status = Integer.parseInt(v); break;
                    default: throw new HttpError(422, error("unknown field " + e.getKey()));
                }
            }
            return me(s);
        }
        if (route.equals("PUT users/me/session")) {
            s.device_token = need(form, "session[device_token]");
            s.platform = first(form, "session[platform]");
            return s;
        }
        if (route.matches("GET users/\\d+")) {
            for (User u : users.values()) {
                if (u.quickblox_id != 0 && u.quickblox_id == Integer.parseInt(p[1])) {
                    return u;
                }
            }
            throw new HttpError(500, error("no user with quickblox id " + p[1]));
        }
        if (route.equals("POST contacts/detect")) {
            JsonArray in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("contacts");
            JsonArray out = new JsonArray();
            me.contacts.clear();
            for (JsonElement e : in) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                String number = c.get("phone_numbers").getAsString();
                String label = c.has("phone_label") ? c.get("phone_label").getAsString() : "Other";
                c.addProperty("phone_label", label.startsWith("_$!<") ? label : "_$!<" + label + ">!$_");
                me.contacts.add(number);
                User found = null;
                for (User u : users.values()) {
                    if (u.quickblox_id != 0 && sameNumber(u.phone_number, number)) {
                        found = u;
                    }
                }
                boolean mutual = false;
                for (String n : found != null ? found.contacts : new ArrayList<String>()) {
                    mutual |= sameNumber(n, me.phone_number);
                }
                c.addProperty("exists", found != null);
                c.addProperty("mutual", mutual);
                if (found != null) {
                    c.add("user", GSON.toJsonTree(found));
                }
                out.add(c);
            }
            JsonObject o = new JsonObject();
            o.add("contacts", out);
            return o;
        }
        if (route.equals("POST users/notify")) {
            JsonObject n = new JsonObject();
            n.addProperty("from", me.quickblox_id);
            n.addProperty("message", first(form, "message"));
            n.addProperty("dialog_id", first(form, "dialog_id"));
            n.addProperty("quickblox_ids", first(form, "quickblox_ids[]"));
            notifications.add(n);
            return n;
        }
        if (route.equals("GET animation_packs") || route.equals("GET animation_packs/top")) {
            List<JsonObject> list = new ArrayList<>();
            String scope = first(q, "scope");
            for (JsonElement e : packs) {
                if (p.length > 1 || !"free".equals(scope) || e.getAsJsonObject().get("price_in_dollars").getAsFloat() == 0) {
                    list.add(e.getAsJsonObject());
                }
            }
            int from = p.length > 1 ? 0 : Math.min(list.size(), Integer.parseInt(need(q, "offset")));
            if (p.length > 1) {
                list.sort((a, b) -> count(b) - count(a));
            }
            JsonObject o = new JsonObject();
            o.add("animation_packs", GSON.toJsonTree(list.subList(from, Math.min(list.size(), from + (p.length > 1 ? TOP : PAGE)))));
            return o;
        }
        if (route.matches("GET animations/\\d+")) {
            for (JsonElement pack : packs) {
                for (JsonElement a : pack.getAsJsonObject().getAsJsonArray("animations")) {
                    if (a.getAsJsonObject().get("id").getAsInt() == Integer.parseInt(p[1])) {
                        return a;
                    }
                }
            }
        }
        throw new HttpError(404, error("no route " + route));
    }

    private int count(JsonObject pack) {
        Integer n = downloads.get(pack.get("id").getAsInt());
        return n == null ? 0 : n;
    }

    private Session verify(String number, String locale) {
        User u = users.get(number);
        if (u == null) {
            u = new User();
            u.id = users.size() + 1;
            u.phone_number = number;
            users.put(number, u);
        }
        u.locale = locale;
        u.last_request_at = now();
        Session s = new Session();
        s.key = String.format("%032x", new java.math.BigInteger(128, random));
        s.user = u;
        sessions.put(s.key, s);
        return s;
    }

    private static JsonObject me(Session s) {
        JsonObject o = GSON.toJsonTree(s.user).getAsJsonObject();
        o.add("session", GSON.toJsonTree(s));
        return o;
    }

    private JsonObject upload(String contentType, byte[] body) throws HttpError {
        String boundary = contentType == null || !contentType.contains("boundary=") ? null
                : "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : boundary == null ? new String[0] : all.split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.substring(0, h).matches("(?is).*content-disposition:[^\r\n]*;\\s*name=\"file\".*")) {
                continue;
            }
            Matcher t = Pattern.compile("(?i)content-type: *([^\r\n]+)").matcher(part.substring(0, h));
            byte[] data = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String id = put(String.format("%024x", new java.math.BigInteger(96, random)), data, t.find() ? t.group(1).trim() : "application/octet-stream");
            JsonObject file = new JsonObject(), o = new JsonObject();
            file.addProperty("file_id", id);
            o.add("file", file);
            return o;
        }
        throw new HttpError(422, error("no multipart part \"file\""));
    }

    /**
     * Unlike Google Translate v2, no key is required and the source parameter is never read, so
     * the detectedSourceLanguage field, which the real service adds when source is omitted, never
     * appears.
     */
    private static JsonObject translate(Map<String, List<String>> q) throws HttpError {
        String target = first(q, "target");
        if (target == null || !q.containsKey("q")) {
            JsonObject e = new JsonObject();
            e.addProperty("code", 400);
            e.addProperty("message", target == null ? "Required Target" : "Required Text");
            JsonObject o = new JsonObject();
            o.add("error", e);
            // The real service's error object also carries an errors list with domain and reason
            // entries; this one has only code and message.
            throw new HttpError(400, o);
        }
        JsonArray list = new JsonArray();
        for (String text : q.get("q")) {
            JsonObject t = new JsonObject();
            // The text comes back exactly as sent behind the prefix, without the HTML escaping the
            // real service applies under its default format=html.
            t.addProperty("translatedText", "[" + target + "] " + text);
            list.add(t);
        }
        JsonObject data = new JsonObject(), o = new JsonObject();
        data.add("translations", list);
        o.add("data", data);
        return o;
    }

    private static boolean sameNumber(String a, String b) {
        String x = a.replaceAll("\\D", ""), y = b.replaceAll("\\D", "");
        return x.equals(y) || x.length() >= 10 && y.length() >= 10 && x.endsWith(y.substring(y.length() - 10));
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static Map<String, List<String>> params(String s) throws IOException {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (String kv : s.isEmpty() ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static String first(Map<String, List<String>> m, String k) {
        return m.containsKey(k) ? m.get(k).get(0) : null;
    }

    private static String need(Map<String, List<String>> m, String k) throws HttpError {
        if (!m.containsKey(k)) {
            throw new HttpError(422, error("missing " + k));
        }
        return first(m, k);
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, Object answer) throws IOException {
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static class HttpError extends Exception {
        final int code;
        final JsonObject body;

        HttpError(int code, JsonObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }
}
