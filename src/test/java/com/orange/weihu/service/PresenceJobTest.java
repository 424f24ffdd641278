/*
 * End-to-end tests of friends' presence through AppRun. Setup registers ALICE and BOB on the
 * presence server, starts the app signed in as ZHANG, and waits until the presence pull stores
 * both as state 1. The tests log friends in and out, or accept a call, through the relay, then
 * poll the friend table, the presence icon on the friends page, the quick-call list, and
 * WHCallingActivity's status and call log. Every condition is polled for at most WAIT
 * milliseconds.
 */
package com.orange.weihu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.weihu.AppRun;
import com.orange.weihu.R;
import com.orange.weihu.activity.WHCallingActivity;
import com.orange.weihu.data.WHCallLogDao;
import com.orange.weihu.data.WHFriendDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A friend's presence: the friend logs in and out through the voice relay. */
@RunWith(RobolectricTestRunner.class)
public class PresenceJobTest {
    /**
     * Presence changes reach the app asynchronously through the relay and the pull, so each
     * condition gets up to 20 s.
     */
    private static final long WAIT = 20000;
    private final AppRun run = new AppRun();

    @Before
    public void start() throws Exception {
        // Registered but not logged in, which the app stores as state 1.
        for (String uid : new String[] {AppRun.ALICE, AppRun.BOB}) {
            AppRun.registerOnPresenceServer(uid);
        }
        run.startSignedIn(AppRun.ZHANG);
        // the app's presence pull finds both registered and offline
        assertTrue(run.until(() -> state(AppRun.ALICE) == 1 && state(AppRun.BOB) == 1, WAIT));
    }

    @After
    public void close() {
        run.close();
    }

    private int state(String uid) {
        // Reads the stored state, not what the page shows.
        return WHFriendDao.getFriendState(run.app(), Long.parseLong(uid));
    }

    /** The presence icon of the friend's row on the friends page. */
    private int icon(String name) {
        // Only rows currently laid out as children are searched. A missing row yields 0, which
        // matches no drawable id, so until keeps polling.
        ListView list = (ListView) run.android.top().findViewById(R.id.lvFriendList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.friend_name)).getText().toString())) {
                ImageView online = (ImageView) list.getChildAt(i).findViewById(R.id.friend_online);
                // The shadow reports the resource id the drawable was created from, so it can be
                // compared with R.drawable ids.
                return shadowOf(online.getDrawable()).getCreatedFromResId();
            }
        }
        return 0;
    }

    @Test
    public void friendLoggingInAndOutChangesItsState() throws Exception {
        // Waits first for the list to show Bob's offline icon, then changes his state.
        assertTrue(run.until(() -> icon("Bob") == R.drawable.weihu_outline, WAIT));
        AppRun.friend("voice/login?uid=" + AppRun.BOB + "&password=" + AppRun.BOB);
        assertTrue(run.until(() -> state(AppRun.BOB) == 2, WAIT));
        assertTrue(run.until(() -> icon("Bob") == R.drawable.weihu_online, WAIT));

        AppRun.friend("voice/logout?uid=" + AppRun.BOB);
        assertTrue(run.until(() -> state(AppRun.BOB) == 1, WAIT));
        assertTrue(run.until(() -> icon("Bob") == R.drawable.weihu_outline, WAIT));

        // nobody is online now: quick call shows its hint
        run.android.top().findViewById(R.id.btnCallFriends).performClick();
        // The quick-call list shows only online friends; with nobody online it is empty and
        // tvNoData is visible.
        run.android.follow(1000);
        assertEquals(0, ((ListView) run.android.top().findViewById(R.id.lvFriendList)).getCount());
        assertEquals(View.VISIBLE, run.android.top().findViewById(R.id.tvNoData).getVisibility());
    }

    @Test
    public void friendGoingOfflineEndsTheCallWithThem() throws Exception {
        AppRun.friend("voice/login?uid=" + AppRun.ALICE + "&password=" + AppRun.ALICE);
        assertTrue(run.until(() -> state(AppRun.ALICE) == 2, WAIT));
        run.android.top().findViewById(R.id.btnCallFriends).performClick();
        run.android.follow(1000);
        ListView online = (ListView) run.android.top().findViewById(R.id.lvFriendList);
        // Only Alice is online, so the list should hold exactly one row.
        assertTrue(run.until(() -> online.getCount() == 1, WAIT));
        shadowOf(online).performItemClick(0);
        assertTrue(run.until(() -> run.android.top() instanceof WHCallingActivity, WAIT));
        TextView status = (TextView) run.android.top().findViewById(R.id.tvCallingStatus);
        assertTrue(run.until(() -> "Calling…".equals(status.getText().toString()), WAIT));
        // Alice accepting through the relay moves the status from "Calling…" to "In call".
        AppRun.friend("voice/accept?uid=" + AppRun.ALICE);
        assertTrue(run.until(() -> "In call".equals(status.getText().toString()), WAIT));

        // Alice logging out mid-call must end the call on screen and set her stored state back to
        // 1.
        AppRun.friend("voice/logout?uid=" + AppRun.ALICE);
        assertTrue(run.until(() -> "Call ended".equals(status.getText().toString()), WAIT));
        assertTrue(run.until(() -> state(AppRun.ALICE) == 1, WAIT));
        // The call log is written asynchronously, so the test waits for an entry before reading
        // its status.
        assertTrue(run.until(() -> !WHCallLogDao.queryWHCallLogs(run.app(), Long.parseLong(AppRun.ALICE), null).isEmpty(), WAIT));
        assertEquals(2, WHCallLogDao.queryWHCallLogs(run.app(), Long.parseLong(AppRun.ALICE), null).get(0).status);
    }
}
