/*
 * Stand-in for the Sina Weibo SDK's WeiboException: a Weibo API error (the "error" text and the
 * numeric "error_code" of Weibo's error answer) or a failed request.
 */
package com.weibo.net;

public class WeiboException extends Exception {

    private final int mStatusCode;

    public WeiboException(String msg, int statusCode) {
        super(msg);
        mStatusCode = statusCode;
    }

    /** Weibo's error_code, or -1 when the request itself failed. */
    public int getStatusCode() {
        return mStatusCode;
    }
}
