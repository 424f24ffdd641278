package com.weibo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.orange.weihu.AppRun;

import java.lang.reflect.Field;

import stubs.StubServer;

/**
 * WeiboLoginView's redirect branches, fed with the stand-in sign-in page's real redirects.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiboLoginViewTest {

    private StubServer server;
    private LinearLayout container;
    private WebView webView;
    /**
     * These three fields only record what the listener receives; onError records nothing.
     */
    private Bundle completed;
    private boolean cancelled;
    private WeiboException exception;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        // Weibo.authorize builds its URL from this property, so it must be set before authorize
        // runs; the property is process-wide, hence cleared in tearDown.
        System.setProperty("stubs.server", "http://" + StubServer.HOST + ":" + server.port() + "/");
        Activity activity = Robolectric.setupActivity(Activity.class);
        container = new LinearLayout(activity);
        // Weibo is a process-wide singleton, so key, secret and redirect URL are set again for
        // every test.
        Weibo weibo = Weibo.getInstance();
        weibo.setupConsumerConfig("key", "secret");
        weibo.setRedirectUrl("https://api.weibo.com/oauth2/default.html");
        weibo.authorize(activity, new WeiboLoginListener() {
            public void onComplete(Bundle values) { completed = values; }
            public void onError(DialogError error) { }
            public void onCancel() { cancelled = true; }
            public void onWeiboException(WeiboException e) { exception = e; }
        }, container);
        // This is the WebView the login view put inside the container; the tests drive it and its
        // client.
        webView = AppRun.find(container, WebView.class);
    }

    @After
    public void tearDown() {
        server.stop();
        // Once cleared, later code falls back to Weibo's default server address.
        System.clearProperty("stubs.server");
    }

    @Test
    public void signInCompletesWithToken() throws Exception {
        // The page answers with a redirect that the login view handles, so completed receives that
        // redirect's parameters.
        AppRun.submitSignIn(webView, shadowOf(webView).getLastLoadedUrl(), "user=Alice&password=alice123&action=login");
        // The token's value is not fixed by the test, only that it is non-empty.
        assertTrue(completed.getString("access_token").length() > 0);
        assertEquals("86400", completed.getString("expires_in"));
        assertEquals("2718281828", completed.getString("uid"));
    }

    @Test
    public void cancelDismisses() throws Exception {
        // With action=cancel, the page takes its cancel path instead of signing in.
        AppRun.submitSignIn(webView, shadowOf(webView).getLastLoadedUrl(), "action=cancel");
        assertTrue(cancelled);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void errorCodeGivesWeiboException() throws Exception {
        // Weibo.authorize always asks for response_type=token. Switching it to code makes the page
        // answer with an error redirect, which the test expects to carry this error code.
        AppRun.submitSignIn(webView, shadowOf(webView).getLastLoadedUrl().replace("response_type=token", "response_type=code"),
                "user=Alice&password=alice123&action=login");
        assertEquals(21329, exception.getStatusCode());
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void errorWithoutCodeGivesWeiboException() {
        // No server is involved here: the client gets a redirect carrying error but no error_code,
        // as if the page had sent it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://api.weibo.com/oauth2/default.html?error=invalid_request");
        // Without a code, the error value itself becomes the exception message.
        assertEquals("invalid_request", exception.getMessage());
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void pageStartedTwiceStaysShownOnceFinished() throws Exception {
        // the 20 s page timeout shortened to 100 ms
        Field timeOut = WeiboLoginView.class.getDeclaredField("TIME_OUT");
        // Reflection is used to change TIME_OUT on the login view found in the container.
        timeOut.setAccessible(true);
        timeOut.setLong(AppRun.find(container, WeiboLoginView.class), 100);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = shadowOf(webView).getLastLoadedUrl();
        // The page start is reported twice before a single finish.
        client.onPageStarted(webView, url, null);
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        // 500 ms is well past the 100 ms timeout, so any timeout still scheduled has come due.
        Thread.sleep(500);
        // This runs what is queued on the main looper, so any such timeout acts now.
        shadowOf(Looper.getMainLooper()).idle();
        // Still visible means the single finish stopped the timeouts of both starts.
        assertEquals(View.VISIBLE, container.getVisibility());
    }
}
