/*
 * Stand-in for the Sina Weibo SDK's Utility: reading a redirect URL's parameters and forgetting
 * the sign-in page's cookies.
 */
package com.weibo.net;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.URLDecoder;

public class Utility {

    /** The query and fragment parameters of url, decoded, as strings. */
    public static Bundle parseUrl(String url) {
        Bundle values = new Bundle();
        int hash = url.indexOf('#');
        if (hash >= 0) {
            decode(url.substring(hash + 1), values);
            url = url.substring(0, hash);
        }
        int query = url.indexOf('?');
        if (query >= 0) {
            decode(url.substring(query + 1), values);
        }
        return values;
    }

    private static void decode(String s, Bundle values) {
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    values.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Forgets the sign-in session, so the next authorize asks again. */
    public static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }
}
