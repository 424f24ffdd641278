/*
 * Stand-in for the Sina Weibo SDK's Weibo singleton with the app's API wrappers. The sign-in page
 * and the API are the stand-in server's (system property "stubs.server", by default
 * http://127.0.0.1:9090/): oauth2/authorize and the 2/...json calls, made over real HTTP with the
 * token the caller passes. Weibo's error answer {"error":..., "error_code":N} becomes
 * WeiboException(error, N); a failed request becomes WeiboException(message, -1).
 */
package com.weibo.net;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Weibo {

    private static Weibo sInstance;

    private String mAppKey;
    private String mAppSecret;
    private AccessToken mAccessToken;
    private String mRedirectUrl;

    public static synchronized Weibo getInstance() {
        if (sInstance == null) {
            sInstance = new Weibo();
        }
        return sInstance;
    }

    private static String server() {
        return System.getProperty("stubs.server", "http://" + System.getProperty("weihu.host", "127.0.0.1") + ":9090/");
    }

    public void setupConsumerConfig(String appKey, String appSecret) {
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    public void setAccessToken(AccessToken token) {
        mAccessToken = token;
    }

    public void setRedirectUrl(String url) {
        mRedirectUrl = url;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    /**
     * Shows the sign-in page (OAuth2 implicit grant) in a WeiboLoginView, the container's only
     * child; the login view reports the redirect to the listener.
     */
    public void authorize(Activity activity, WeiboLoginListener listener, LinearLayout container) {
        String url = server() + "oauth2/authorize?client_id=" + encode(mAppKey)
                + "&response_type=token&redirect_uri=" + encode(mRedirectUrl) + "&display=mobile";
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        container.addView(new WeiboLoginView(container, this, activity, url, listener));
    }

    /** users/show.json: the user's profile. */
    public String getUser(Context context, String accessToken, String uid) throws WeiboException {
        return request("GET", "2/users/show.json", "access_token", accessToken, "uid", uid);
    }

    /** statuses/friends_timeline.json; "0" for sinceId or maxId means no bound. */
    public String getFriendsTimeline(Context context, String accessToken, String sinceId,
            String maxId, String count, String page) throws WeiboException {
        return request("GET", "2/statuses/friends_timeline.json", "access_token", accessToken,
                "since_id", sinceId, "max_id", maxId, "count", count, "page", page);
    }

    /** friendships/friends/bilateral.json: the users who follow uid back. */
    public String getBilateralFriends(Context context, String accessToken, String uid,
            String count, String page) throws WeiboException {
        return request("GET", "2/friendships/friends/bilateral.json", "access_token", accessToken,
                "uid", uid, "count", count, "page", page);
    }

    /** statuses/update.json: posts a new status. */
    public String sendWeibo(Context context, String accessToken, String status)
            throws WeiboException {
        return request("POST", "2/statuses/update.json", "access_token", accessToken,
                "status", status);
    }

    /** statuses/repost.json: reposts status id with the given text. */
    public String repostWeibo(Context context, String accessToken, long id, String status,
            int isComment) throws WeiboException {
        return request("POST", "2/statuses/repost.json", "access_token", accessToken,
                "id", String.valueOf(id), "status", status, "is_comment", String.valueOf(isComment));
    }

    /** Sends the name/value pairs as query (GET) or form (POST) and returns the answer body. */
    private static String request(String method, String path, String... params)
            throws WeiboException {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                query.append(query.length() == 0 ? "" : "&").append(params[i]).append('=')
                        .append(encode(params[i + 1]));
            }
        }
        String body;
        int code;
        try {
            boolean get = method.equals("GET");
            HttpURLConnection conn = (HttpURLConnection) new URL(server() + path
                    + (get ? "?" + query : "")).openConnection();
            conn.setRequestMethod(method);
            if (!get) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            code = conn.getResponseCode();
            body = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            conn.disconnect();
        } catch (IOException e) {
            throw new WeiboException(e.toString(), -1);
        }
        if (code >= 400) {
            try {
                JSONObject error = new JSONObject(body);
                throw new WeiboException(error.getString("error"), error.getInt("error_code"));
            } catch (JSONException e) {
                throw new WeiboException("HTTP " + code + ": " + body, -1);
            }
        }
        return body;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            in.close();
        }
        return buf.toString("UTF-8");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
