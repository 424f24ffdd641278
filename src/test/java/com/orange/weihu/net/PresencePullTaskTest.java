/*
 * Tests that PresencePullTask.sendHeartbeat writes each friend's presence state into the friend
 * table, with a StubServer on port 9090 for each test. The first test seeds three friends, one
 * registered and logged in, one registered only, and one never registered, and expects states 2, 1
 * and 0. The second test clears the home screen instance and stores the friend only after the
 * presence service is initialized, so the heartbeat has to read the friends from storage.
 */
package com.orange.weihu.net;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.orange.weihu.AppRun;
import com.orange.weihu.activity.WHMainActivity;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.util.PreferenceManagerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PresencePullTaskTest {
    private static final String ME = "1850235592";
    /**
     * ONLINE is registered and logged in through the relay, OFFLINE is registered only, and
     * UNREGISTERED is never registered.
     */
    private static final long ONLINE = 2718281828L;
    private static final long OFFLINE = 3141592653L;
    private static final long UNREGISTERED = 1618033988L;

    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(9090);
    }

    @After
    public void stopServer() {
        server.stop();
    }


    @Test
    public void heartbeatStoresEachFriendsPresence() throws Exception {
        AppRun.registerOnPresenceServer(Long.toString(ONLINE));
        AppRun.registerOnPresenceServer(Long.toString(OFFLINE));
        AppRun.friend("voice/login?uid=" + ONLINE + "&password=" + ONLINE);

        Application app = RuntimeEnvironment.getApplication();
        ArrayList<WHFriend> friends = new ArrayList<WHFriend>();
        // Each friend starts in a state other than the one the server reports.
        long[] uids = { ONLINE, OFFLINE, UNREGISTERED };
        // Each seed differs from the expected result (2, 1, 0), so a heartbeat that wrote nothing
        // would fail every assertion.
        int[] states = { 0, 2, 1 };
        for (int i = 0; i < uids.length; i++) {
            WHFriend f = new WHFriend();
            f.uid = uids[i];
            f.state = states[i];
            f.setScreenName("friend" + i);
            friends.add(f);
        }
        WHFriendDao.insertFriendList(app, friends);
        // Signed in and registered; the home screen has already pulled presence for this uid.
        PreferenceManagerUtil.storeWeiboAccessInfo(app, server.signIn(ME), "86400", ME);
        PreferenceManagerUtil.storeRegisterStatus(app, true);
        PreferenceManagerUtil.savePreUserId(app, ME);
        // Creates the home screen with sign-in and registration already stored, so it does not
        // register again.
        Robolectric.buildActivity(WHMainActivity.class).create();

        new PresencePullTask(ME).sendHeartbeat();

        assertEquals(2, WHFriendDao.getFriend(app, ONLINE).state);
        assertEquals(1, WHFriendDao.getFriend(app, OFFLINE).state);
        assertEquals(0, WHFriendDao.getFriend(app, UNREGISTERED).state);
    }

    @Test
    public void heartbeatWithoutHomeScreenReadsTheStoredFriends() throws Exception {
        AppRun.registerOnPresenceServer(Long.toString(OFFLINE));
        Application app = RuntimeEnvironment.getApplication();
        // Home started the presence service before any friend was stored, then closed.
        AndroidSystemService.getInstance().initialize(app);
        // With no home screen instance left, the friends must come from the database, not from the
        // activity.
        WHMainActivity.instance = null;
        ArrayList<WHFriend> friends = new ArrayList<WHFriend>();
        WHFriend f = new WHFriend();
        f.uid = OFFLINE;
        f.setScreenName("friend");
        friends.add(f);
        WHFriendDao.insertFriendList(app, friends);

        new PresencePullTask(ME).sendHeartbeat();

        assertEquals(1, WHFriendDao.getFriend(app, OFFLINE).state);
    }
}
