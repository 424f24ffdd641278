/*
 * The stand-in server. It stands in for the servers the app talks to and that can't be had:
 * Sina Weibo's sign-in page (oauth2/authorize), its API (2/...json, in Weibo's JSON shape and
 * error codes) and picture servers (img/...), Umeng's update service (update/newest.json and the
 * apk it names), and the presence and voice servers (VoicePresence). In-memory, seeded from
 * stubs/seed.txt, bound to the weihu.host address, 127.0.0.1 by default (port 9090 by default). URLs in its answers start with the
 * system property "stubs.server" (by default http://HOST:<port>/).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private static class User {
        String uid, name, password, gender, location, description;
        boolean verified;
        final Set<String> friends = new LinkedHashSet<String>();
    }

    private static class Status {
        long id;
        String uid, pic, text;
        Date created;
        Status retweeted;
    }

    private static class Session {
        String uid;
        long expires;
    }

    private final HttpServer server;
    private final int port;
    private final Map<String, String> settings = new HashMap<String, String>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    /** Oldest first. */
    private final List<Status> statuses = new ArrayList<Status>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat weiboDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

    /** The loopback address it binds: the weihu.host setting, 127.0.0.1 by default. */
    public static final String HOST = System.getProperty("weihu.host", "127.0.0.1");

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        this.port = server.getAddress().getPort();
        weiboDate.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        load();
        handle("/oauth2/authorize", this::authorize);
        handle("/2/users/show.json", api(this::usersShow));
        handle("/2/statuses/friends_timeline.json", api(this::friendsTimeline));
        handle("/2/friendships/friends/bilateral.json", api(this::bilateral));
        handle("/2/statuses/update.json", api(this::update));
        handle("/2/statuses/repost.json", api(this::repost));
        handle("/img/", this::image);
        handle("/update/newest.json", this::newestVersion);
        handle("/" + seed("update.path"), this::apk);
    }

    /** Starts the server on HOST:port (0: any free port) with the seed data loaded. */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            VoicePresence.install(s);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** The port the server listens on. */
    public int port() {
        return port;
    }

    /** Runs the server by itself until killed; the port is the first argument (9090 by default). */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        start(port);
        System.out.println("stub server on http://" + HOST + ":" + port + "/");
    }

    /** Registers a handler for a path prefix. */
    public void handle(String path, HttpHandler h) {
        server.createContext(path, h);
    }

    /** Query parameters and the urlencoded form body, UTF-8. */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        decode(ex.getRequestURI().getRawQuery(), p);
        decode(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void decode(String s, Map<String, String> p) {
        if (s == null || s.length() == 0) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Sends a text answer in UTF-8. */
    public static void reply(HttpExchange ex, int code, String contentType, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] b) throws IOException {
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toByteArray();
    }

    /** The seeded users' uids. */
    public List<String> uids() {
        return new ArrayList<String>(users.keySet());
    }

    /** A plain key=value setting of the seed file, or null. */
    public String seed(String key) {
        return settings.get(key);
    }

    /** Where URLs in answers point. */
    public String base() {
        return System.getProperty("stubs.server", "http://" + HOST + ":" + port + "/");
    }

    // ---- seed

    private void load() throws IOException {
        SimpleDateFormat seedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        seedDate.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        BufferedReader in = new BufferedReader(new InputStreamReader(
                StubServer.class.getResourceAsStream("seed.txt"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            if (f[0].equals("user")) {
                User u = new User();
                u.uid = f[1];
                u.name = f[2];
                u.password = f[3];
                u.gender = f[4];
                u.location = f[5];
                u.description = f[6];
                u.verified = Boolean.parseBoolean(f[7]);
                users.put(u.uid, u);
            } else if (f[0].equals("friend")) {
                users.get(f[1]).friends.add(f[2]);
                users.get(f[2]).friends.add(f[1]);
            } else if (f[0].equals("status")) {
                Status s = new Status();
                s.id = Long.parseLong(f[1]);
                s.uid = f[2];
                try {
                    s.created = seedDate.parse(f[3]);
                } catch (ParseException e) {
                    throw new IOException(e);
                }
                s.pic = f[4].equals("-") ? null : f[4];
                s.retweeted = f[5].equals("-") ? null : find(Long.parseLong(f[5]));
                s.text = f[6];
                statuses.add(s);
            } else {
                int eq = line.indexOf('=');
                settings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        in.close();
    }

    private Status find(long id) {
        for (Status s : statuses) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    // ---- sign-in page

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String redirect = p.get("redirect_uri");
        if (redirect == null) {
            reply(ex, 400, "text/html", "<html><body>error: redirect_uri_mismatch (21322)</body></html>");
            return;
        }
        // Only response_type=token is accepted here, and any other value is redirected back as an
        // error; Weibo's own authorize page also serves the code flow.
        if (!"token".equals(p.get("response_type"))) {
            redirect(ex, redirect + "?error=unsupported_response_type&error_code=21329"
                    + "&error_description=" + encode("only response_type=token is supported"));
            return;
        }
        if (!ex.getRequestMethod().equals("POST")) {
            reply(ex, 200, "text/html", form(p, null));
        } else if ("cancel".equals(p.get("action"))) {
            redirect(ex, redirect + "?error=access_denied&error_code=21330"
                    + "&error_description=" + encode("user denied your request."));
        } else {
            User user = null;
            synchronized (this) {
                for (User u : users.values()) {
                    if ((u.uid.equals(p.get("user")) || u.name.equals(p.get("user")))
                            && u.password.equals(p.get("password"))) {
                        user = u;
                    }
                }
            }
            if (user == null) {
                reply(ex, 200, "text/html", form(p, "帐号或密码错误 / Wrong account or password"));
                return;
            }
            redirect(ex, redirect + "#access_token=" + signIn(user.uid) + "&expires_in="
                    + seed("expires_in") + "&uid=" + user.uid);
        }
    }

    /** Gives a new token for the seeded user uid, valid for expires_in seconds, as the sign-in page does. */
    public synchronized String signIn(String uid) {
        String token = String.format("2.00%016x%016x", random.nextLong(), random.nextLong());
        Session session = new Session();
        session.uid = uid;
        session.expires = System.currentTimeMillis() + Long.parseLong(seed("expires_in")) * 1000;
        sessions.put(token, session);
        return token;
    }

    private static String form(Map<String, String> p, String message) {
        StringBuilder hidden = new StringBuilder();
        for (String key : new String[] {"client_id", "response_type", "redirect_uri", "display"}) {
            if (p.get(key) != null) {
                hidden.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                        .append(html(p.get(key))).append("\">\n");
            }
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>微博登录 Weibo sign-in</title></head>\n"
                + "<body>\n<h3>微博帐号登录 / Sign in with Weibo</h3>\n"
                + (message == null ? "" : "<p class=\"error\">" + html(message) + "</p>\n")
                + "<form method=\"post\" action=\"/oauth2/authorize\">\n" + hidden
                + "<p>帐号 / Account <input name=\"user\" value=\"" + html(p.get("user") == null ? "" : p.get("user")) + "\"></p>\n"
                + "<p>密码 / Password <input type=\"password\" name=\"password\"></p>\n"
                + "<p><button name=\"action\" value=\"login\">登录 / Sign in</button>\n"
                + "<button name=\"action\" value=\"cancel\">取消 / Cancel</button></p>\n"
                + "</form>\n</body></html>\n";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, new byte[0]);
    }

    // ---- API

    /** One API call for the user whose token came with it. */
    private interface Call {
        JSONObject answer(User me, Map<String, String> p) throws WeiboError;
    }

    /** A Weibo error answer. */
    private static class WeiboError extends Exception {
        final int code;

        WeiboError(String error, int code) {
            super(error);
            this.code = code;
        }
    }

    /** Checks the token, then answers the call's JSON or Weibo's error JSON. */
    private HttpHandler api(Call call) {
        return ex -> {
            Map<String, String> p = params(ex);
            JSONObject answer;
            int code = 200;
            try {
                synchronized (this) {
                    Session session = sessions.get(p.get("access_token"));
                    if (session == null || session.expires < System.currentTimeMillis()) {
                        throw new WeiboError("expired_token", 21327);
                    }
                    answer = call.answer(users.get(session.uid), p);
                }
            } catch (WeiboError e) {
                code = e.code == 21327 ? 401 : 400;
                answer = new JSONObject();
                try {
                    answer.put("error", e.getMessage());
                    answer.put("error_code", e.code);
                    answer.put("request", ex.getRequestURI().getPath());
                } catch (JSONException je) {
                    throw new IOException(je);
                }
            }
            reply(ex, code, "application/json", answer.toString());
        };
    }

    private static int number(Map<String, String> p, String key, int otherwise) {
        String v = p.get(key);
        return v == null || v.isEmpty() ? otherwise : Integer.parseInt(v);
    }

    private User user(String uid) throws WeiboError {
        User u = users.get(uid);
        if (u == null) {
            throw new WeiboError("User does not exists!", 20003);
        }
        return u;
    }

    private JSONObject usersShow(User me, Map<String, String> p) throws WeiboError {
        // Only the uid parameter is read, and the caller passed in as me is ignored; Weibo's
        // users/show also accepts screen_name in place of uid, which here finds no user and gives
        // error 20003.
        return userJson(user(p.get("uid")), true);
    }

    /** The user's and the friends' statuses, newest first, since_id < id <= max_id, paged. */
    private JSONObject friendsTimeline(User me, Map<String, String> p) throws WeiboError {
        long sinceId = Long.parseLong(p.getOrDefault("since_id", "0"));
        long maxId = Long.parseLong(p.getOrDefault("max_id", "0"));
        // No upper bound is put on count here, so any size is served; Weibo's friends_timeline
        // caps a page at 100 statuses.
        int count = number(p, "count", 20);
        int page = number(p, "page", 1);
        List<Status> list = new ArrayList<Status>();
        for (int i = statuses.size() - 1; i >= 0; i--) {
            Status s = statuses.get(i);
            // Only the caller's own statuses and those of their seeded friends count here, and
            // friends are always mutual; on Weibo, following is one-way, and the timeline also
            // holds statuses of users the caller follows who don't follow back.
            if ((s.uid.equals(me.uid) || me.friends.contains(s.uid)) && s.id > sinceId
                    && (maxId == 0 || s.id <= maxId)) {
                list.add(s);
            }
        }
        JSONArray array = new JSONArray();
        for (int i = (page - 1) * count; i < Math.min(page * count, list.size()); i++) {
            array.put(statusJson(list.get(i), true));
        }
        return object("statuses", array);
    }

    /** The users who follow uid and whom uid follows, paged. */
    private JSONObject bilateral(User me, Map<String, String> p) throws WeiboError {
        List<String> friends = new ArrayList<String>(user(p.getOrDefault("uid", me.uid)).friends);
        int count = number(p, "count", 50);
        int page = number(p, "page", 1);
        JSONArray array = new JSONArray();
        for (int i = (page - 1) * count; i < Math.min(page * count, friends.size()); i++) {
            array.put(userJson(users.get(friends.get(i)), true));
        }
        return object("users", array);
    }

    /** Posts a status; the same text as the user's last status is refused (20019). */
    private JSONObject update(User me, Map<String, String> p) throws WeiboError {
        String text = p.getOrDefault("status", "");
        Status last = latest(me.uid);
        if (last != null && last.text.equals(text)) {
            throw new WeiboError("repeat content!", 20019);
        }
        return statusJson(post(me, text, null), true);
    }

    /**
     * Reposts a status; the new status carries the original (the root of a repost chain). The same
     * text as the user's last status is refused (20019), as for a post.
     */
    private JSONObject repost(User me, Map<String, String> p) throws WeiboError {
        Status target = find(Long.parseLong(p.getOrDefault("id", "0")));
        if (target == null) {
            throw new WeiboError("target weibo does not exist!", 20101);
        }
        String text = p.getOrDefault("status", "");
        Status last = latest(me.uid);
        if (last != null && last.text.equals(text.isEmpty() ? "转发微博" : text)) {
            throw new WeiboError("repeat content!", 20019);
        }
        return statusJson(post(me, text.isEmpty() ? "转发微博" : text,
                target.retweeted != null ? target.retweeted : target), true);
    }

    private Status post(User me, String text, Status retweeted) {
        Status s = new Status();
        s.id = statuses.get(statuses.size() - 1).id + 1;
        s.uid = me.uid;
        s.text = text;
        s.created = new Date();
        s.retweeted = retweeted;
        statuses.add(s);
        return s;
    }

    private Status latest(String uid) {
        for (int i = statuses.size() - 1; i >= 0; i--) {
            if (statuses.get(i).uid.equals(uid)) {
                return statuses.get(i);
            }
        }
        return null;
    }

    private JSONObject statusJson(Status s, boolean withUser) {
        JSONObject o = object("created_at", weiboDate.format(s.created), "id", s.id, "text", s.text);
        if (s.pic != null) {
            put(o, "thumbnail_pic", base() + "img/thumbnail/" + s.pic);
            put(o, "original_pic", base() + "img/large/" + s.pic);
        }
        if (withUser) {
            put(o, "user", userJson(users.get(s.uid), false));
        }
        if (s.retweeted != null) {
            put(o, "retweeted_status", statusJson(s.retweeted, true));
        }
        return o;
    }

    private JSONObject userJson(User u, boolean withStatus) {
        JSONObject o = object("id", Long.parseLong(u.uid), "screen_name", u.name,
                "location", u.location, "description", u.description,
                "profile_image_url", base() + "img/avatar/" + u.uid + ".png",
                "gender", u.gender, "verified", u.verified);
        Status last = latest(u.uid);
        if (withStatus && last != null) {
            put(o, "status", statusJson(last, false));
        }
        return o;
    }

    private static JSONObject object(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            put(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- pictures and updates

    private void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        InputStream in = path.contains("..") ? null : StubServer.class.getResourceAsStream(path);
        if (in == null) {
            reply(ex, 404, "text/plain", "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".gif") ? "image/gif" : "image/png");
        send(ex, 200, readAll(in));
    }

    private void newestVersion(HttpExchange ex) throws IOException {
        reply(ex, 200, "application/json", object("version", seed("update.version"),
                "path", base() + seed("update.path"), "update_log", seed("update.log")).toString());
    }

    /** The apk the update descriptor names: a placeholder, never installed. */
    private void apk(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        send(ex, 200, ("stand-in apk, version " + seed("update.version") + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
