// Stand-in for the QuickBlox chat backend: in memory under /qb/ of the stub server (sessions, users, dialogs, messages, marks, typing, presence, roster, files, per-user event streams).
package stubserver.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JSON API (token in the QB-Token header; errors are {"errors":[...]}):
 * POST session → {token}; POST users {login,password,email,full_name,phone} (sign up) and POST login {login,password} (sign in, binds the token)
 * → user; PUT users/{id}; GET users?ids=1,2&page=&per_page=; POST chat/login {id,password} → {token} (chat session);
 * POST chat/logout; GET chat/events?wait=ms → [event] (long poll; a polling user is online); POST chat/message {id?,dialog_id?,
 * recipient_id?,body,properties,attachments,markable,date_sent?}; POST chat/read {message_id}; POST chat/typing {recipient_id|dialog_id,typing};
 * POST chat/join|chat/leave {room_jid}; GET chat/roster; POST chat/roster {user_id}; POST dialogs {type:3|2,occupants_ids,name,photo};
 * GET dialogs?type=&limit=&skip=; GET dialogs/{id}/messages?limit=&skip=&sort_desc=field&field[lte]=v;
 * POST blobs?name= (raw body) → {id,uid,size,public_url}; GET blobs/{uid}; GET blobs/{id}/download (store errors as Amazon-style XML).
 */
public class ChatBackend implements HttpHandler {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\[lte\\]");
    private static final long ONLINE_MS = 15000;

    private final String base;
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Integer> chatSessions = new HashMap<>();
    private final Map<Integer, JsonObject> users = new TreeMap<>();
    private final Map<String, JsonObject> dialogs = new LinkedHashMap<>();
    private final Map<String, JsonObject> messages = new LinkedHashMap<>();
    private final Map<Integer, List<JsonObject>> events = new HashMap<>();
    private final Map<Integer, Long> lastPoll = new HashMap<>();
    private final Map<Integer, Set<String>> rooms = new HashMap<>();
    private final Map<Integer, Set<Integer>> rosters = new HashMap<>();
    private final Set<Integer> online = new HashSet<>();
    private final List<JsonObject> files = new ArrayList<>();
    private final List<byte[]> blobs = new ArrayList<>();
    private int lastDialog;

    public ChatBackend(String baseUrl) {
        base = baseUrl;
    }

    /** Serves the backend under /qb/ of server (whose executor must be multi-threaded: events are long polls); baseUrl (http://host:port/qb) makes the files' public URLs. */
    public static ChatBackend mount(HttpServer server, String baseUrl) {
        ChatBackend backend = new ChatBackend(baseUrl);
        server.createContext("/qb/", backend);
        return backend;
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().replaceFirst("^/qb/", "").split("/");
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        String token = ex.getRequestHeaders().getFirst("QB-Token");
        if (p[0].equals("blobs")) {
            blob(ex, p, q, token);
            return;
        }
        int code = 200;
        String out;
        try {
            JsonElement body = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            JsonObject in = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            synchronized (this) {
                presence();
                out = GSON.toJson(route(ex.getRequestMethod() + " " + p[0] + (p[0].equals("chat") && p.length > 1 ? "/" + p[1] : ""), p, q, token, in));
                presence();
                notifyAll();
            }
        } catch (Fail f) {
            code = f.code;
            JsonObject errors = new JsonObject();
            errors.add("errors", new JsonArray());
            errors.getAsJsonArray("errors").add(f.getMessage());
            out = GSON.toJson(errors);
        } catch (RuntimeException e) {
            code = 422;
            out = "{\"errors\":[" + GSON.toJson(String.valueOf(e)) + "]}";
        }
        send(ex, code, "application/json", out.getBytes(StandardCharsets.UTF_8));
    }

