/*
 * Stand-in for the Sina Weibo SDK's AccessToken: the OAuth2 token the sign-in page gave.
 */
package com.weibo.net;

public class AccessToken {

    private final String mToken;
    private long mExpiresIn;

    public AccessToken(String token, String secret) {
        mToken = token;
    }

    /** Seconds from now; null or "0" leaves the expiry unset. */
    public void setExpiresIn(String expiresIn) {
        if (expiresIn != null && !expiresIn.equals("0")) {
            mExpiresIn = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        }
    }
}
