/*
 * Drives the signed-in home screen end to end under Robolectric. Each test gets a fresh AppRun and
 * starts the app through it, mostly via home(), which also idles the main looper past the first
 * load. It then clicks views, sends connectivity broadcasts or answers dialogs, and checks the
 * outcome both on screen and in the stored friend, weibo and preference data. Waits on background
 * work go through run.until with a millisecond limit, so a test fails instead of hanging when the
 * app never reaches the state. The @After hook closes the run and puts two static Constants fields
 * back to null and false.
 */
package com.orange.weihu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.weihu.AppRun;
import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.data.WHWeiboDao;
import com.orange.weihu.util.CommonUtil;
import com.orange.weihu.util.PreferenceManagerUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Home jobs: WHMainActivity reached from the launcher signed in, its three pages, the refresh,
 * connectivity broadcasts and the no-SD-card prompt, against the stand-in Weibo and presence
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    /**
     * JUnit builds a new instance for every test method, so each test owns one run, which close()
     * ends after the test.
     */
    private final AppRun run = new AppRun();

    @After
    public void close() {
        run.close();
        // These fields are static and so outlive the run within the same JVM; without this reset a
        // value left by one test or by the app would steer the next test's home logic.
        Constants.PRE_NETWORK = null;
        Constants.WEIBO_UPDATE_COUNT_CHANGE = false;
    }

    /**
     * Starts signed in as uid, follows until the first load's refresh animation stops and lets
     * the welcome view's time pass.
     */
    private Activity home(String uid) {
        Activity home = run.home(uid);
        // idleFor advances the main looper's clock by 3 seconds and runs every task due by then,
        // so delayed posts from startup execute without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        run.android.follow(500);
        // The result is the activity run.home returned, not whatever is on top after following.
        return home;
    }

    private static int imageRes(View image) {
        // Compares by resource id rather than by drawable instance, which lets tests tell the
        // online and offline head images apart.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private Map<Long, Integer> friendStates() {
        // Snapshots the friend table as uid to state, so tests can check both the count and single
        // states after the app's background updates.
        Map<Long, Integer> states = new HashMap<Long, Integer>();
        for (WHFriend f : WHFriendDao.getFriendList(run.app())) {
            states.put(f.uid, f.state);
        }
        return states;
    }

    @Test
    public void homeLoadsFriendsTimelineUserAndPresence() throws Exception {
        // BOB is registered and logged in before the app starts, XIAOMEI only registered and ZHANG
        // neither, which gives the three states asserted below.
        AppRun.registerOnPresenceServer(AppRun.BOB);
        AppRun.friend("voice/login?uid=" + AppRun.BOB + "&password=" + AppRun.BOB);
        AppRun.registerOnPresenceServer(AppRun.XIAOMEI);
        run.android.freeSpace();

        Activity home = home(AppRun.ALICE);
        Context app = run.app();
        WHMainPage main = AppRun.find(home.getWindow().getDecorView(), WHMainPage.class);
        // The load runs in the background, so this polls for up to 5000 ms until both hold at
        // once: the own head shows weihu_online and the avatar is a BitmapDrawable.
        assertTrue(run.until(() -> imageRes(main.findViewById(R.id.online_head)) == R.drawable.weihu_online
                && ((ImageView) main.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable, 5000));

        TextView version = (TextView) home.findViewById(R.id.tvVersion);
        assertEquals("V " + CommonUtil.getVersion(app), version.getText().toString());
        // The label carries the right version text but is no longer on screen once the welcome
        // time has passed.
        assertFalse(version.isShown());
        assertTrue(PreferenceManagerUtil.getRegisterStatus(app));
        Map<Long, Integer> states = friendStates();
        assertEquals(4, states.size()); // Bob, 王小美, 张三 and the helper friend
        assertEquals(Constants.ON_LINE, (int) states.get(Long.parseLong(AppRun.BOB)));
        assertEquals(Constants.OFF_LINE, (int) states.get(Long.parseLong(AppRun.XIAOMEI)));
        assertEquals(Constants.UN_INSTALL, (int) states.get(Long.parseLong(AppRun.ZHANG)));
        assertTrue(states.containsKey(11111L));
        // The same four friends feed both the friend list and the snapshot grid on the main page.
        assertEquals(4, ((AdapterView<?>) home.findViewById(R.id.lvFriendList)).getCount());
        assertEquals(4, ((AdapterView<?>) main.findViewById(R.id.gvSnapShots)).getCount());
        int weibos = WHWeiboDao.queryWeiboList(app).size();
        assertTrue(weibos > 0);
        // The timeline list shows every stored weibo, and the since-id equals the largest stored
        // id, the point after which the next refresh asks for newer posts.
        assertEquals(weibos, ((AdapterView<?>) home.findViewById(R.id.lvWeiboList)).getCount());
        assertEquals(WHWeiboDao.getMaxWeiboId(app), PreferenceManagerUtil.getSinceID(app));
        assertEquals("Alice", ((TextView) main.findViewById(R.id.tvScreenName)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivVerified).getVisibility());
    }

    @Test
    public void refreshLoadsNewWeiboAfterSinceId() throws Exception {
        Activity home = home(AppRun.ZHANG);
        Context app = run.app();
        long since = PreferenceManagerUtil.getSinceID(app);
        assertEquals(WHWeiboDao.getMaxWeiboId(app), since);

        // Bob posts through the Weibo API
        HttpURLConnection post = (HttpURLConnection) new URL(run.server.base()
                + "2/statuses/update.json").openConnection();
        // Requesting output turns the connection into a POST with a form-encoded body; the status
        // mixes Chinese and ASCII so UTF-8 handling is checked end to end.
        post.setDoOutput(true);
        OutputStream out = post.getOutputStream();
        out.write(("access_token=" + run.server.signIn(AppRun.BOB) + "&status="
                + URLEncoder.encode("刚到家 home now", "UTF-8")).getBytes("UTF-8"));
        out.close();
        // Reading the response code completes the request, so the post is on the server before the
        // app refreshes.
        assertEquals(200, post.getResponseCode());

        // Clicking refresh swaps the button for pbFresh at once; the button coming back marks the
        // end of the refresh, waited for up to 15000 ms.
        home.findViewById(R.id.btnRefresh).performClick();
        assertTrue(home.findViewById(R.id.pbFresh).isShown());
        assertTrue(run.until(() -> home.findViewById(R.id.btnRefresh).isShown(), 15000));

        long newest = WHWeiboDao.getMaxWeiboId(app);
        // The new post gets an id above the old since-id, its text is stored as sent, and the
        // since-id moves up to it.
        assertTrue(newest > since);
        assertEquals("刚到家 home now", WHWeiboDao.getWHWeibo(app, newest).content);
        assertEquals(newest, PreferenceManagerUtil.getSinceID(app));
    }

    @Test
    public void failedUserInfoStillEndsTheLoad() {
        // a uid Weibo does not know: the user info (not yet cached) and the friend list fail
        PreferenceManagerUtil.storeWeiboAccessInfo(run.app(), run.server.signIn(AppRun.ZHANG), "86400", "999");
        // Starts from WHStartingActivity instead of home(), so the app reads the access info
        // stored just above; the load counts as ended once btnRefresh is shown again.
        Activity home = run.android.launch(WHStartingActivity.class);
        assertTrue(run.until(() -> home.findViewById(R.id.btnRefresh).isShown(), 15000));
    }

    @Test
    public void offlineRefreshKeepsTheStoredFriends() {
        Activity home = home(AppRun.ZHANG);
        View refresh = home.findViewById(R.id.btnRefresh);
        refresh.performClick(); // online: the fetched list is marked old for the next refresh
        assertTrue(run.until(refresh::isShown, 15000));
        refresh.performClick();
        // the connection drops as the refresh starts, before the friend list is fetched
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The network is removed right after the click; the hidden button shows the second refresh
        // had already started when it dropped.
        assertFalse(refresh.isShown());
        assertTrue(run.until(refresh::isShown, 15000));
        // Once the offline refresh completes, all four friends from the earlier fetch are still
        // stored.
        assertEquals(4, friendStates().size());
    }

    @Test
    public void countChangeFlagWithTheSameCountLeavesWifiRefreshOn() {
        Activity home = home(AppRun.ZHANG);
        Constants.WEIBO_UPDATE_COUNT_CHANGE = true; // the stored count equals the old one
        // Opening and finishing another activity sends home through pause and resume, so whatever
        // home does on coming back to the front runs with the flag set.
        home.startActivity(new Intent(home, WHAboutActivity.class));
        run.android.follow(500);
        run.android.top().finish();
        run.android.follow(500);
        // Confirms home is on top again before the Wi-Fi broadcast is checked against it.
        assertSame(home, run.android.top());
        wifiRefreshes(home);
    }

    @Test
    public void buttonsAndEdgeHandlesMoveBetweenPages() {
        Activity home = home(AppRun.ZHANG);
        WHSlippingPageContainer pages = AppRun.find(home.getWindow().getDecorView(), WHSlippingPageContainer.class);
        WHMainPage main = AppRun.find(pages, WHMainPage.class);

        // Each click on btnWeibo toggles the weibo page; 500 ms of looper time lets the page
        // movement finish before its state is read.
        main.findViewById(R.id.btnWeibo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(pages.isWeiboPageOpen());
        main.findViewById(R.id.btnWeibo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(pages.isWeiboPageOpen());

        // drag the right edge handle across to the left
        int w = pages.getWidth();
        // The drag starts 5 px inside the right edge, makes a 1 px move and then jumps to x=20, so
        // it covers almost the whole width before release; all four events share down time t.
        int y = pages.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w - 6, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 20, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 20, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(pages.isFriendPageOpen());
        // Opening the friends page also leaves WHFriendsPage visible.
        assertEquals(View.VISIBLE, AppRun.find(pages, WHFriendsPage.class).getVisibility());

        // btnFriend on the main page closes the friends page opened by the drag.
        main.findViewById(R.id.btnFriend).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(pages.isFriendPageOpen());
    }

    /** Wi-Fi with the Wi-Fi update setting on (the default) refreshes the timeline. */
    private void wifiRefreshes(Activity home) {
        // The broadcast carries a connected Wi-Fi NetworkInfo in EXTRA_NETWORK_INFO; idle() runs
        // the receiver on the main looper, so pbFresh can be checked straight after.
        connectivity(new Intent().putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                connected(ConnectivityManager.TYPE_WIFI, "WIFI")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.findViewById(R.id.pbFresh).isShown());
        assertTrue(run.until(() -> home.findViewById(R.id.btnRefresh).isShown(), 15000));
    }

    private void connectivity(Intent change) {
        // Every broadcast sent here gets CONNECTIVITY_ACTION, so callers only add the extras.
        run.app().sendBroadcast(change.setAction(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static NetworkInfo connected(int type, String typeName) {
        // Builds a connected, available NetworkInfo of the given type with subtype 0.
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        // The type name field is private, so it is set by reflection to the value getTypeName()
        // will return to a receiver.
        ReflectionHelpers.setField(ni, "mTypeName", typeName);
        return ni;
    }

    @Test
    public void connectivityLossDropsVoiceClientAndReturnLogsIn() throws Exception {
        AppRun.registerOnPresenceServer(AppRun.BOB);
        AppRun.friend("voice/login?uid=" + AppRun.BOB + "&password=" + AppRun.BOB);
        Activity home = home(AppRun.ZHANG);
        // Holds the main page's own head image, the one read by imageRes below.
        View online = AppRun.find(home.getWindow().getDecorView(), WHMainPage.class).findViewById(R.id.online_head);
        assertTrue(run.until(() -> imageRes(online) == R.drawable.weihu_online, 5000));
        assertEquals(Constants.ON_LINE, (int) friendStates().get(Long.parseLong(AppRun.BOB)));

        // EXTRA_NO_CONNECTIVITY set to true reports that no network is left.
        connectivity(new Intent().putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        run.android.follow(1000);
        // After the loss BOB is stored offline, the head shows weihu_outline, and BOB's peer
        // receives a message naming ZHANG within 3000 ms.
        assertEquals(Constants.OFF_LINE, (int) friendStates().get(Long.parseLong(AppRun.BOB)));
        assertEquals(R.drawable.weihu_outline, imageRes(online));
        assertTrue(run.peerGets(AppRun.BOB, "what=4&arg1=1&str1=" + AppRun.ZHANG, 3000));

        // A mobile connection coming back turns the head online again without restarting the
        // activity.
        connectivity(new Intent().putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                connected(ConnectivityManager.TYPE_MOBILE, "MOBILE")));
        assertTrue(run.until(() -> imageRes(online) == R.drawable.weihu_online, 5000));

        // A Wi-Fi broadcast still starts a refresh, so the receiver keeps working after the loss.
        wifiRefreshes(home);
    }

    @Test
    public void noSdCardPromptsUntilNeverPromptIsTicked() {
        // External storage is reported unmounted before the start, which makes home show the
        // no-SD-card prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity home = home(AppRun.ZHANG);
        assertTrue(run.until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.without_sdcard_hint),
                ((TextView) prompt.findViewById(R.id.dialog_content)).getText().toString());

        // Tapping llCheck stores the never-prompt preference at once, before the dialog is closed.
        prompt.findViewById(R.id.llCheck).performClick();
        assertTrue(PreferenceManagerUtil.getNoSdcardNoPrompt(home));

        prompt.findViewById(R.id.btn_positive).performClick();
        home.finish();
        run.android.follow(1000);
        // Clears the latest dialog, so the null check below only sees dialogs from the second
        // start; storage is still unmounted then, so the missing prompt follows from the stored
        // preference alone.
        ShadowDialog.reset();
        home(AppRun.ZHANG);
        run.android.follow(1000);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
