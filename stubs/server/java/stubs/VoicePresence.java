/*
 * The stand-in server's presence and voice part. It stands in for the presence server's HTTP
 * plugins (user service, presence status, roster) and for the XMPP/voice server behind the native
 * voice engine, which the stand-in com.orange.weihu.jni.VoiceClient reaches through the relay
 * below instead of XMPP and media. In-memory; nothing survives a restart.
 *
 * Parameters go in the query or a urlencoded form body (GET or POST alike). A JID is uid@host;
 * users are keyed by the uid, the part before '@'. Events carry JIDs on the host of the system
 * property weihu.host (default 127.0.0.1).
 *
 * Presence server plugins:
 *   plugins/userService/userservice  type=add secret= username= password= name= email=
 *       registers username with password. <result>ok</result>; <error>UserAlreadyExistsException</error>;
 *       a secret other than the seed's "secret" gives <error>RequestNotAuthorised</error>.
 *   plugins/presence/status  req_jid=A@host jids=B@host,C@host,   (or jid=B@host for one)
 *       <presences> with one <presence from="B@host"/> per jid, as given: no type when B is logged
 *       in to the relay, type="unavailable" when registered but not logged in, type="error" when
 *       not registered. req_jid's roster becomes the jids.
 *   plugins/presence/roster  req_jid=A@host jids=B@host,C@host,
 *       A's roster becomes the jids. <result>ok</result>.
 *   Two users are friends when either one's roster holds the other (the friendships are
 *   bilateral); friends get each other's presence events.
 *
 * Voice relay (answers <result>ok</result> or <error>reason</error>):
 *   voice/login   uid= password=   a registered user with its password logs in; its logged-in
 *                 friends get presence 0 (online) of it, and it gets presence 0 of each of them.
 *   voice/logout  uid=             hangs up its call, logs out, drops its pending events; its
 *                 logged-in friends get presence 1 (offline).
 *   voice/chat    from= to= message=   to, if logged in, gets a chat event.
 *   voice/call    from= to=        from gets call state 0 (calling); to, if logged in and not in a
 *                 call, gets 5 (incoming), else from gets 2 (rejected) at once.
 *   voice/accept  uid=             the callee answers: both sides get 1 (answered).
 *   voice/decline uid=             the callee rejects: the caller gets 2 (rejected).
 *   voice/hangup  uid=             ends uid's call, if any: the other side gets 4 (hung up).
 *   voice/events  uid=             the pending events of a logged-in user, taken off its queue;
 *                 403 when not logged in. One event a line, URL-encoded pairs:
 *                   what=0&arg1=<call state>&str1=<remote jid>
 *                   what=3&arg1=0&username=<sender jid>&message=<text>
 *                   what=4&arg1=<0 online|1 offline>&str1=<friend jid>
 *
 * A run or a test plays the friend on the other side with the same requests, for example:
 *   userservice?type=add&secret=...&username=222&password=222, roster req_jid=222@h&jids=111@h,
 *   voice/login?uid=222&password=222, then voice/call?from=222&to=111, voice/events?uid=222, ...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VoicePresence {

    private static final String OK = "<result>ok</result>";

    private final StubServer server;
    /** uid to password of the registered users. */
    private final Map<String, String> users = new HashMap<String, String>();
    /** uid to the uids its roster holds. */
    private final Map<String, Set<String>> rosters = new HashMap<String, Set<String>>();
    /** Logged-in uids to their pending event lines. */
    private final Map<String, List<String>> online = new HashMap<String, List<String>>();
    /** Both sides' uids to their call. */
    private final Map<String, Call> calls = new HashMap<String, Call>();

    private static class Call {
        final String caller;
        final String callee;
        boolean answered;

        Call(String caller, String callee) {
            this.caller = caller;
            this.callee = callee;
        }

        String other(String uid) {
            return uid.equals(caller) ? callee : caller;
        }
    }

    private VoicePresence(StubServer server) {
        this.server = server;
    }

    public static void install(StubServer s) {
        final VoicePresence vp = new VoicePresence(s);
        s.handle("/plugins/userService/userservice", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                vp.xml(ex, vp.userService(StubServer.params(ex)));
            }
        });
        s.handle("/plugins/presence/status", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                vp.xml(ex, vp.status(StubServer.params(ex)));
            }
        });
        s.handle("/plugins/presence/roster", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                vp.xml(ex, vp.roster(StubServer.params(ex)));
            }
        });
        s.handle("/voice/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                vp.voice(ex);
            }
        });
    }

    private void xml(HttpExchange ex, String body) throws IOException {
        StubServer.reply(ex, 200, "text/xml", body);
    }

    private synchronized String userService(Map<String, String> p) {
        if (!"add".equals(p.get("type")) || p.get("username") == null) {
            return "<error>IllegalArgumentException</error>";
        }
        String secret = server.seed("secret");
        if (secret == null || !secret.equals(p.get("secret"))) {
            return "<error>RequestNotAuthorised</error>";
        }
        String uid = p.get("username");
        if (users.containsKey(uid)) {
            return "<error>UserAlreadyExistsException</error>";
        }
        users.put(uid, p.get("password"));
        return OK;
    }

    private synchronized String status(Map<String, String> p) {
        List<String> jids = p.get("jids") != null ? jids(p.get("jids")) : jids(p.get("jid"));
        if (p.get("req_jid") != null) {
            setRoster(p.get("req_jid"), jids);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<presences>\n");
        for (String jid : jids) {
            String uid = uid(jid);
            sb.append("<presence from=\"").append(esc(jid)).append('"');
            if (!online.containsKey(uid)) {
                sb.append(users.containsKey(uid) ? " type=\"unavailable\"" : " type=\"error\"");
            }
            sb.append("/>\n");
        }
        return sb.append("</presences>").toString();
    }

    private synchronized String roster(Map<String, String> p) {
        if (p.get("req_jid") == null) {
            return "<error>IllegalArgumentException</error>";
        }
        setRoster(p.get("req_jid"), jids(p.get("jids")));
        return OK;
    }

    private void setRoster(String reqJid, List<String> jids) {
        Set<String> set = new HashSet<String>();
        for (String jid : jids) {
            set.add(uid(jid));
        }
        rosters.put(uid(reqJid), set);
    }

    private void voice(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String op = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> p = StubServer.params(ex);
        String body;
        synchronized (this) {
            if ("events".equals(op)) {
                List<String> queue = online.get(p.get("uid"));
                if (queue == null) {
                    StubServer.reply(ex, 403, "text/xml", "<error>NotLoggedIn</error>");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                for (String line : queue) {
                    sb.append(line).append('\n');
                }
                queue.clear();
                StubServer.reply(ex, 200, "text/plain", sb.toString());
                return;
            } else if ("login".equals(op)) {
                body = login(p.get("uid"), p.get("password"));
            } else if ("logout".equals(op)) {
                body = logout(p.get("uid"));
            } else if ("chat".equals(op)) {
                body = chat(p.get("from"), p.get("to"), p.get("message"));
            } else if ("call".equals(op)) {
                body = call(p.get("from"), p.get("to"));
            } else if ("accept".equals(op)) {
                body = accept(p.get("uid"));
            } else if ("decline".equals(op)) {
                body = decline(p.get("uid"));
            } else if ("hangup".equals(op)) {
                body = hangup(p.get("uid"));
            } else {
                StubServer.reply(ex, 404, "text/xml", "<error>NotFound</error>");
                return;
            }
        }
        xml(ex, body);
    }

    private String login(String uid, String password) {
        if (uid == null || !users.containsKey(uid)) {
            return "<error>UserNotFoundException</error>";
        }
        if (!users.get(uid).equals(password)) {
            return "<error>UnauthorizedException</error>";
        }
        if (!online.containsKey(uid)) {
            online.put(uid, new ArrayList<String>());
            for (String friend : onlineFriends(uid)) {
                event(friend, 4, 0, "str1", jid(uid));
                event(uid, 4, 0, "str1", jid(friend));
            }
        }
        return OK;
    }

    private String logout(String uid) {
        if (!online.containsKey(uid)) {
            return "<error>NotLoggedIn</error>";
        }
        hangup(uid);
        online.remove(uid);
        for (String friend : onlineFriends(uid)) {
            event(friend, 4, 1, "str1", jid(uid));
        }
        return OK;
    }

    private String chat(String from, String to, String message) {
        if (!online.containsKey(from)) {
            return "<error>NotLoggedIn</error>";
        }
        if (!online.containsKey(to)) {
            return "<error>UserUnavailable</error>";
        }
        event(to, 3, 0, "username", jid(from), "message", message == null ? "" : message);
        return OK;
    }

    private String call(String from, String to) {
        if (!online.containsKey(from)) {
            return "<error>NotLoggedIn</error>";
        }
        if (calls.containsKey(from)) {
            return "<error>Busy</error>";
        }
        event(from, 0, 0, "str1", jid(to));
        if (!online.containsKey(to) || calls.containsKey(to) || to.equals(from)) {
            event(from, 0, 2, "str1", jid(to));
            return "<error>UserUnavailable</error>";
        }
        Call c = new Call(from, to);
        calls.put(from, c);
        calls.put(to, c);
        event(to, 0, 5, "str1", jid(from));
        return OK;
    }

    private String accept(String uid) {
        Call c = calls.get(uid);
        if (c == null || !c.callee.equals(uid) || c.answered) {
            return "<error>NoIncomingCall</error>";
        }
        c.answered = true;
        event(c.caller, 0, 1, "str1", jid(c.callee));
        event(c.callee, 0, 1, "str1", jid(c.caller));
        return OK;
    }

    private String decline(String uid) {
        Call c = calls.get(uid);
        if (c == null || !c.callee.equals(uid) || c.answered) {
            return "<error>NoIncomingCall</error>";
        }
        calls.remove(c.caller);
        calls.remove(c.callee);
        event(c.caller, 0, 2, "str1", jid(c.callee));
        return OK;
    }

    private String hangup(String uid) {
        Call c = uid == null ? null : calls.get(uid);
        if (c == null) {
            return "<error>NoCall</error>";
        }
        calls.remove(c.caller);
        calls.remove(c.callee);
        event(c.other(uid), 0, 4, "str1", jid(uid));
        return OK;
    }

    /** The logged-in users who are uid's friends (either roster holds the other). */
    private List<String> onlineFriends(String uid) {
        List<String> result = new ArrayList<String>();
        Set<String> own = rosters.get(uid);
        for (String other : online.keySet()) {
            Set<String> theirs = rosters.get(other);
            if (!other.equals(uid) && (own != null && own.contains(other)
                    || theirs != null && theirs.contains(uid))) {
                result.add(other);
            }
        }
        return result;
    }

    /** Queues an event for a logged-in user; dropped otherwise. */
    private void event(String uid, int what, int arg1, String... pairs) {
        List<String> queue = online.get(uid);
        if (queue == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("what=" + what + "&arg1=" + arg1);
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append('&').append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        queue.add(sb.toString());
    }

    private static String jid(String uid) {
        return uid + "@" + System.getProperty("weihu.host", "127.0.0.1");
    }

    private static String uid(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    private static List<String> jids(String list) {
        List<String> result = new ArrayList<String>();
        if (list != null) {
            for (String jid : list.split(",")) {
                if (jid.trim().length() > 0) {
                    result.add(jid.trim());
                }
            }
        }
        return result;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