    private Object route(String call, String[] p, Map<String, String> q, String token, JsonObject in) {
        switch (call) {
            // No application credentials, nonce, timestamp or signature are checked here: any
            // request, even with an empty body, gets a fresh random token, whereas QuickBlox
            // refuses to create a session without a valid signature made from the application's
            // keys.
            case "POST session": {
                String t = hex(16);
                sessions.put(t, 0);
                return object("token", t);
            }
            case "POST users": {
                session(token);
                if (byLogin(str(in, "login")) != null) {
                    throw new Fail(422, "login has already been taken");
                }
                JsonObject user = in.deepCopy();
                int id = users.size() + 1;
                user.addProperty("id", id);
                user.addProperty("created_at", now());
                users.put(id, user);
                return pub(user);
            }
            case "POST login": {
                session(token);
                JsonObject user = byLogin(str(in, "login"));
                if (user == null || !str(user, "password").equals(str(in, "password"))) {
                    throw new Fail(401, "Unauthorized");
                }
                sessions.put(token, user.get("id").getAsInt());
                return pub(user);
            }
            case "PUT users": {
                int id = Integer.parseInt(p[1]);
                if (user(token) != id) {
                    throw new Fail(403, "You don't have appropriate permissions to perform this operation");
                }
                JsonObject user = users.get(id);
                for (Map.Entry<String, JsonElement> e : in.entrySet()) {
                    if (!e.getKey().equals("id") && !e.getValue().isJsonNull()) {
                        user.add(e.getKey(), e.getValue());
                    }
                }
                return pub(user);
            }
            case "GET users": {
                session(token);
                List<JsonObject> list = new ArrayList<>();
                for (String id : q.getOrDefault("ids", "").split(",")) {
                    JsonObject user = id.isEmpty() ? null : users.get(Integer.valueOf(id));
                    if (user != null && !list.contains(pub(user))) {
                        list.add(pub(user));
                    }
                }
                list.sort((a, b) -> a.get("id").getAsInt() - b.get("id").getAsInt());
                int perPage = num(q, "per_page", 10);
                return page(list, (num(q, "page", 1) - 1) * perPage, perPage);
            }
            // QuickBlox signs a user in to chat over an XMPP connection; this stub instead takes
            // the user id and password over HTTP and answers with a new token that is valid both
            // as a REST session and as a chat session.
            case "POST chat/login": {
                JsonObject user = users.get(in.has("id") ? in.get("id").getAsInt() : 0);
                if (user == null || !str(user, "password").equals(str(in, "password"))) {
                    throw new Fail(401, "Unauthorized");
                }
                String t = hex(16);
                int id = user.get("id").getAsInt();
                sessions.put(t, id);
                chatSessions.put(t, id);
                lastPoll.put(id, System.currentTimeMillis());
                return object("token", t);
            }
            case "POST chat/logout": {
                Integer id = chatSessions.remove(token);
                if (id != null && !chatSessions.containsValue(id)) {
                    rooms.remove(id);
                }
                return new JsonObject();
            }
            // This HTTP long poll stands in for the XMPP stream that QuickBlox uses to deliver
            // messages, typing, read and delivered marks, and presence. Here a user counts as
            // online only while a chat session polls at least every ONLINE_MS, whereas in XMPP
            // being online follows the open connection.
            case "GET chat/events":
                return poll(token, Math.min(num(q, "wait", 0), 20000));
            case "POST chat/message":
                return message(chat(token), in);
            case "POST chat/read": {
                int me = chat(token);
                JsonObject m = messages.get(str(in, "message_id"));
                if (m == null) {
                    throw new Fail(404, "Message not found");
                }
                mark(m, me, "read_ids", "read");
                mark(m, me, "delivered_ids", null);
                return new JsonObject();
            }
            case "POST chat/typing": {
                int me = chat(token);
                JsonObject e = event("typing");
                e.addProperty("user_id", me);
                e.add("typing", in.get("typing"));
                JsonObject d = in.has("recipient_id") ? null : room(in, me);
                if (d != null && d.has("room_jid")) {
                    e.add("room_jid", d.get("room_jid"));
                }
                for (int u : d != null ? ints(d.getAsJsonArray("occupants_ids")) : ints(ids(in.get("recipient_id").getAsInt()))) {
                    if (u != me && (d == null || !d.has("room_jid") || joined(u, d))) {
                        push(u, e, true);
                    }
                }
                return new JsonObject();
            }
            case "POST chat/join":
            case "POST chat/leave": {
                int me = chat(token);
                JsonObject d = room(in, me);
                Set<String> mine = rooms.computeIfAbsent(me, k -> new HashSet<>());
                if (call.endsWith("join")) {
                    mine.add(str(d, "room_jid"));
                } else {
                    mine.remove(str(d, "room_jid"));
                }
                return new JsonObject();
            }
            case "GET chat/roster": {
                JsonArray list = new JsonArray();
                for (int u : rosters.getOrDefault(chat(token), new HashSet<>())) {
                    list.add(presenceOf(u));
                }
                return list;
            }
            case "POST chat/roster": {
                int me = chat(token), u = in.get("user_id").getAsInt();
                rosters.computeIfAbsent(me, k -> new HashSet<>()).add(u);
                JsonObject e = event("presence");
                e.add("presence", presenceOf(u));
                push(me, e, true);
                return new JsonObject();
            }
            case "POST dialogs":
                return createDialog(user(token), in);
            case "GET dialogs": {
                if (p.length > 2 && p[2].equals("messages")) {
                    return history(user(token), p[1], q);
                }
                int me = user(token);
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject d : dialogs.values()) {
                    if (ints(d.getAsJsonArray("occupants_ids")).contains(me)
                            && (q.getOrDefault("type", "").isEmpty() || q.get("type").equals(str(d, "type")))) {
                        list.add(view(d, me));
                    }
                }
                list.sort((a, b) -> Long.compare(last(b), last(a)));
                return page(list, num(q, "skip", 0), num(q, "limit", 100));
            }
            default:
                throw new Fail(404, "Not found: " + call);
        }
    }

    private JsonObject message(int me, JsonObject in) {
        if (in.has("id") && messages.containsKey(str(in, "id"))) {
            return viewMessage(messages.get(str(in, "id")), me);
        }
        JsonObject d;
        if (in.has("dialog_id")) {
            d = dialog(str(in, "dialog_id"), me);
        } else {
            JsonObject create = new JsonObject();
            create.addProperty("type", 3);
            create.add("occupants_ids", new JsonArray());
            create.getAsJsonArray("occupants_ids").add(in.get("recipient_id"));
            d = createDialog(me, create);
        }
        JsonObject m = in.deepCopy();
        for (String k : new String[]{"read", "delivered_ids", "read_ids", "room_jid"}) {
            m.remove(k);
        }
        if (!m.has("id")) {
            m.addProperty("id", hex(12));
        }
        if (!m.has("date_sent") || m.get("date_sent").getAsLong() == 0) {
            m.addProperty("date_sent", now());
        }
        m.addProperty("dialog_id", str(d, "id"));
        m.addProperty("sender_id", me);
        m.add("delivered_ids", ids(me));
        m.add("read_ids", ids(me));
        List<Integer> occupants = ints(d.getAsJsonArray("occupants_ids"));
        JsonObject e = event("message");
        e.add("message_id", m.get("id"));
        if (d.get("type").getAsInt() == 3) {
            for (int u : occupants) {
                if (u != me) {
                    m.addProperty("recipient_id", u);
                    push(u, e, false);
                }
            }
        } else {
            m.remove("recipient_id");
            e.add("room_jid", d.get("room_jid"));
            for (int u : occupants) {
                if (joined(u, d)) {
                    push(u, e, false);
                }
            }
        }
        messages.put(str(m, "id"), m);
        return viewMessage(m, me);
    }

    private JsonObject createDialog(int me, JsonObject in) {
        JsonArray occupants = ids(me);
        for (int u : ints(in.getAsJsonArray("occupants_ids"))) {
            if (!ints(occupants).contains(u)) {
                occupants.add(u);
            }
        }
        int type = in.get("type").getAsInt();
        if (type == 3) {
            if (occupants.size() != 2) {
                throw new Fail(422, "A private dialog has exactly one occupant besides you");
            }
            for (JsonObject d : dialogs.values()) {
                if (d.get("type").getAsInt() == 3 && new HashSet<>(ints(d.getAsJsonArray("occupants_ids"))).equals(new HashSet<>(ints(occupants)))) {
                    return view(d, me);
                }
            }
        }
        JsonObject d = new JsonObject();
        String id = String.format("%024x", ++lastDialog);
        d.addProperty("id", id);
        d.addProperty("type", type);
        d.add("name", in.get("name"));
        d.add("photo", in.get("photo"));
        d.add("occupants_ids", occupants);
        d.addProperty("user_id", me);
        d.addProperty("created_at", now());
        if (type != 3) {
            // The application part of the room JID is fixed at 0 and the domain is a bare
            // muc.chat, unlike QuickBlox, where the JID carries the real application id and the
            // service's own MUC domain.
            d.addProperty("room_jid", "0_" + id + "@muc.chat");
        }
        dialogs.put(id, d);
        return view(d, me);
    }

    private List<JsonObject> history(int me, String dialogId, Map<String, String> q) {
        dialog(dialogId, me);
        List<JsonObject> list = new ArrayList<>();
        next:
        for (JsonObject m : messages.values()) {
            if (!str(m, "dialog_id").equals(dialogId)) {
                continue;
            }
            for (Map.Entry<String, String> c : q.entrySet()) {
                Matcher k = CONDITION.matcher(c.getKey());
                if (k.matches() && compare(m.get(k.group(1)), new JsonPrimitive(c.getValue())) > 0) {
                    continue next;
                }
            }
            list.add(viewMessage(m, me));
        }
        String desc = q.get("sort_desc"), field = desc != null ? desc : "date_sent";
        if (desc != null) {
            Collections.reverse(list); // equal values: the later message first
        }
        list.sort((a, b) -> (desc != null ? -1 : 1) * compare(a.get(field), b.get(field)));
        return page(list, num(q, "skip", 0), num(q, "limit", 100));
    }

    /** Long poll of the chat session's user: waits for events, marks handed-over messages delivered. */
    private JsonArray poll(String token, long wait) {
        int me = chat(token);
        long end = System.currentTimeMillis() + wait;
        List<JsonObject> queue = events.computeIfAbsent(me, k -> new ArrayList<>());
        try {
            while (queue.isEmpty() && chatSessions.containsKey(token) && System.currentTimeMillis() < end) {
                lastPoll.put(me, System.currentTimeMillis());
                presence();
                wait(Math.max(1, Math.min(5000, end - System.currentTimeMillis())));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        lastPoll.put(me, System.currentTimeMillis());
        JsonArray out = new JsonArray();
        for (JsonObject e : queue) {
            if (e.get("type").getAsString().equals("message")) {
                JsonObject m = messages.get(str(e, "message_id"));
                if (m.get("sender_id").getAsInt() != me) {
                    mark(m, me, "delivered_ids", "delivered");
                }
                e = e.deepCopy();
                e.add("message", viewMessage(m, me));
            }
            out.add(e);
        }
        queue.clear();
        return out;
    }

    /** Adds user to the message's ids; a markable message's sender gets a status event. */
    private void mark(JsonObject m, int user, String field, String type) {
        JsonArray ids = m.getAsJsonArray(field);
        if (user == m.get("sender_id").getAsInt() || ints(ids).contains(user)) {
            return;
        }
        ids.add(user);
        if (type != null && m.has("markable") && m.get("markable").getAsBoolean()) {
            JsonObject e = event(type);
            e.add("message_id", m.get("id"));
            e.add("dialog_id", m.get("dialog_id"));
            e.addProperty("user_id", user);
            push(m.get("sender_id").getAsInt(), e, false);
        }
    }

    /** Announces presence changes (online = a chat session that polled lately) to the users whose roster holds the user. */
    private void presence() {
        long now = System.currentTimeMillis();
        for (int u : users.keySet()) {
            boolean on = chatSessions.containsValue(u) && now - lastPoll.getOrDefault(u, 0L) < ONLINE_MS;
            if (on != online.contains(u)) {
                if (on) {
                    online.add(u);
                } else {
                    online.remove(u);
                }
                for (Map.Entry<Integer, Set<Integer>> r : rosters.entrySet()) {
                    if (r.getValue().contains(u)) {
                        JsonObject e = event("presence");
                        e.add("presence", presenceOf(u));
                        push(r.getKey(), e, true);
                    }
                }
            }
        }
    }

    private JsonObject presenceOf(int u) {
        JsonObject p = new JsonObject();
        p.addProperty("user_id", u);
        p.addProperty("type", online.contains(u) ? "online" : "offline");
        p.addProperty("last_activity", online.contains(u) ? 0 : (System.currentTimeMillis() - lastPoll.getOrDefault(u, 0L)) / 1000);
        return p;
    }

    /** Queues an event for a user; a transient one (typing, presence) only while the user is online. */
    private void push(int user, JsonObject event, boolean transientEvent) {
        if (!transientEvent || online.contains(user)) {
            events.computeIfAbsent(user, k -> new ArrayList<>()).add(event);
        }
    }

    private boolean joined(int user, JsonObject dialog) {
        return rooms.getOrDefault(user, new HashSet<>()).contains(str(dialog, "room_jid"));
    }

    /** The dialog named by dialog_id or room_jid. */
    private JsonObject room(JsonObject in, int me) {
        for (JsonObject d : dialogs.values()) {
            if (!str(in, "room_jid").isEmpty() && str(in, "room_jid").equals(str(d, "room_jid"))) {
                return dialog(str(d, "id"), me);
            }
        }
        return dialog(str(in, "dialog_id"), me);
    }

    private JsonObject dialog(String id, int me) {
        JsonObject d = dialogs.get(id);
        if (d == null) {
            throw new Fail(404, "Dialog not found");
        }
        if (!ints(d.getAsJsonArray("occupants_ids")).contains(me)) {
            throw new Fail(403, "You are not an occupant of this dialog");
        }
        return d;
    }

    /** The message as user sees it: read is "read by another" for the sender, "read by user" for the others. */
    private static JsonObject viewMessage(JsonObject m, int user) {
        JsonObject v = m.deepCopy();
        List<Integer> readers = ints(m.getAsJsonArray("read_ids"));
        v.addProperty("read", m.get("sender_id").getAsInt() == user ? readers.size() > 1 : readers.contains(user));
        return v;
    }

    /** The dialog as user sees it: with its last message and the user's unread count. */
    private JsonObject view(JsonObject d, int user) {
        JsonObject v = d.deepCopy();
        JsonObject lastMessage = null;
        int unread = 0;
        for (JsonObject m : messages.values()) {
            if (str(m, "dialog_id").equals(str(d, "id"))) {
                if (lastMessage == null || m.get("date_sent").getAsLong() >= lastMessage.get("date_sent").getAsLong()) {
                    lastMessage = m;
                }
                if (!ints(m.getAsJsonArray("read_ids")).contains(user)) {
                    unread++;
                }
            }
        }
        v.add("last_message", lastMessage != null ? lastMessage.get("body") : null);
        v.addProperty("last_message_date_sent", lastMessage != null ? lastMessage.get("date_sent").getAsLong() : 0);
        v.addProperty("unread_messages_count", unread);
        return v;
    }

    private void blob(HttpExchange ex, String[] p, Map<String, String> q, String token) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            byte[] data = readAll(ex.getRequestBody());
            JsonObject f = new JsonObject();
            synchronized (this) {
                if (!sessions.containsKey(token)) {
                    amazon(ex, 403, "AccessDenied", "Access Denied");
                    return;
                }
                String uid = hex(16);
                f.addProperty("id", files.size() + 1);
                f.addProperty("uid", uid);
                f.addProperty("name", q.get("name"));
                f.addProperty("size", data.length);
                f.addProperty("content_type", ex.getRequestHeaders().getFirst("Content-Type"));
                f.addProperty("public", Boolean.parseBoolean(q.get("public")));
                f.addProperty("public_url", base + "/blobs/" + uid);
                files.add(f);
                blobs.add(data);
            }
            send(ex, 201, "application/json", GSON.toJson(f).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int index = -1;
        synchronized (this) {
            for (int i = 0; i < files.size(); i++) {
                boolean byId = p.length > 2 && p[2].equals("download") && String.valueOf(i + 1).equals(p[1]);
                if (byId || (p.length == 2 && str(files.get(i), "uid").equals(p[1]))) {
                    index = i;
                }
            }
            if (p.length > 2 && !sessions.containsKey(token)) {
                amazon(ex, 403, "AccessDenied", "Access Denied");
                return;
            }
        }
        if (index < 0) {
            amazon(ex, 404, "NoSuchKey", "The specified key does not exist.");
        } else {
            send(ex, 200, str(files.get(index), "content_type"), blobs.get(index));
        }
    }

    private static void amazon(HttpExchange ex, int code, String error, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + error + "</Code><Message>" + message
                + "</Message><RequestId>" + hex(8) + "</RequestId></Error>";
        send(ex, code, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type != null && !type.isEmpty() ? type : "application/octet-stream");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private int session(String token) {
        Integer user = token != null ? sessions.get(token) : null;
        if (user == null) {
            throw new Fail(401, "Token is required");
        }
        return user;
    }

    private int user(String token) {
        int user = session(token);
        if (user == 0) {
            throw new Fail(401, "The session has no user");
        }
        return user;
    }

    private int chat(String token) {
        Integer user = token != null ? chatSessions.get(token) : null;
        if (user == null) {
            throw new Fail(401, "Not logged in to the chat");
        }
        return user;
    }

    private JsonObject byLogin(String login) {
        for (JsonObject u : users.values()) {
            if (str(u, "login").equals(login)) {
                return u;
            }
        }
        return null;
    }

    private static JsonObject pub(JsonObject user) {
        JsonObject v = user.deepCopy();
        v.remove("password");
        return v;
    }

    private static long last(JsonObject d) {
        long t = d.get("last_message_date_sent").getAsLong();
        return t != 0 ? t : d.get("created_at").getAsLong();
    }

    private static int compare(JsonElement a, JsonElement b) {
        if (a == null || b == null || a.isJsonNull() || b.isJsonNull()) {
            return a == null || a.isJsonNull() ? (b == null || b.isJsonNull() ? 0 : -1) : 1;
        }
        try {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        } catch (RuntimeException e) {
            return a.getAsString().compareTo(b.getAsString());
        }
    }

    private static <T> List<T> page(List<T> list, int skip, int limit) {
        return new ArrayList<>(list.subList(Math.min(skip, list.size()), Math.min(skip + limit, list.size())));
    }

    private static List<Integer> ints(JsonArray array) {
        List<Integer> list = new ArrayList<>();
        for (JsonElement e : array != null ? array : new JsonArray()) {
            list.add(e.getAsInt());
        }
        return list;
    }

    private static JsonArray ids(int id) {
        JsonArray a = new JsonArray();
        a.add(id);
        return a;
    }

    private static JsonObject event(String type) {
        return object("type", type);
    }

    private static JsonObject object(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(Map<String, String> q, String key, int def) {
        return q.containsKey(key) && !q.get(key).isEmpty() ? Integer.parseInt(q.get(key)) : def;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
