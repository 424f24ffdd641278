/*
 * Exercises signing in, cancelling, failing and quitting. WHStartingActivity is launched and
 * routes to WHAuthorizeActivity. signIn taps btnLogin, finds the WebView placed under llWebView
 * and has AppRun post a form to the page's last loaded URL and pass on the result, so the app's
 * own redirect handling stores the token. The tests then check the stored preferences, the toasts
 * shown when sign-in cannot go ahead, and that quitting and signing in as another account empties
 * the weibo, friend, message and call stores and the since-id.
 */
package com.orange.weihu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.orange.weihu.AppRun;
import com.orange.weihu.R;
import com.orange.weihu.data.WHCallLog;
import com.orange.weihu.data.WHCallLogDao;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.data.WHMessageLog;
import com.orange.weihu.data.WHMessageLogDao;
import com.orange.weihu.data.WHWeiboDao;
import com.orange.weihu.util.PreferenceManagerUtil;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Login job: WHStartingActivity routes to WHAuthorizeActivity, whose button shows the stand-in
 * Weibo sign-in page in llWebView; the form is posted as the user would and its redirect handed
 * to the page's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private final AppRun run = new AppRun();

    @After
    public void close() {
        run.close();
    }

    /** Taps the login button, posts the sign-in form and gives the redirect to the page. */
    private void signIn(Activity login, String form) throws Exception {
        login.findViewById(R.id.btnLogin).performClick();
        WebView page = AppRun.find(login.findViewById(R.id.llWebView), WebView.class);
        // The form goes to whatever URL the page last loaded, so the test follows the URL the app
        // chose rather than fixing one.
        AppRun.submitSignIn(page, shadowOf(page).getLastLoadedUrl(), form);
    }

    @Test
    public void signInStoresTokenAndOpensHome() throws Exception {
        Activity login = run.android.launch(WHStartingActivity.class);
        assertTrue(login instanceof WHAuthorizeActivity);

        // Signs in as ZHANG; after 3000 ms of following, the token, an expiry of 86400 and ZHANG's
        // uid are stored and WHMainActivity is on top.
        signIn(login, "user=张三&password=zhang123&action=login");
        run.android.follow(3000);

        Context app = run.app();
        assertTrue(PreferenceManagerUtil.getAccessToken(app).length() > 0);
        assertEquals("86400", PreferenceManagerUtil.getExpiresIn(app));
        assertEquals(AppRun.ZHANG, PreferenceManagerUtil.getUID(app));
        assertTrue(run.android.top() instanceof WHMainActivity);
    }

    @Test
    public void cancelAndBackKeyHideSignInPage() throws Exception {
        Activity login = run.android.launch(WHStartingActivity.class);
        View llWebView = login.findViewById(R.id.llWebView);

        signIn(login, "action=cancel");
        // action=cancel hides llWebView.
        assertEquals(View.GONE, llWebView.getVisibility());

        // A second tap shows the page again; the back key then hides it without finishing the
        // activity, and no token has been stored.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(View.VISIBLE, llWebView.getVisibility());
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, llWebView.getVisibility());
        assertFalse(login.isFinishing());
        assertNull(PreferenceManagerUtil.getAccessToken(run.app()));
    }

    @Test
    public void withoutNetworkLoginToasts() {
        Activity login = run.android.launch(WHStartingActivity.class);
        ConnectivityManager cm = (ConnectivityManager) run.app()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the click toasts network_error and adds no WebView under
        // llWebView.
        shadowOf(cm).setActiveNetworkInfo(null);

        login.findViewById(R.id.btnLogin).performClick();

        assertEquals(login.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) login.findViewById(R.id.llWebView)).getChildCount());
    }

    @Test
    public void expiredTokenForcesLoginAgain() {
        // A stored token the server treats as expired sends the start back to WHAuthorizeActivity
        // with the expired hint and the login button visible.
        PreferenceManagerUtil.storeWeiboAccessInfo(run.app(), "2.00expired", "86400", AppRun.ZHANG);
        run.android.launch(WHStartingActivity.class);
        run.android.follow(3000);

        Activity top = run.android.top();
        assertTrue(top instanceof WHAuthorizeActivity);
        assertEquals(top.getString(R.string.token_expired_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, top.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void quitThenSignInAsOtherAccountWipesStore() throws Exception {
        run.startSignedIn(AppRun.ZHANG).android.follow(3000);
        Context app = run.app();
        // One call log and one message for LISI are seeded next to the loaded weibos, so the wipe
        // below has something to remove in each store.
        WHCallLog call = new WHCallLog();
        call.uid = Long.parseLong(AppRun.LISI);
        WHCallLogDao.insertWHCallLog(app, call);
        WHMessageLog message = new WHMessageLog();
        message.uid = call.uid;
        message.message = "hi";
        WHMessageLogDao.insertWHMessageLog(app, message);
        assertEquals(1, WHMessageLogDao.queryWHMessageGroups(app).size());
        assertTrue(WHWeiboDao.queryWeiboList(app).size() > 0);

        // home menu: quit
        Activity home = run.android.top();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ViewGroup tracks = (ViewGroup) shadowOf(run.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tracks);
        ListView menu = (ListView) tracks.getChildAt(0);
        // The quit entry sits at position 2, checked by label before the click.
        assertEquals(home.getString(R.string.quit), menu.getAdapter().getItem(2));
        menu.performItemClick(null, 2, 2);
        run.android.follow(1000);
        // After quitting, the token is cleared, home is destroyed and the run's service list is
        // empty.
        assertNull(PreferenceManagerUtil.getAccessToken(app));
        assertTrue(home.isDestroyed());
        assertTrue(run.android.services.isEmpty());

        Activity login = run.android.launch(WHStartingActivity.class);
        assertTrue(login instanceof WHAuthorizeActivity);
        // Signing in as ALICE, a different account, empties every store seeded above, resets the
        // since-id to 0 and stores ALICE's uid.
        signIn(login, "user=Alice&password=alice123&action=login");

        assertEquals(0, WHWeiboDao.queryWeiboList(app).size());
        assertNull(WHFriendDao.getFriendList(app));
        assertEquals(0, WHMessageLogDao.queryWHMessageGroups(app).size());
        assertEquals(0, WHCallLogDao.queryWHCallLogs(app, call.uid, null).size());
        assertEquals(0, PreferenceManagerUtil.getSinceID(app));
        assertEquals(AppRun.ALICE, PreferenceManagerUtil.getUID(app));
    }
}
