/*
 * Tests the incoming-call path for the ZHANG account. The @Before hook registers ALICE on the
 * presence server, starts the app signed in and waits for ALICE's stored state to read 1 and then,
 * after ALICE logs in, 2, so every test starts with a caller the app already knows. A call is
 * placed with a voice/call request and the test waits for WHCallInComingActivity. Answers,
 * declines and hang-ups are then checked on the top screen, in the call state ALICE's peer
 * receives, and in the stored call logs and missed-call notification.
 */
package com.orange.weihu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.weihu.AppRun;
import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.data.WHCallLog;
import com.orange.weihu.data.WHCallLogDao;
import com.orange.weihu.data.WHFriendDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Incoming calls: Alice calls 张三 through the voice relay. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest {
    private static final long ALICE = Long.parseLong(AppRun.ALICE);
    /**
     * Reuses CallJobTest's wait, so both call test classes give the relay the same limit.
     */
    private static final long WAIT = CallJobTest.WAIT;
    private final AppRun run = new AppRun();

    @Before
    public void aliceOnline() throws Exception {
        AppRun.registerOnPresenceServer(AppRun.ALICE);
        run.android.freeSpace();
        // the phone's default ringtone
        Settings.System.putString(run.app().getContentResolver(), Settings.System.RINGTONE,
                "content://media/internal/audio/media/1");
        // The ringtone is written before the app starts, and the app starts before ALICE logs in,
        // so the running app sees the state change.
        run.startSignedIn(AppRun.ZHANG);
        // Waiting for 1 first means the later wait for 2 cannot pass on a value stored before the
        // login.
        assertTrue(run.until(() -> WHFriendDao.getFriendState(run.app(), ALICE) == 1, WAIT));
        AppRun.friend("voice/login?uid=" + AppRun.ALICE + "&password=" + AppRun.ALICE);
        assertTrue(run.until(() -> WHFriendDao.getFriendState(run.app(), ALICE) == 2, WAIT));
    }

    @After
    public void close() {
        run.close();
    }

    /** Alice calls; the app opens the incoming-call screen. */
    private Activity aliceCalls() throws Exception {
        // The test waits up to WAIT ms for WHCallInComingActivity to reach the top and returns it.
        AppRun.friend("voice/call?from=" + AppRun.ALICE + "&to=" + AppRun.ZHANG);
        assertTrue(run.until(() -> run.android.top() instanceof WHCallInComingActivity, WAIT));
        return run.android.top();
    }

    private boolean aliceGets(int callState) {
        // Checks that ALICE's peer gets a message with what=0 and the given arg1; the trailing &
        // closes the arg1 value in the expected text.
        return run.peerGets(AppRun.ALICE, "what=0&arg1=" + callState + "&", WAIT);
    }

    private ArrayList<WHCallLog> logs() {
        // Descending _id puts the newest call first, so get(0) is the latest.
        return WHCallLogDao.queryWHCallLogs(run.app(), ALICE, "_id desc");
    }

    private Notification missedCallNotification() {
        NotificationManager nm = (NotificationManager) run.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the id R.string.notifi_call; null means no such notification is showing.
        return shadowOf(nm).getNotification(R.string.notifi_call);
    }

    @Test
    public void acceptOpensTheCallingScreenTalking() throws Exception {
        Activity incoming = aliceCalls();
        assertEquals("Alice", ((TextView) incoming.findViewById(R.id.caller_text)).getText().toString());
        ImageView picture = (ImageView) incoming.findViewById(R.id.icon);
        // The picture is polled until its drawable no longer comes from photo_default.
        assertTrue(run.until(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.photo_default, WAIT));

        // Accepting opens WHCallingActivity, ALICE's peer gets arg1 1, and the status reads In
        // call once connected.
        incoming.findViewById(R.id.btn_positive).performClick();
        run.android.follow(1000);
        Activity calling = run.android.top();
        assertTrue(calling instanceof WHCallingActivity);
        assertTrue(aliceGets(1));
        assertTrue(run.until(() -> "In call".equals(((TextView) calling.findViewById(R.id.tvCallingStatus)).getText().toString()), WAIT));
        assertEquals("Alice", ((TextView) calling.findViewById(R.id.tvFriend)).getText().toString());
    }

    @Test
    public void declineStoresAMissedCall() throws Exception {
        // Declining returns to home, sends ALICE arg1 2 and stores a log with status 0, yet posts
        // no missed-call notification.
        aliceCalls().findViewById(R.id.btn_negative).performClick();
        run.android.follow(500);
        assertTrue(run.android.top() instanceof WHMainActivity);
        assertTrue(aliceGets(2));
        assertTrue(run.until(() -> !logs().isEmpty(), WAIT));
        assertEquals(0, logs().get(0).status);
        assertNull(missedCallNotification());
    }

    @Test
    public void callerHangingUpFirstNotifiesTheMissedCall() throws Exception {
        aliceCalls();
        // ALICE hangs up before any answer, so the app leaves the incoming screen and stores a log
        // with status 0.
        AppRun.friend("voice/hangup?uid=" + AppRun.ALICE);
        assertTrue(run.until(() -> run.android.top() instanceof WHMainActivity, WAIT));
        assertTrue(run.until(() -> !logs().isEmpty(), WAIT));
        assertEquals(0, logs().get(0).status);
        // one unread missed call: the notification opens that friend's call log
        Intent open = shadowOf(missedCallNotification().contentIntent).getSavedIntent();
        assertEquals(WHCallLogsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ALICE, open.getLongExtra(Constants.WH_USER_ID, 0));

        // A second missed call updates the same notification to number 2.
        aliceCalls();
        AppRun.friend("voice/hangup?uid=" + AppRun.ALICE);
        assertTrue(run.until(() -> run.android.top() instanceof WHMainActivity && logs().size() == 2, WAIT));
        // several: it opens the call records
        Notification several = missedCallNotification();
        assertEquals(2, several.number);
        // Sending the PendingIntent directly opens the call records, whose group then reads 2
        // calls.
        several.contentIntent.send();
        run.android.follow(1000);
        assertTrue(run.android.top() instanceof WHCallRecordGroupActivity);
        assertTrue(run.until(() -> AppRun.find(run.android.top().getWindow().getDecorView(), "2 calls") != null, WAIT));
    }

    @Test
    public void missedCallFromSomeoneNotAFriendNotifiesTheCallRecords() throws Exception {
        AppRun.registerOnPresenceServer(AppRun.XIAOMEI);
        AppRun.friend("voice/login?uid=" + AppRun.XIAOMEI + "&password=" + AppRun.XIAOMEI);
        // A single missed call from XIAOMEI gives a notification that opens
        // WHCallRecordGroupActivity, not WHCallLogsActivity as in ALICE's case.
        AppRun.friend("voice/call?from=" + AppRun.XIAOMEI + "&to=" + AppRun.ZHANG);
        assertTrue(run.until(() -> run.android.top() instanceof WHCallInComingActivity, WAIT));
        AppRun.friend("voice/hangup?uid=" + AppRun.XIAOMEI);
        assertTrue(run.until(() -> run.android.top() instanceof WHMainActivity, WAIT));
        Intent open = shadowOf(missedCallNotification().contentIntent).getSavedIntent();
        assertEquals(WHCallRecordGroupActivity.class.getName(), open.getComponent().getClassName());
    }
}
