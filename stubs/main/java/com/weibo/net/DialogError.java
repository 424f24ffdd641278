/*
 * Stand-in for the Sina Weibo SDK's DialogError: the sign-in page failed to load in the WebView.
 */
package com.weibo.net;

public class DialogError extends Throwable {

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
    }
}
