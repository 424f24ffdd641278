/*
 * Stand-in for the native voice/XMPP engine (the JNI library behind this class), which can't be
 * had. It carries no audio: login, presence, chat and call signalling go through the stand-in
 * server's voice relay (stubs.VoicePresence) over HTTP, on one worker thread of its own, and the
 * engine's events reach the handler as VoiceClientEventHandler reads them.
 */
package com.orange.weihu.jni;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.orange.weihu.common.Logger;
import com.orange.weihu.net.UrlHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class VoiceClient {
    private static final String TAG = "VoiceClient";

    // Event kinds (Message.what).
    public static final int CALL_STATE_EVENT = 0;
    public static final int XMPP_ENGINE_EVENT = 1;
    public static final int XMPP_ERROR_EVENT = 2;
    public static final int CHAT_MESSAGE_EVENT = 3;
    public static final int PRESENCE_EVENT = 4;

    // Call states (arg1 of CALL_STATE_EVENT).
    public static final int CALL_CALLING = 0;
    public static final int CALL_ANSWERED = 1;
    public static final int CALL_REJECTED = 2;
    public static final int CALL_RECIVEDTERMINATE = 4;
    public static final int CALL_INCOMING = 5;

    // Engine states (arg1 of XMPP_ENGINE_EVENT).
    public static final int XMPP_ENGINE_CLOSED = 0;
    public static final int XMPP_ENGINE_OPEN = 1;

    // Presence states (arg1 of PRESENCE_EVENT).
    public static final int FRIEND_ONLINE = 0;
    public static final int FRIEND_OFFLINE = 1;

    /** How often the relay is asked for pending events while logged in. */
    private static final long POLL_MILLIS = 250;

    private static VoiceClient sInstance;

    /** Runs every request in order, off the callers' threads. */
    private final ScheduledExecutorService mWorker = Executors
            .newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, TAG);
                    t.setDaemon(true);
                    return t;
                }
            });

    private volatile VoiceClientEventHandler mHandler;
    private boolean mMuted;
    // The fields below are used on the worker thread only.
    private String mUid;
    private ScheduledFuture<?> mPoll;

    private VoiceClient() {
    }

    /**
     * The process-wide client. destroy leaves it usable, so every holder shares one engine.
     */
    public static synchronized VoiceClient getInstance() {
        if (sInstance == null) {
            sInstance = new VoiceClient();
        }
        return sInstance;
    }

    /** Events go to this handler; with null they are dropped. */
    public void setHandler(VoiceClientEventHandler handler) {
        mHandler = handler;
    }

    /**
     * Logs in to the relay as uid (password uid, as the user service registered it). Reports
     * engine state 1 on success, 0 on failure.
     */
    public void login(final String uid) {
        run(new Runnable() {
            public void run() {
                if (mUid != null && !mUid.equals(uid)) {
                    doLogout();
                }
                String answer;
                try {
                    answer = request("voice/login", "uid", uid, "password", uid);
                } catch (IOException e) {
                    Logger.e(TAG, e);
                    post(XMPP_ENGINE_EVENT, XMPP_ENGINE_CLOSED, "str1", "login failed: " + e);
                    return;
                }
                if (!isOk(answer)) {
                    post(XMPP_ENGINE_EVENT, XMPP_ENGINE_CLOSED, "str1", "login failed: " + answer);
                    return;
                }
                mUid = uid;
                if (mPoll == null) {
                    mPoll = mWorker.scheduleWithFixedDelay(mPoller, POLL_MILLIS, POLL_MILLIS,
                            TimeUnit.MILLISECONDS);
                }
                post(XMPP_ENGINE_EVENT, XMPP_ENGINE_OPEN, "str1", "logged in as " + uid);
            }
        });
    }

    /** Logs out of the relay and reports engine state 0. */
    public void logout() {
        run(new Runnable() {
            public void run() {
                doLogout();
            }
        });
    }

    /** Releases the engine: logs out if logged in. The client stays usable. */
    public void destroy() {
        logout();
    }

    /** Calls a bare uid. */
    public void call(final String uid) {
        run(new Runnable() {
            public void run() {
                send("voice/call", "from", mUid, "to", uid);
            }
        });
    }

    /** Answers the incoming call. */
    public void acceptCall() {
        run(new Runnable() {
            public void run() {
                send("voice/accept", "uid", mUid);
            }
        });
    }

    /** Rejects the incoming call. */
    public void declineCall() {
        run(new Runnable() {
            public void run() {
                send("voice/decline", "uid", mUid);
            }
        });
    }

    /** Ends the current call; the relay ignores it when there is none. */
    public void endCall() {
        run(new Runnable() {
            public void run() {
                send("voice/hangup", "uid", mUid);
            }
        });
    }

    /** No audio is carried, so this only records the state. */
    public void mute(boolean on) {
        mMuted = on;
        Logger.d(TAG, "mute " + mMuted);
    }

    /** Sends a chat message to a bare uid. */
    public void SendChat(final String uid, final String message) {
        run(new Runnable() {
            public void run() {
                send("voice/chat", "from", mUid, "to", uid, "message", message);
            }
        });
    }

    private final Runnable mPoller = new Runnable() {
        public void run() {
            if (mUid == null) {
                return;
            }
            String answer;
            try {
                answer = request("voice/events", "uid", mUid);
            } catch (IOException e) {
                // The connection to the relay is gone: the engine closes.
                Logger.e(TAG, e);
                stopPolling();
                mUid = null;
                post(XMPP_ENGINE_EVENT, XMPP_ENGINE_CLOSED, "str1", "connection lost: " + e);
                return;
            }
            // One event a line: what=..&arg1=..&key=value..., URL-encoded.
            for (String line : answer.split("\n")) {
                if (line.length() > 0) {
                    postEvent(line);
                }
            }
        }
    };

    private void doLogout() {
        if (mUid == null) {
            return;
        }
        stopPolling();
        send("voice/logout", "uid", mUid);
        mUid = null;
        post(XMPP_ENGINE_EVENT, XMPP_ENGINE_CLOSED, "str1", "logged out");
    }

    private void stopPolling() {
        if (mPoll != null) {
            mPoll.cancel(false);
            mPoll = null;
        }
    }

    private void run(Runnable r) {
        mWorker.execute(r);
    }

    /** Sends a request whose answer is only logged; nothing is sent when not logged in. */
    private void send(String path, String... params) {
        if (mUid == null) {
            Logger.d(TAG, path + " dropped: not logged in");
            return;
        }
        try {
            Logger.d(TAG, path + ": " + request(path, params));
        } catch (IOException e) {
            Logger.e(TAG, e);
        }
    }

    private static boolean isOk(String answer) {
        return answer.contains("<result>");
    }

    /** GET to the relay with the name/value pairs as query; returns the body of a 200 answer. */
    private static String request(String path, String... params) throws IOException {
        StringBuilder sb = new StringBuilder(UrlHelper.getServiceUrl(path));
        for (int i = 0; i < params.length; i += 2) {
            sb.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + " answered " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    private void postEvent(String line) {
        int what = -1;
        int arg1 = 0;
        Bundle data = new Bundle();
        for (String pair : line.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if ("what".equals(key)) {
                what = Integer.parseInt(value);
            } else if ("arg1".equals(key)) {
                arg1 = Integer.parseInt(value);
            } else {
                data.putString(key, value);
            }
        }
        Handler handler = mHandler;
        if (handler == null) {
            Logger.d(TAG, "no handler, event dropped: " + line);
            return;
        }
        Message msg = handler.obtainMessage(what, arg1, -1);
        msg.setData(data);
        msg.sendToTarget();
    }

    private void post(int what, int arg1, String key, String value) {
        Logger.d(TAG, "event what=" + what + " arg1=" + arg1 + " " + key + "=" + value);
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString(key, value);
        Message msg = handler.obtainMessage(what, arg1, -1);
        msg.setData(data);
        msg.sendToTarget();
    }
}
