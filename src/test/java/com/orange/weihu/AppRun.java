package com.orange.weihu;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.orange.weihu.activity.WHStartingActivity;
import com.orange.weihu.common.Constants;
import com.orange.weihu.jni.VoiceClient;
import com.orange.weihu.net.UrlHelper;
import com.orange.weihu.util.PreferenceManagerUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import stubs.AndroidPart;
import stubs.StubServer;

/**
 * A run of the app for the job tests: the stand-in server up, Android's part played, and the app
 * started from its launcher activity. The seed's users are named here.
 */
public class AppRun {
    public static final String ZHANG = "1850235592";
    public static final String ALICE = "2718281828";
    public static final String LISI = "3141592653";
    public static final String BOB = "1618033988";
    public static final String XIAOMEI = "1414213562";

    public final StubServer server = StubServer.start(9090);
    public final AndroidPart android = new AndroidPart();

    public Application app() {
        return android.app();
    }

    /** Starts the app as the launcher does, signed in as uid (the token the sign-in page gives). */
    public AppRun startSignedIn(String uid) {
        PreferenceManagerUtil.storeWeiboAccessInfo(app(), server.signIn(uid), "86400", uid);
        android.launch(WHStartingActivity.class);
        return this;
    }

    /** Starts the app signed in as uid and follows it until home has loaded; gives home. */
    public Activity home(String uid) {
        Activity home = startSignedIn(uid).android.top();
        assertTrue(until(() -> !home.findViewById(R.id.pbFresh).isShown(), 15000));
        return home;
    }

    /** The WebView in v's view tree (the sign-in page), or null. */
    public static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /** Stops the voice client and the server; call from @After. */
    public void close() {
        VoiceClient.getInstance().destroy();
        server.stop();
        // the app's process ends: the next run starts with its static state fresh
        Constants.VOICE_CLIENT_HASLOGIN = false;
        Constants.UNREAD_CALL_NOTIFICATION = 0;
        Constants.UNREAD_MSG_NOTIFICATION = 0;
    }

    /** Follows the app until the condition holds or ms milliseconds pass; returns whether it holds. */
    public boolean until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            android.follow(100);
        }
        return true;
    }

    /** A request to the presence server or the voice relay, as the friend's own client sends it. */
    public static String friend(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(UrlHelper.getServiceUrl(path)).openConnection();
        InputStream in = c.getInputStream();
        String body = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return body;
    }
}
