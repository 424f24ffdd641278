/*
 * Sends HTTP GET and POST requests built from a URL and a map of string parameters, and hands back
 * the raw response. Each call builds its own DefaultHttpClient with the same timeouts, so requests
 * share no connection state. Both request kinds go through execute, which turns any failure into a
 * NetworkException. The caller owns the returned response and must read or release its entity.
 */
package com.orange.weihu.net;

import com.orange.weihu.common.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The network helper functions to fetch the URLs.
 */
public class NetworkHelper {
    private static final String TAG = "NetworkHelper";
    /**
     * Timeouts are in milliseconds: 20000 allows 20 seconds to connect and 20 seconds of socket
     * silence while reading.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int SO_TIMEOUT = 20000;

    public HttpResponse performGet(String url, HashMap<String, String> params)
            throws NetworkException {
        // The timestamp keeps the request from being served from a cache
        StringBuilder sb = new StringBuilder();
        // The query string opens with a bare timestamp rather than a key=value pair, so every
        // later parameter is joined with '&'. For params {a: "x y"} the URL becomes
        // url?<millis>&a=x+y. Keys are appended unencoded, and HashMap gives them no fixed order.
        sb.append("?").append(System.currentTimeMillis());
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String value = entry.getValue();
                // A null value becomes an empty value (key=). This form of URLEncoder.encode uses
                // the platform default charset.
                sb.append("&").append(entry.getKey()).append("=")
                        .append(value == null ? "" : URLEncoder.encode(value));
            }
        }
        String requestUrl = url + sb;
        Logger.i(TAG, "performGet. url=" + requestUrl);
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
        HttpClient httpclient = new DefaultHttpClient(httpParams);
        HttpGet httpGet = new HttpGet(requestUrl);
        return execute(httpclient, httpGet);
    }

    public HttpResponse performPost(String url, HashMap<String, String> params)
            throws NetworkException {
        Logger.i(TAG, "performPost. url=" + url);
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
        HttpClient httpclient = new DefaultHttpClient(httpParams);
        HttpPost httpPost = new HttpPost(url);
        // Stays null when params is null or empty, and the POST is then sent with no body.
        ArrayList<NameValuePair> nameValuePairs = null;
        if (params != null && !params.isEmpty()) {
            nameValuePairs = new ArrayList<NameValuePair>();
            for (String key : params.keySet()) {
                String value = params.get(key);
                Logger.i(TAG, "performPost. parameter[" + key + "]");
                NameValuePair nameValuePair = new BasicNameValuePair(key, value);
                nameValuePairs.add(nameValuePair);
            }
        }
        if (nameValuePairs != null) {
            try {
                // Values are form-encoded as UTF-8 in the body, so unlike performGet nothing is
                // added to the URL.
                UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(
                        nameValuePairs, "UTF-8");
                httpPost.setEntity(urlEntity);
            } catch (UnsupportedEncodingException e) {
                // Won't reach here
            }
        }
        return execute(httpclient, httpPost);
    }

    private HttpResponse execute(HttpClient httpclient, HttpRequestBase request)
            throws NetworkException {
        try {
            // Any exception from the client, including timeouts and I/O errors, is rethrown
            // wrapped in a NetworkException. Its network status then stays UNKNOW_STATUS (-1).
            return httpclient.execute(request);
        } catch (Exception e) {
            Logger.i(TAG, "hi there" +e);
            throw new NetworkException(e);
        }
    }
}
