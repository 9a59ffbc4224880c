// Stand-in for the app's server (a small working replacement, not the real one): accounts, elements,
// sync, chats, feeds and the rest, on loopback, in memory from a JSON data file.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server, on loopback: accounts and tokens, elements (users, groups,
 * organizations, communities, channels, services), contact groups, memberships, subscriptions,
 * notifications, sign-up and reports, held in memory, loaded at start from a JSON data file and
 * changed by the app's requests. Endpoints: stubs/server/README.md.
 * Start: java stubs/server/src/main/java/stubs/server/StandInServer.java stubs/server/data.json [port]
 */
public class StandInServer {

    private final HttpServer http;
    private final Map<String, Object> data;
    /** token -> user id */
    private final Map<String, Long> tokens = new LinkedHashMap<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();

    public StandInServer(String dataFile, int port) throws IOException {
        data = Json.object(Json.parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
    }

    /** Starts a server on a free loopback port (port 0) or the port given. */
    public static StandInServer start(String dataFile, int port) throws IOException {
        StandInServer server = new StandInServer(dataFile, port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", the address to give the app's server setting. */
    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The state as JSON (for a look from a test or a run). */
    public synchronized String dump() {
        return Json.write(data);
    }

    public synchronized List<Map<String, Object>> getReports() {
        return new ArrayList<>(reports);
    }

    /** Changes an account's app settings (JSON, as in the data file), as the server's operator would. */
    public synchronized void setAppSettings(String login, String settings) {
        account(login).put("app_settings", Json.parse(settings));
    }

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/server/data.json";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8686;
        StandInServer server = start(file, port);
        System.out.println("stand-in server on " + server.getAddress() + " with " + file);
    }

    // ---------------------------------------------------------------- requests

    static class Request {
        String method;
        String path;
        Map<String, String> params = new LinkedHashMap<>();
        String token;
    }

    static class Reply {
        int code;
        String type;
        String body;
        /** A binary answer (an image); body is then unused. */
        byte[] bytes;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = read(exchange);
            synchronized (this) {
                reply = route(request);
            }
        } catch (Failure f) {
            reply = json(f.code, map("error", f.getMessage()));
        } catch (Exception e) {
            reply = json(500, map("error", "server error: " + e));
        }
        byte[] body = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.bytes != null ? reply.type : reply.type + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        parseQuery(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request.params);
        } else if (body.length > 0) {
            parseQuery(new String(body, StandardCharsets.UTF_8), request.params);
        }
        request.token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        if (request.token == null) {
            request.token = request.params.get("auth_token");
        }
        return request;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Text parts only (a file part is noted by its file name); the app URL-encodes the values. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> into) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                into.put(name.group(1), file.group(1));
            } else {
                String utf8 = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                into.put(name.group(1), URLDecoder.decode(utf8, StandardCharsets.UTF_8));
            }
        }
    }

    private Reply route(Request r) {
        switch (r.path) {
            case "/api/login": return login(r);
            case "/api/logout": return logout(r);
            case "/api/sync": return sync(r);
            case "/api/element": return lookup(r);
            case "/api/contacts/group/move": return moveGroup(r);
            case "/api/contacts/group/rename": return renameGroup(r);
            case "/api/contacts/group/delete": return deleteGroup(r);
            case "/api/contacts/add": return addContact(r);
            case "/api/contacts/move": return moveContact(r);
            case "/api/contacts/remove": return removeContact(r);
            case "/api/catalog": return catalog(r);
            case "/api/catalog/search": return catalogSearch(r);
            case "/api/blacklist": return setBlacklisted(r);
            case "/api/entry/actions": return entryActions(r);
            case "/api/entry": return entry(r);
            case "/api/services/delete": return deleteService(r);
            case "/api/register/check_email": return checkEmail(r);
            case "/api/register": return register(r);
            case "/api/geo/regions": return geo("regions", r.params.get("country"));
            case "/api/geo/region_parts": return geo("region_parts", r.params.get("region"));
            case "/api/geo/cities": return geo("cities", nonEmpty(r.params.get("region_part")) ? r.params.get("region_part") : r.params.get("region"));
            case "/api/community/create": return createCommunity(r, false);
            case "/api/organization/create": return createCommunity(r, true);
            case "/api/community/invite": return invite(r);
            case "/api/community/rename": return renameCommunity(r);
            case "/api/material/add": return addMaterial(r);
            case "/web/register": return registerPage();
            case "/api/web/register": return webRegister(r);
            case "/api/report": return report(r);
            case "/api/update": return update(r);
            case "/web/channel/new": return newChannelPage(r);
            case "/api/messages": return chatMessages(r);
            case "/api/messages/send": return sendChatMessage(r);
            case "/api/messages/history": return chatHistory(r);
            case "/api/forum/messages": return forumMessages(r);
            case "/api/forum/post": return postForumMessage(r);
            case "/api/forum/history": return forumMessageHistory(r);
            case "/api/search": return search(r);
            case "/api/notifications/read": return readNotification(r);
            case "/api/changes": return applyChanges(r);
            case "/api/services/available": return availableServices(r);
            case "/api/services/add": return addService(r);
            case "/api/services/order": return orderServices(r);
            case "/api/channels/available": return availableChannels(r);
            case "/api/app_settings": return ok(map("app_settings", accountOf(user(r)).get("app_settings")));
            case "/api/startpage": return startPage(r);
            case "/api/startpage/save": return saveStartPage(r);
            case "/web/startpage/image": return startPageImage(r);
            case "/web/service/edit": return serviceEditPage(r);
            default: return startUrlPage(r);
        }
    }

    // ---------------------------------------------------------------- state helpers

    private List<Object> list(String key) {
        Object value = data.get(key);
        if (value == null) {
            value = new ArrayList<>();
            data.put(key, value);
        }
        return Json.array(value);
    }

    /** A per-user list under key (e.g. "contact_groups" -> "1001" -> [...]). */
    private List<Object> userList(String key, long user) {
        Map<String, Object> byUser = Json.object(data.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>()));
        return Json.array(byUser.computeIfAbsent(String.valueOf(user), k -> new ArrayList<>()));
    }

    private Map<String, Object> account(String login) {
        for (Object a : list("accounts")) {
            if (login.equalsIgnoreCase(Json.str(Json.object(a).get("login")))) {
                return Json.object(a);
            }
        }
        return null;
    }

    private Map<String, Object> element(long type, long id) {
        for (Object e : list("elements")) {
            Map<String, Object> el = Json.object(e);
            if (Json.num(el.get("type")) == type && Json.num(el.get("id")) == id) {
                return el;
            }
        }
        return null;
    }

    private Map<String, Object> elementByMinitel(String minitel) {
        for (Object e : list("elements")) {
            Map<String, Object> el = Json.object(e);
            if (minitel.equals(Json.str(el.get("minitel"))) || minitel.equals(Json.str(el.get("unique_name")))) {
                return el;
            }
        }
        return null;
    }

    private long user(Request r) {
        Long user = r.token == null ? null : tokens.get(r.token);
        if (user == null) {
            throw new Failure(401, "not signed in");
        }
        return user;
    }

    private static String need(Request r, String name) {
        String value = r.params.get(name);
        if (value == null || value.isEmpty()) {
            throw new Failure(400, "missing parameter " + name);
        }
        return value;
    }

    private static long needNum(Request r, String name) {
        try {
            return Long.parseLong(need(r, name));
        } catch (NumberFormatException e) {
            throw new Failure(400, "not a number: " + name);
        }
    }

    static boolean nonEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    static Reply json(int code, Object value) {
        return new Reply(code, "application/json", Json.write(value));
    }

    static Reply ok(Object value) {
        return json(200, value);
    }

    private Map<String, Object> group(long user, long groupId) {
        for (Object g : userList("contact_groups", user)) {
            if (Json.num(Json.object(g).get("id")) == groupId) {
                return Json.object(g);
            }
        }
        throw new Failure(200, "contact group not found");
    }

    private Map<String, Object> newGroup(long user, String title) {
        List<Object> groups = userList("contact_groups", user);
        long max = 0;
        for (Object g : groups) {
            max = Math.max(max, Json.num(Json.object(g).get("id")));
        }
        Map<String, Object> group = map("id", max + 1, "title", title, "contacts", new ArrayList<>());
        groups.add(group);
        return group;
    }

    private List<Object> groupIds(long user) {
        List<Object> ids = new ArrayList<>();
        for (Object g : userList("contact_groups", user)) {
            ids.add(Json.object(g).get("id"));
        }
        return ids;
    }

    private long userType() {
        return Json.num(data.getOrDefault("user_type", 2L));
    }

    // ---------------------------------------------------------------- sign-in and sync

    private Reply login(Request r) {
        Map<String, Object> account = account(need(r, "login"));
        if (account == null || !Json.str(account.get("password")).equals(r.params.getOrDefault("password", ""))) {
            return ok(map("error", "wrong login or password"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        long user = Json.num(account.get("user"));
        tokens.put(token, user);
        return ok(map("token", token, "user", element(userType(), user)));
    }

    private Reply logout(Request r) {
        tokens.remove(r.token);
        return ok(map("result", true));
    }

    /** Everything the app keeps locally for the signed-in user. */
    private Reply sync(Request r) {
        long user = user(r);
        Map<String, Object> account = null;
        for (Object a : list("accounts")) {
            if (Json.num(Json.object(a).get("user")) == user) {
                account = Json.object(a);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("user", element(userType(), user));
        reply.put("account", account == null ? map() : map("kind", account.get("kind"), "flags", account.get("flags"),
                "company", account.get("company"), "company_image", account.get("company_image"),
                "links", account.get("links"), "app_url", account.get("app_url"), "font_color", Json.str(account.get("font_color")),
                "modes", account.get("modes"), "texts", account.get("texts"), "app_settings", account.get("app_settings")));
        List<Object> elements = new ArrayList<>(list("elements"));
        elements.addAll(userList("notes", user)); // the user's own notes (type -10)
        reply.put("elements", elements);
        reply.put("contact_groups", userList("contact_groups", user));
        reply.put("memberships", userList("memberships", user));
        reply.put("subscriptions", userList("subscriptions", user));
        reply.put("services", userList("services", user));
        reply.put("notifications", userList("notifications", user));
        reply.put("blacklist", userList("blacklist", user));
        reply.put("counters", counters(user));
        reply.put("unread_chats", unreadChats(user));
        return ok(reply);
    }

    /** Per chat of the user: the other user and the messages to the user not read yet (read: the user fetched the chat). */
    private List<Object> unreadChats(long user) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : Json.object(data.getOrDefault("chats", map())).entrySet()) {
            String[] ids = e.getKey().split(":");
            long a = Long.parseLong(ids[0]), b = Long.parseLong(ids[1]), unread = 0;
            for (Object m : Json.array(e.getValue())) {
                unread += Json.num(Json.object(m).get("sender")) != user && !Boolean.TRUE.equals(Json.object(m).get("read")) ? 1 : 0;
            }
            if (a == user || b == user) {
                list.add(map("user", a == user ? b : a, "unread", unread));
            }
        }
        return list;
    }

    /**
     * The user's unread counts per feed: the others' messages after the user's read mark ("read":
     * per user, "type:id" -> message num), the important ones and the answers to the user's messages.
     */
    private List<Object> counters(long user) {
        List<Object> counters = new ArrayList<>();
        Map<String, Object> feeds = Json.object(data.getOrDefault("forum_messages", map()));
        Map<String, Object> read = Json.object(Json.object(data.getOrDefault("read", map())).getOrDefault(String.valueOf(user), map()));
        for (Map.Entry<String, Object> feed : feeds.entrySet()) {
            long mark = Json.num(read.get(feed.getKey()));
            long unread = 0, important = 0, answers = 0;
            for (Object o : Json.array(feed.getValue())) {
                Map<String, Object> msg = Json.object(o);
                if (Json.num(msg.get("sender")) != user && Json.num(msg.get("num")) > mark) {
                    unread++;
                    important += Boolean.TRUE.equals(msg.get("important")) ? 1 : 0;
                    answers += Json.num(msg.get("parent_ser")) == user ? 1 : 0;
                }
            }
            String[] key = feed.getKey().split(":");
            counters.add(map("type", Long.parseLong(key[0]), "id", Long.parseLong(key[1]),
                    "unread", unread, "important", important, "answers", answers));
        }
        return counters;
    }

    /**
     * The changes the app queued (a JSON list in the field changes): read_all moves the user's read
     * mark of the feed "type:id" to its newest message, read_tracking keeps the user's choice (value),
     * note puts the text (value) into the user's note id (a note the user does not have is left out),
     * complaint keeps the complaint about type:id (value: where it was made) in the user's "complaints".
     */
    private Reply applyChanges(Request r) {
        long user = user(r);
        List<Object> changes = Json.array(Json.parse(need(r, "changes")));
        for (Object o : changes) {
            Map<String, Object> change = Json.object(o);
            String key = Json.num(change.get("type")) + ":" + Json.num(change.get("id"));
            switch (Json.str(change.get("kind"))) {
                case "read_all":
                    long newest = Json.num(userMap("read", user).get(key));
                    Map<String, Object> feeds = Json.object(data.getOrDefault("forum_messages", map()));
                    for (Object m : Json.array(feeds.getOrDefault(key, List.of()))) {
                        newest = Math.max(newest, Json.num(Json.object(m).get("num")));
                    }
                    userMap("read", user).put(key, newest);
                    break;
                case "read_tracking":
                    userMap("read_tracking", user).put(key, change.get("value"));
                    break;
                case "note":
                    for (Object n : userList("notes", user)) {
                        if (Json.num(Json.object(n).get("id")) == Json.num(change.get("id"))) {
                            Json.object(Json.object(n).computeIfAbsent("params", k -> new LinkedHashMap<String, Object>()))
                                    .put("EL_CONTENT", change.get("value"));
                        }
                    }
                    break;
                case "complaint":
                    userList("complaints", user).add(map("type", change.get("type"), "id", change.get("id"), "from", change.get("value")));
                    break;
                default:
                    throw new Failure(400, "unknown change: " + change.get("kind"));
            }
        }
        return ok(map("result", true));
    }

    /** A per-user map under key (e.g. "read" -> "1001" -> {"4:601": 5}). */
    private Map<String, Object> userMap(String key, long user) {
        Map<String, Object> byUser = Json.object(data.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>()));
        return Json.object(byUser.computeIfAbsent(String.valueOf(user), k -> new LinkedHashMap<String, Object>()));
    }

    private Reply lookup(Request r) {
        user(r);
        String name = need(r, "talvovan_uniqname");
        Map<String, Object> el = elementByMinitel(name);
        if (el == null) {
            return ok(map("status", "false", "error", "element not found"));
        }
        return ok(map("result", "true", "name", el.get("title"), "talvovan_id", talvovanId(el), "talvovan_uniqname", name));
    }

    static String talvovanId(Map<String, Object> el) {
        Object id = el.get("talvovan_id");
        return id != null ? Json.str(id) : Json.num(el.get("type")) + ":" + Json.num(el.get("id"));
    }

    // ---------------------------------------------------------------- messages, feeds, search

    /** Messages of two users, under "chats" keyed "smaller:bigger" user id. */
    private List<Object> chat(long a, long b) {
        Map<String, Object> chats = Json.object(data.computeIfAbsent("chats", k -> new LinkedHashMap<String, Object>()));
        return Json.array(chats.computeIfAbsent(Math.min(a, b) + ":" + Math.max(a, b), k -> new ArrayList<>()));
    }

    /** The next message key number: one counter for chat and feed messages. */
    private long nextNum() {
        long num = Json.num(data.getOrDefault("last_num", 0L)) + 1;
        data.put("last_num", num);
        return num;
    }

    /** The chat with a user; the messages to the caller count as read from now on. */
    private Reply chatMessages(Request r) {
        long user = user(r);
        List<Object> chat = chat(user, needNum(r, "user"));
        for (Object m : chat) {
            if (Json.num(Json.object(m).get("sender")) != user) {
                Json.object(m).put("read", true);
            }
        }
        return ok(map("messages", chat));
    }

    private Reply sendChatMessage(Request r) {
        long user = user(r);
        long to = needNum(r, "user");
        if (element(userType(), to) == null) {
            return ok(map("error", "user not found"));
        }
        Map<String, Object> msg = map("ser", user, "num", nextNum(), "sender", user,
                "time", System.currentTimeMillis() / 1000, "text", need(r, "text"));
        chat(user, to).add(msg);
        return ok(map("result", true, "ser", msg.get("ser"), "num", msg.get("num")));
    }

    /** The user's conversations, newest first: the other user, the last message. */
    private Reply chatHistory(Request r) {
        long user = user(r);
        List<Object> list = new ArrayList<>();
        Map<String, Object> chats = Json.object(data.computeIfAbsent("chats", k -> new LinkedHashMap<String, Object>()));
        for (Map.Entry<String, Object> e : chats.entrySet()) {
            String[] ids = e.getKey().split(":");
            long a = Long.parseLong(ids[0]), b = Long.parseLong(ids[1]);
            List<Object> msgs = Json.array(e.getValue());
            if ((a == user || b == user) && !msgs.isEmpty()) {
                list.add(map("user", a == user ? b : a, "last", msgs.get(msgs.size() - 1)));
            }
        }
        list.sort((x, y) -> Long.compare(Json.num(Json.object(Json.object(y).get("last")).get("time")),
                Json.num(Json.object(Json.object(x).get("last")).get("time"))));
        return ok(map("chats", list));
    }

    /** Feed messages of an element, under "forum_messages" keyed "type:id". */
    private List<Object> feed(long type, long id) {
        Map<String, Object> feeds = Json.object(data.computeIfAbsent("forum_messages", k -> new LinkedHashMap<String, Object>()));
        return Json.array(feeds.computeIfAbsent(type + ":" + id, k -> new ArrayList<>()));
    }

    private Map<String, Object> feedMessage(long ser, long num) {
        Map<String, Object> feeds = Json.object(data.computeIfAbsent("forum_messages", k -> new LinkedHashMap<String, Object>()));
        for (Object f : feeds.values()) {
            for (Object m : Json.array(f)) {
                Map<String, Object> msg = Json.object(m);
                if (Json.num(msg.get("ser")) == ser && Json.num(msg.get("num")) == num) {
                    return msg;
                }
            }
        }
        throw new Failure(200, "message not found");
    }

    private Reply forumMessages(Request r) {
        user(r);
        return ok(map("messages", feed(needNum(r, "type"), needNum(r, "id"))));
    }

    /** A new feed message (a reply when parent_ser/parent_num are given), or an edit of ser/num by its sender. */
    private Reply postForumMessage(Request r) {
        long user = user(r);
        long type = needNum(r, "type"), id = needNum(r, "id");
        Map<String, Object> el = element(type, id);
        if (el == null || !Boolean.TRUE.equals(el.get("forum"))) {
            return ok(map("error", "no feed"));
        }
        String text = need(r, "text");
        String subject = r.params.getOrDefault("subject", "");
        boolean important = "1".equals(r.params.get("important"));
        long now = System.currentTimeMillis() / 1000;
        if (nonEmpty(r.params.get("ser")) && nonEmpty(r.params.get("num"))) {
            Map<String, Object> msg = feedMessage(needNum(r, "ser"), needNum(r, "num"));
            if (Json.num(msg.get("sender")) != user) {
                return ok(map("error", "not your message"));
            }
            List<Object> history = Json.array(msg.computeIfAbsent("history", k -> new ArrayList<>()));
            history.add(map("time", msg.get("time"), "subject", msg.get("subject"), "text", msg.get("text")));
            msg.put("subject", subject);
            msg.put("text", text);
            msg.put("important", important);
            msg.put("time", now);
            return ok(map("result", true, "ser", msg.get("ser"), "num", msg.get("num")));
        }
        Map<String, Object> msg = map("ser", user, "num", nextNum(), "sender", user, "time", now,
                "subject", subject, "text", text, "important", important,
                "parent_ser", Json.num(r.params.getOrDefault("parent_ser", "0")),
                "parent_num", Json.num(r.params.getOrDefault("parent_num", "0")), "history", new ArrayList<>());
        feed(type, id).add(msg);
        return ok(map("result", true, "ser", msg.get("ser"), "num", msg.get("num")));
    }

    /** The earlier versions of a feed message, oldest first, and the current one. */
    private Reply forumMessageHistory(Request r) {
        user(r);
        Map<String, Object> msg = feedMessage(needNum(r, "ser"), needNum(r, "num"));
        return ok(map("history", msg.getOrDefault("history", new ArrayList<>()),
                "current", map("time", msg.get("time"), "subject", msg.get("subject"), "text", msg.get("text"))));
    }

    /** Elements whose title or unique name contains q (case-insensitive): users (kind 0) or the others (kind 1). */
    private Reply search(Request r) {
        user(r);
        String q = need(r, "q").toLowerCase();
        String kind = r.params.getOrDefault("kind", "");
        List<Object> found = new ArrayList<>();
        for (Object e : list("elements")) {
            Map<String, Object> el = Json.object(e);
            boolean isUser = Json.num(el.get("type")) == userType();
            if (("0".equals(kind) && !isUser) || ("1".equals(kind) && isUser) || Boolean.TRUE.equals(el.get("hidden"))) {
                continue;
            }
            if (Json.str(el.get("title")).toLowerCase().contains(q) || Json.str(el.get("minitel")).toLowerCase().contains(q)) {
                found.add(el);
            }
        }
        return ok(map("elements", found));
    }

    private Reply readNotification(Request r) {
        long user = user(r);
        long id = needNum(r, "id");
        for (Object n : userList("notifications", user)) {
            if (Json.num(Json.object(n).get("id")) == id) {
                Json.object(n).put("read", true);
                return ok(map("result", true));
            }
        }
        return ok(map("error", "notification not found"));
    }

    // ---------------------------------------------------------------- contacts

    /** up + edge: to the start (after group 0, which stays first); up: one higher; !up: one lower; !up + edge: to the end. */
    private Reply moveGroup(Request r) {
        long user = user(r);
        List<Object> groups = userList("contact_groups", user);
        Map<String, Object> group = group(user, needNum(r, "group"));
        boolean up = "1".equals(r.params.get("up"));
        boolean edge = "1".equals(r.params.get("edge"));
        int from = groups.indexOf(group);
        int to = edge ? (up ? 1 : groups.size() - 1) : (up ? from - 1 : from + 1);
        if (to < 0 || to >= groups.size()) {
            return ok(map("error", "group cannot move further"));
        }
        groups.remove(from);
        groups.add(to, group);
        return ok(map("result", true, "groups", groupIds(user)));
    }

    private Reply renameGroup(Request r) {
        long user = user(r);
        group(user, needNum(r, "group")).put("title", need(r, "title"));
        return ok(map("result", true));
    }

    /** The group goes with the contacts in it. */
    private Reply deleteGroup(Request r) {
        long user = user(r);
        userList("contact_groups", user).remove(group(user, needNum(r, "group")));
        return ok(map("result", true, "groups", groupIds(user)));
    }

    private Map<String, Object> targetGroup(Request r, long user, String idName, String titleName) {
        String title = r.params.get(titleName);
        if (nonEmpty(title)) {
            return newGroup(user, title);
        }
        return group(user, needNum(r, idName));
    }

    private Reply addContact(Request r) {
        long user = user(r);
        long contact = needNum(r, "user");
        if (element(userType(), contact) == null) {
            return ok(map("error", "user not found"));
        }
        for (Object g : userList("contact_groups", user)) {
            if (Json.array(Json.object(g).get("contacts")).contains(contact)) {
                return ok(map("error", "already in contacts"));
            }
        }
        Map<String, Object> group = targetGroup(r, user, "group", "group_title");
        Json.array(group.get("contacts")).add(contact);
        return ok(map("result", true, "group", group.get("id")));
    }

    private Reply moveContact(Request r) {
        long user = user(r);
        long contact = needNum(r, "user");
        Map<String, Object> from = group(user, needNum(r, "from"));
        if (!Json.array(from.get("contacts")).remove(contact)) {
            return ok(map("error", "contact not in group"));
        }
        Map<String, Object> to = targetGroup(r, user, "to", "to_title");
        Json.array(to.get("contacts")).add(contact);
        return ok(map("result", true, "group", to.get("id")));
    }

    private Reply removeContact(Request r) {
        long user = user(r);
        long contact = needNum(r, "user");
        if (!Json.array(group(user, needNum(r, "group")).get("contacts")).remove(contact)) {
            return ok(map("error", "contact not in group"));
        }
        return ok(map("result", true));
    }

    // ---------------------------------------------------------------- users catalog, blacklist

    /** A user as the catalog lists it: id, title, company (its organization), online, in the caller's contacts. */
    private Map<String, Object> catalogUser(long user, long id) {
        Map<String, Object> el = element(userType(), id);
        if (el == null) {
            return null;
        }
        Map<String, Object> org = el.get("parent_id") == null ? null
                : element(Json.num(el.get("parent_type")), Json.num(el.get("parent_id")));
        boolean inContacts = false;
        for (Object g : userList("contact_groups", user)) {
            inContacts |= Json.array(Json.object(g).get("contacts")).contains(id);
        }
        return map("id", id, "title", el.get("title"), "company", org == null ? "" : org.get("title"),
                "online", Boolean.TRUE.equals(el.get("online")), "in_contacts", inContacts);
    }

    /** The catalog's groups (data "catalog": departments and other elements, type and id) with their users. */
    private Reply catalog(Request r) {
        long user = user(r);
        List<Object> groups = new ArrayList<>();
        for (Object g : list("catalog")) {
            Map<String, Object> group = Json.object(g);
            Map<String, Object> el = element(Json.num(group.get("type")), Json.num(group.get("id")));
            List<Object> users = new ArrayList<>();
            for (Object id : Json.array(group.get("users"))) {
                Map<String, Object> u = catalogUser(user, Json.num(id));
                if (u != null) {
                    users.add(u);
                }
            }
            groups.add(map("type", group.get("type"), "id", group.get("id"), "title", el == null ? "" : el.get("title"),
                    "users", users));
        }
        return ok(map("groups", groups));
    }

    /** Users whose name holds q (letter case aside), by title; a page of limit from offset, more when there are others. */
    private Reply catalogSearch(Request r) {
        long user = user(r);
        String q = need(r, "q").toLowerCase();
        int offset = (int) Json.num(r.params.getOrDefault("offset", "0"));
        int limit = (int) Json.num(r.params.getOrDefault("limit", "20"));
        List<Object> found = new ArrayList<>();
        for (Object e : list("elements")) {
            Map<String, Object> el = Json.object(e);
            if (Json.num(el.get("type")) == userType() && Json.str(el.get("title")).toLowerCase().contains(q)) {
                found.add(catalogUser(user, Json.num(el.get("id"))));
            }
        }
        found.sort((x, y) -> Json.str(Json.object(x).get("title")).compareTo(Json.str(Json.object(y).get("title"))));
        int end = Math.min(found.size(), offset + limit);
        List<Object> page = offset < end ? new ArrayList<>(found.subList(offset, end)) : new ArrayList<>();
        return ok(map("users", page, "more", end < found.size()));
    }

    /** Puts the user on the caller's blacklist (on=1) or takes it off (on=0). */
    private Reply setBlacklisted(Request r) {
        long user = user(r);
        long id = needNum(r, "user");
        List<Object> list = userList("blacklist", user);
        boolean on = "1".equals(need(r, "on"));
        if (on && !list.contains(id)) {
            list.add(id);
        } else if (!on && !list.remove(id)) {
            return ok(map("error", "user not blacklisted"));
        }
        return ok(map("result", true, "blacklist", list));
    }

    // ---------------------------------------------------------------- channels, groups, services

    private static String key(Map<String, Object> el) {
        return Json.num(el.get("type")) + ":" + Json.num(el.get("id"));
    }

    private Reply entryActions(Request r) {
        long user = user(r);
        Map<String, Object> el = elementByMinitel(need(r, "minitel"));
        if (el == null) {
            return ok(map("error", "group not found"));
        }
        boolean member = userList("memberships", user).contains(key(el));
        return ok(map("actions", map("join", member ? "" : "Вступить", "leave", member ? "Покинуть" : "")));
    }

    /**
     * join=1: join a group (a closed one gets a request; subscribe=1 also subscribes). join=0 on a
     * group one is in: leave it, keeping the subscription only with subscribe=1. Otherwise (no join,
     * or not a member): subscribe=1 subscribes to the channel, subscribe=0 unsubscribes.
     */
    private Reply entry(Request r) {
        long user = user(r);
        Map<String, Object> el = elementByMinitel(need(r, "minitel"));
        if (el == null) {
            return ok(map("result", false, "notice", "channel not found"));
        }
        String key = key(el);
        List<Object> members = userList("memberships", user);
        List<Object> subscriptions = userList("subscriptions", user);
        boolean join = "1".equals(r.params.get("join"));
        boolean leave = "0".equals(r.params.get("join")) && members.contains(key);
        boolean subscribe = "1".equals(r.params.get("subscribe"));
        if (join) {
            if (members.contains(key)) {
                return ok(map("result", true, "notice", "already member"));
            }
            if (Boolean.TRUE.equals(el.get("closed"))) {
                List<Object> requests = userList("join_requests", user);
                if (requests.contains(key)) {
                    return ok(map("result", false, "notice", "request already sent"));
                }
                requests.add(key);
                return ok(map("result", false, "notice", "request sent"));
            }
            members.add(key);
            if (subscribe && !subscriptions.contains(key)) {
                subscriptions.add(key);
            }
            return ok(map("result", true, "notice", "joined successfully"));
        }
        if (leave) {
            // Leaving keeps the subscription when asked to (subscribe=1).
            members.remove(key);
            if (!subscribe) {
                subscriptions.remove(key);
            } else if (!subscriptions.contains(key)) {
                subscriptions.add(key);
            }
            return ok(map("result", subscriptions.contains(key), "notice", "left successfully"));
        }
        if (subscribe) {
            if (!subscriptions.contains(key)) {
                subscriptions.add(key);
            }
            return ok(map("result", true, "notice", "subscribed successfully"));
        }
        subscriptions.remove(key);
        return ok(map("result", false, "notice", "unsubscribed successfully"));
    }

    private Reply deleteService(Request r) {
        long user = user(r);
        String key = needNum(r, "type") + ":" + needNum(r, "id");
        if (!userList("services", user).remove(key)) {
            return ok(map("error", "service not found"));
        }
        return ok(map("result", true));
    }

    // ---------------------------------------------------------------- services, channels, start page

    /** Elements of a type the user may see, whose title holds q (any case), a page from offset. */
    private Map<String, Object> page(List<Map<String, Object>> all, Request r, String key) {
        int offset = (int) Math.max(0, Long.parseLong(r.params.getOrDefault("offset", "0")));
        int limit = (int) Math.max(1, Long.parseLong(r.params.getOrDefault("limit", "20")));
        List<Object> items = new ArrayList<>();
        for (int i = offset; i < all.size() && items.size() < limit; i++) {
            items.add(all.get(i));
        }
        return map(key, items, "more", offset + items.size() < all.size());
    }

    private static boolean titleHas(Map<String, Object> el, String q) {
        return q == null || q.isEmpty() || Json.str(el.get("title")).toLowerCase().contains(q.toLowerCase());
    }

    /** Services (type 3) open to the user and not added yet. */
    private Reply availableServices(Request r) {
        long user = user(r);
        List<Object> added = userList("services", user);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object e : list("elements")) {
            Map<String, Object> el = Json.object(e);
            if (Json.num(el.get("type")) == 3 && Boolean.TRUE.equals(el.get("access")) && !added.contains(key(el))
                    && titleHas(el, r.params.get("q"))) {
                Map<String, Object> parent = element(Json.num(el.get("parent_type")), Json.num(el.get("parent_id")));
                found.add(map("type", el.get("type"), "id", el.get("id"), "title", el.get("title"),
                        "parent_title", parent == null ? "" : parent.get("title"), "image", ""));
            }
        }
        return ok(page(found, r, "services"));
    }

    private Reply addService(Request r) {
        long user = user(r);
        Map<String, Object> el = element(needNum(r, "type"), needNum(r, "id"));
        if (el == null || !Boolean.TRUE.equals(el.get("access"))) {
            return ok(map("error", "service not found"));
        }
        List<Object> services = userList("services", user);
        if (!services.contains(key(el))) {
            services.add(key(el));
        }
        return ok(map("result", true));
    }

    /** services: the user's services as "type:id" keys, in the order wanted; others keep their place after them. */
    private Reply orderServices(Request r) {
        long user = user(r);
        List<Object> services = userList("services", user);
        List<Object> ordered = new ArrayList<>();
        for (String k : r.params.getOrDefault("services", "").split(",")) {
            if (services.contains(k) && !ordered.contains(k)) {
                ordered.add(k);
            }
        }
        for (Object k : services) {
            if (!ordered.contains(k)) {
                ordered.add(k);
            }
        }
        services.clear();
        services.addAll(ordered);
        return ok(map("result", true, "services", ordered));
    }

    /** Channels (type 4 elements with a forum) open to the user or joined, with the subscription state. */
    private Reply availableChannels(Request r) {
        long user = user(r);
        List<Object> members = userList("memberships", user);
        List<Object> subscriptions = userList("subscriptions", user);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object e : list("elements")) {
            Map<String, Object> el = Json.object(e);
            if (Json.num(el.get("type")) == 4 && Boolean.TRUE.equals(el.get("forum"))
                    && (Boolean.TRUE.equals(el.get("access")) || members.contains(key(el))) && titleHas(el, r.params.get("q"))) {
                Object params = el.get("params");
                Object text = params == null ? "" : Json.object(params).getOrDefault("EL_TEXT", "");
                found.add(map("type", el.get("type"), "id", el.get("id"), "title", el.get("title"),
                        "minitel", el.get("minitel"), "text", text, "subscribed", subscriptions.contains(key(el))));
            }
        }
        return ok(page(found, r, "channels"));
    }

    private Map<String, Object> accountOf(long user) {
        for (Object a : list("accounts")) {
            if (Json.num(Json.object(a).get("user")) == user) {
                return Json.object(a);
            }
        }
        throw new Failure(200, "account not found");
    }

    /** The start-page settings of the user's company (kept in the account as "startpage"). */
    private Reply startPage(Request r) {
        Map<String, Object> account = accountOf(user(r));
        Object settings = account.get("startpage");
        if (settings == null) {
            Object links = account.get("links");
            settings = map("use_homepage", links instanceof List || nonEmpty(Json.str(account.get("app_url"))),
                    "homepage_type", nonEmpty(Json.str(account.get("app_url"))) ? 1 : 0, "url", account.get("app_url"),
                    "image", account.get("company_image"), "font_color", Json.str(account.get("font_color")),
                    "links", links instanceof List ? links : new ArrayList<>());
        }
        return ok(map("startpage", settings));
    }

    /**
     * Saves the start page (admins of the company only): startpage (JSON), image_data (base64; ""
     * removes the image). The account's links, app URL and brand image follow, for the next sync.
     */
    private Reply saveStartPage(Request r) {
        long user = user(r);
        Map<String, Object> account = accountOf(user);
        Object flags = account.get("flags");
        if (!(flags instanceof List) || !Json.array(flags).contains("admin")) {
            return ok(map("error", "access denied"));
        }
        Map<String, Object> settings = Json.object(Json.parse(need(r, "startpage")));
        String image = r.params.get("image_data");
        if (image != null) {
            if (image.isEmpty()) {
                startPageImages.remove(user);
                settings.put("image", "");
            } else {
                startPageImages.put(user, java.util.Base64.getDecoder().decode(image));
                settings.put("image", "/web/startpage/image?company=" + user + "&v=" + (++imageVersion));
            }
        }
        boolean used = Boolean.TRUE.equals(settings.get("use_homepage"));
        long type = Json.num(settings.get("homepage_type"));
        String appUrl = "";
        if (used && type == 1) {
            appUrl = Json.str(settings.get("url"));
        } else if (used && type == 2) {
            String[] k = Json.str(settings.get("application")).split(":");
            Map<String, Object> service = k.length == 2 ? element(Long.parseLong(k[0]), Long.parseLong(k[1])) : null;
            Object params = service == null ? null : service.get("params");
            appUrl = params == null ? "" : Json.str(Json.object(params).get("EL_START_URL"));
        }
        account.put("startpage", settings);
        account.put("links", used && type == 0 ? settings.get("links") : "");
        account.put("app_url", appUrl);
        account.put("company_image", Json.str(settings.get("image")));
        account.put("font_color", Json.str(settings.get("font_color")));
        return ok(map("result", true));
    }

    private final Map<Long, byte[]> startPageImages = new LinkedHashMap<>();
    private int imageVersion = 0;

    private Reply startPageImage(Request r) {
        byte[] image = startPageImages.get(needNum(r, "company"));
        if (image == null) {
            throw new Failure(404, "no image");
        }
        Reply reply = new Reply(200, "image/png", "");
        reply.bytes = image;
        return reply;
    }

    /** The editor page of one of the user's services (its title and start URL). */
    private Reply serviceEditPage(Request r) {
        user(r);
        Map<String, Object> el = element(needNum(r, "type"), needNum(r, "id"));
        if (el == null) {
            throw new Failure(404, "service not found");
        }
        Object params = el.get("params");
        String url = params == null ? "" : Json.str(Json.object(params).get("EL_START_URL"));
        return new Reply(200, "text/html", "<html><body><h1>" + Json.str(el.get("title")) + "</h1>"
                + "<p>Стартовая ссылка: " + url + "</p></body></html>");
    }

    /** The page at a service's start URL (its EL_START_URL): its title. */
    private Reply startUrlPage(Request r) {
        for (Object e : list("elements")) {
            Object params = Json.object(e).get("params");
            if (params != null && r.path.equals(Json.str(Json.object(params).get("EL_START_URL")))) {
                return new Reply(200, "text/html", "<html><body><h1>" + Json.str(Json.object(e).get("title")) + "</h1></body></html>");
            }
        }
        throw new Failure(404, "no such endpoint: " + r.path);
    }

    // ---------------------------------------------------------------- sign-up

    private Reply checkEmail(Request r) {
        String email = need(r, "email");
        String time = need(r, "time");
        if (!md5Hex("app" + secret("app_secret", "YOUR_APP_SECRET") + email + secret("app_secret", "YOUR_APP_SECRET") + time)
                .equals(r.params.getOrDefault("token", ""))) {
            return ok(map("error", "Неверная подпись запроса"));
        }
        Map<String, Object> account = account(email);
        if (account == null) {
            return ok(map());
        }
        Map<String, Object> el = element(userType(), Json.num(account.get("user")));
        return ok(map("user", el == null ? "" : el.get("title"), "site_online", Json.str(account.getOrDefault("site_online", ""))));
    }

    private Reply register(Request r) {
        Map<String, Object> errors = new LinkedHashMap<>();
        if (!md5Hex(secret("register_secret", "YOUR_REGISTER_SECRET") + need(r, "time")).equals(r.params.getOrDefault("key", ""))) {
            errors.put("key", "Неверный ключ регистрации");
            return ok(map("result", "false", "errors", errors));
        }
        String email = r.params.getOrDefault("reg[email]", "");
        String password = r.params.getOrDefault("reg[password]", "");
        if (!email.contains("@")) {
            errors.put("email", "Неправильный e-mail");
        } else if (account(email) != null) {
            errors.put("email", "Такой e-mail уже зарегистрирован");
        }
        if (password.length() < 6) {
            errors.put("password", "Пароль короче 6 знаков");
        } else if (!password.equals(r.params.getOrDefault("reg[password2]", ""))) {
            errors.put("password2", "Пароли не совпадают");
        }
        if (r.params.getOrDefault("reg[name]", "").isEmpty()) {
            errors.put("name", "Укажите имя");
        }
        if (!errors.isEmpty()) {
            return ok(map("result", "false", "errors", errors));
        }
        long id = 1;
        for (Object e : list("elements")) {
            id = Math.max(id, Json.num(Json.object(e).get("id")) + 1);
        }
        String title = (r.params.getOrDefault("reg[name]", "") + " " + r.params.getOrDefault("reg[familia]", "")).trim();
        Map<String, Object> params = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (e.getKey().startsWith("reg[") && !e.getKey().startsWith("reg[password")) {
                params.put(e.getKey().substring(4, e.getKey().length() - 1), e.getValue());
            }
        }
        list("elements").add(map("type", userType(), "id", id, "title", title, "minitel", "u" + id, "params", params));
        list("accounts").add(map("login", email, "password", password, "user", id, "kind", "user", "flags", new ArrayList<>()));
        return ok(map("result", "true"));
    }

    /** An HTML select of the places under a parent, as the sign-up form reads it. */
    private Reply geo(String kind, String parent) {
        Map<String, Object> geo = Json.object(data.getOrDefault("geo", map()));
        Map<String, Object> byParent = Json.object(geo.getOrDefault(kind, map()));
        StringBuilder html = new StringBuilder("<select><option value=\"\">Не выбрано</option>");
        for (Object o : Json.array(byParent.getOrDefault(parent == null ? "" : parent, new ArrayList<>()))) {
            Map<String, Object> place = Json.object(o);
            html.append("<option value=\"").append(Json.num(place.get("id"))).append("\">")
                    .append(Json.str(place.get("name"))).append("</option>");
        }
        return new Reply(200, "text/html", html.append("</select>").toString());
    }

    // ---------------------------------------------------------------- communities

    private Reply createCommunity(Request r, boolean organization) {
        long user = user(r);
        String title = r.params.getOrDefault("title", "").trim();
        if (title.isEmpty()) {
            return ok(map("error", "empty title"));
        }
        long type = Json.num(data.getOrDefault(organization ? "organization_type" : "community_type", organization ? 3L : 4L));
        long id = 1;
        for (Object e : list("elements")) {
            id = Math.max(id, Json.num(Json.object(e).get("id")) + 1);
        }
        String minitel = "c" + id;
        Map<String, Object> el = map("type", type, "id", id, "title", title, "minitel", minitel,
                "closed", "1".equals(r.params.get("closed_community")), "owner", user,
                "params", map("description", r.params.getOrDefault("description", ""), "phones", r.params.getOrDefault("phones", ""),
                        "emails", r.params.getOrDefault("emails", ""), "website", r.params.getOrDefault("website", "")));
        if (nonEmpty(r.params.get("parent_id"))) {
            el.put("parent_type", type);
            el.put("parent_id", Long.parseLong(r.params.get("parent_id")));
        }
        list("elements").add(el);
        userList("memberships", user).add(key(el));
        return ok(map("company", map("id", String.valueOf(id), "minitel", minitel,
                "photo_id", r.params.containsKey("photo") ? String.valueOf(id) : "")));
    }

    private Reply invite(Request r) {
        user(r);
        long community = needNum(r, "to");
        Map<String, Object> result = new LinkedHashMap<>();
        for (String who : need(r, "users").split(",")) {
            who = who.trim();
            if (who.isEmpty()) {
                continue;
            }
            Map<String, Object> account = account(who);
            Long invited = account != null ? Long.valueOf(Json.num(account.get("user"))) : null;
            if (invited == null && who.matches("\\d+") && element(userType(), Long.parseLong(who)) != null) {
                invited = Long.parseLong(who);
            }
            if (invited != null) {
                List<Object> invitations = userList("invitations", invited);
                if (!invitations.contains(community)) {
                    invitations.add(community);
                }
            }
            result.put(who, map("result", invited != null ? "true" : "false"));
        }
        return ok(map("users", result));
    }

    /** A community's new unique name (its address): the owner may give one no other element has. */
    private Reply renameCommunity(Request r) {
        long user = user(r);
        long id = needNum(r, "id");
        String name = need(r, "name").trim().toLowerCase();
        Map<String, Object> el = null;
        for (Object e : list("elements")) {
            Map<String, Object> m = Json.object(e);
            if (Json.num(m.get("id")) == id && Json.num(m.get("type")) != userType()) {
                el = m;
            } else if (name.equals(Json.str(m.get("minitel")))) {
                return ok(map("error", "Это имя уже занято"));
            }
        }
        if (el == null || !el.containsKey("owner") || Json.num(el.get("owner")) != user) {
            return ok(map("error", "Сообщество не найдено"));
        }
        if (!name.matches("[a-z0-9_.-]{3,40}")) {
            return ok(map("error", "Имя из латинских букв, цифр, _ . - (от 3 знаков)"));
        }
        el.put("minitel", name);
        return ok(map("result", true, "minitel", name));
    }

    /** A material (news, press release, article) added to a channel's feed by a member, with its options and files. */
    private Reply addMaterial(Request r) {
        long user = user(r);
        long type = needNum(r, "channel_type"), id = needNum(r, "channel_id");
        Map<String, Object> el = element(type, id);
        if (el == null) {
            return ok(map("error", "канал не найден"));
        }
        String key = key(el);
        if (!userList("memberships", user).contains(key) && !(el.containsKey("owner") && Json.num(el.get("owner")) == user)) {
            return ok(map("error", "нет прав на публикацию в канале"));
        }
        String text = need(r, "text");
        List<Object> files = new ArrayList<>();
        for (int i = 0; r.params.containsKey("file" + i); i++) {
            files.add(r.params.get("file" + i));
        }
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> msg = map("ser", user, "num", nextNum(), "sender", user, "time", now,
                "subject", r.params.getOrDefault("title", ""), "text", text, "important", "1".equals(r.params.get("top")),
                "parent_ser", 0L, "parent_num", 0L, "history", new ArrayList<>(),
                "kind", r.params.getOrDefault("kind", "news"), "author", r.params.getOrDefault("author", "channel"),
                "visible_to_all", "1".equals(r.params.get("visible_to_all")), "clear_tags", "1".equals(r.params.get("clear_tags")),
                "source_link", r.params.getOrDefault("source_link", ""), "source_name", r.params.getOrDefault("source_name", ""),
                "close_comments", "1".equals(r.params.get("close_comments")),
                "publish_at", Json.num(r.params.getOrDefault("publish_at", "0")),
                "photo", r.params.getOrDefault("photo", ""), "files", files);
        feed(type, id).add(msg);
        return ok(map("result", "true", "ser", msg.get("ser"), "num", msg.get("num")));
    }

    /** The site's sign-up page: its script sends the form and hands the answer to the app (talvovan-action: link). */
    private Reply registerPage() {
        return new Reply(200, "text/html", "<html><body><h1>Регистрация</h1><form id=\"f\">"
                + "<input name=\"email\" placeholder=\"E-mail\"><input name=\"password\" type=\"password\">"
                + "<input name=\"name\" placeholder=\"Имя\"><button>Зарегистрироваться</button></form>"
                + "<script>document.getElementById('f').onsubmit=function(e){e.preventDefault();"
                + "fetch('/api/web/register',{method:'POST',body:new URLSearchParams(new FormData(this))})"
                + ".then(function(x){return x.text();}).then(function(t){location.href='talvovan-action:'+encodeURIComponent(t);});};"
                + "</script></body></html>");
    }

    /** The site's sign-up: a new account and user; the answer is what the app's web sign-up reads. */
    private Reply webRegister(Request r) {
        String email = r.params.getOrDefault("email", "").trim();
        String password = r.params.getOrDefault("password", "");
        String name = r.params.getOrDefault("name", "").trim();
        String error = !email.contains("@") ? "Неправильный e-mail" : account(email) != null ? "Такой e-mail уже зарегистрирован"
                : password.length() < 6 ? "Пароль короче 6 знаков" : name.isEmpty() ? "Укажите имя" : "";
        if (!error.isEmpty()) {
            return ok(map("error_code", 1, "error_text", error));
        }
        long id = 1;
        for (Object e : list("elements")) {
            id = Math.max(id, Json.num(Json.object(e).get("id")) + 1);
        }
        list("elements").add(map("type", userType(), "id", id, "title", name, "minitel", "u" + id));
        list("accounts").add(map("login", email, "password", password, "user", id, "kind", "user", "flags", new ArrayList<>()));
        return ok(map("error_code", 0, "error_text", "", "data", map("email", email, "pwd", password)));
    }

    /** A secret the app signs its sign-up requests with: the data file's, else the app's placeholder. */
    private String secret(String name, String placeholder) {
        return Json.str(data.getOrDefault(name, placeholder));
    }

    public static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- reports, updates, pages

    private Reply report(Request r) {
        String message = need(r, "message");
        reports.add(map("message", message, "what", r.params.getOrDefault("what", ""), "log", r.params.getOrDefault("log", ""),
                "screenshot", r.params.getOrDefault("screenshot", ""),
                "token", r.token == null ? "" : r.token));
        return ok(map("result", true, "id", reports.size()));
    }

    private Reply update(Request r) {
        Map<String, Object> update = Json.object(data.getOrDefault("update", map()));
        String pkg = need(r, "package");
        long version = needNum(r, "version");
        boolean ready = pkg.equals(Json.str(update.get("package"))) && Json.num(update.getOrDefault("version_code", 0L)) > version;
        return ok(map("package", pkg, "ready", ready, "version_code", update.getOrDefault("version_code", 0L)));
    }

    private Reply newChannelPage(Request r) {
        user(r);
        // The page creates the channel and tells the app the new id through a talvovan-action: link.
        return new Reply(200, "text/html", "<html><body><h1>Новый канал</h1><form id=\"f\" method=\"post\" action=\"/api/community/create\">"
                + "<input type=\"hidden\" name=\"auth_token\" value=\"" + r.token + "\">"
                + "<input name=\"title\"><textarea name=\"description\"></textarea><button>Создать</button></form>"
                + "<script>document.getElementById('f').onsubmit=function(e){e.preventDefault();"
                + "fetch('/api/community/create',{method:'POST',body:new URLSearchParams(new FormData(this))})"
                + ".then(function(x){return x.json();}).then(function(j){if(j.company){location.href='talvovan-action:'"
                + "+encodeURIComponent(JSON.stringify({action:'created',id:parseInt(j.company.id),type:" + Json.num(data.getOrDefault("community_type", 4L)) + "}));}"
                + "else{alert(j.error);}});};</script></body></html>");
    }

    // ---------------------------------------------------------------- JSON

    /** A small JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Longs or Doubles. */
    public static class Json {

        public static Object parse(String text) {
            Json reader = new Json(text);
            reader.skip();
            Object value = reader.value();
            reader.skip();
            if (reader.pos != text.length()) {
                throw new IllegalArgumentException("trailing text at " + reader.pos);
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        public static Map<String, Object> object(Object o) {
            return (Map<String, Object>) o;
        }

        @SuppressWarnings("unchecked")
        public static List<Object> array(Object o) {
            return (List<Object>) o;
        }

        public static long num(Object o) {
            return o instanceof Number ? ((Number) o).longValue() : o == null ? 0 : Long.parseLong(o.toString());
        }

        public static String str(Object o) {
            return o == null ? "" : o.toString();
        }

        private final String s;
        private int pos;

        private Json(String s) {
            this.s = s;
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private Object value() {
            char c = s.charAt(pos);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                pos++;
                skip();
                if (s.charAt(pos) == '}') {
                    pos++;
                    return m;
                }
                while (true) {
                    skip();
                    String k = string();
                    skip();
                    expect(':');
                    skip();
                    m.put(k, value());
                    skip();
                    if (s.charAt(pos) == ',') {
                        pos++;
                    } else {
                        expect('}');
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                pos++;
                skip();
                if (s.charAt(pos) == ']') {
                    pos++;
                    return l;
                }
                while (true) {
                    skip();
                    l.add(value());
                    skip();
                    if (s.charAt(pos) == ',') {
                        pos++;
                    } else {
                        expect(']');
                        return l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
            String n = s.substring(start, pos);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            }
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private void expect(char c) {
            if (pos >= s.length() || s.charAt(pos) != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + pos);
            }
            pos++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (s.charAt(pos) != '"') {
                char c = s.charAt(pos++);
                if (c == '\\') {
                    char e = s.charAt(pos++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16)); pos += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
            pos++;
            return b.toString();
        }

        public static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o == null) {
                b.append("null");
            } else if (o instanceof Map) {
                b.append('{');
                Iterator<Map.Entry<String, Object>> it = object(o).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> e = it.next();
                    quote(e.getKey(), b);
                    b.append(':');
                    write(e.getValue(), b);
                    if (it.hasNext()) {
                        b.append(',');
                    }
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                List<Object> l = array(o);
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) {
                        b.append(',');
                    }
                    write(l.get(i), b);
                }
                b.append(']');
            } else if (o instanceof Number || o instanceof Boolean) {
                b.append(o);
            } else {
                quote(o.toString(), b);
            }
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            b.append(String.format("\\u%04x", (int) c));
                        } else {
                            b.append(c);
                        }
                }
            }
            b.append('"');
        }
    }
}
