package com.orange.weihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.weihu.activity.WHMainActivity;
import com.orange.weihu.activity.WHStartingActivity;
import com.orange.weihu.common.Constants;
import com.orange.weihu.jni.VoiceClient;
import com.orange.weihu.net.UrlHelper;
import com.orange.weihu.util.PreferenceManagerUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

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

    /** The first view of class cls in v's view tree (v itself included), or null. */
    public static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** The TextView in v's view tree that shows text, or null. */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            return child((ViewGroup) v, text);
        }
        return null;
    }

    /** The child of group (a list's row, a grid's cell) that shows text, or null. */
    public static View child(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (find(group.getChildAt(i), text) != null) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /** Posts the sign-in form at url as the user would and gives the redirect to the page. */
    public static void submitSignIn(WebView page, String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        assertEquals(302, conn.getResponseCode());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, conn.getHeaderField("Location"));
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

    /** Polls uid's pending voice-relay events until one holds part or ms milliseconds pass. */
    public boolean peerGets(String uid, String part, long ms) {
        StringBuilder events = new StringBuilder();
        return until(() -> {
            try {
                events.append(friend("voice/events?uid=" + uid));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return events.indexOf(part) >= 0;
        }, ms);
    }

    /** Adds uid (password uid) to the presence server, as the friend's install of the app does. */
    public static void registerOnPresenceServer(String uid) throws Exception {
        friend("plugins/userService/userservice?type=add&secret=YOUR_USER_SERVICE_SECRET&username="
                + uid + "&password=" + uid);
    }

    /**
     * Once the picture at secondUrl is cached, binds the list's first row view to item 0, whose
     * picture (firstUrl) the soft-referenced cache has lost, then, as a scroll does, to item 1.
     * Gives whether the row still shows item 1's picture once item 0's load is over.
     */
    public boolean reboundRowKeepsItsNewPicture(ListView list, String firstUrl, String secondUrl, long ms) {
        assertTrue(until(() -> WHMainActivity.getBitmapFromCache(secondUrl) != null, ms));
        Bitmap second = WHMainActivity.getBitmapFromCache(secondUrl);
        ((Map<?, ?>) ReflectionHelpers.getField(WHMainActivity.instance, "imageCache")).remove(firstUrl);
        View row = list.getChildAt(0);
        list.getAdapter().getView(0, row, list);
        list.getAdapter().getView(1, row, list);
        android.follow(1000);
        return second == ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
    }
}
