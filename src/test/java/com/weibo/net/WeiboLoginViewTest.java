package com.weibo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.orange.weihu.AppRun;

import stubs.StubServer;

/**
 * WeiboLoginView's redirect branches, fed with the stand-in sign-in page's real redirects.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiboLoginViewTest {

    private StubServer server;
    private LinearLayout container;
    private WebView webView;
    private Bundle completed;
    private boolean cancelled;
    private WeiboException exception;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        System.setProperty("stubs.server", "http://" + StubServer.HOST + ":" + server.port() + "/");
        Activity activity = Robolectric.setupActivity(Activity.class);
        container = new LinearLayout(activity);
        Weibo weibo = Weibo.getInstance();
        weibo.setupConsumerConfig("key", "secret");
        weibo.setRedirectUrl("https://api.weibo.com/oauth2/default.html");
        weibo.authorize(activity, new WeiboLoginListener() {
            public void onComplete(Bundle values) { completed = values; }
            public void onError(DialogError error) { }
            public void onCancel() { cancelled = true; }
            public void onWeiboException(WeiboException e) { exception = e; }
        }, container);
        webView = AppRun.webView(container);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("stubs.server");
    }

    /** Posts the sign-in form at url as the user would and gives the redirect to the view. */
    private void submit(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        assertEquals(302, conn.getResponseCode());
        String location = conn.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
    }

    @Test
    public void signInCompletesWithToken() throws Exception {
        submit(shadowOf(webView).getLastLoadedUrl(), "user=Alice&password=alice123&action=login");
        assertTrue(completed.getString("access_token").length() > 0);
        assertEquals("86400", completed.getString("expires_in"));
        assertEquals("2718281828", completed.getString("uid"));
    }

    @Test
    public void cancelDismisses() throws Exception {
        submit(shadowOf(webView).getLastLoadedUrl(), "action=cancel");
        assertTrue(cancelled);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void errorCodeGivesWeiboException() throws Exception {
        submit(shadowOf(webView).getLastLoadedUrl().replace("response_type=token", "response_type=code"),
                "user=Alice&password=alice123&action=login");
        assertEquals(21329, exception.getStatusCode());
        assertEquals(View.GONE, container.getVisibility());
    }
}
