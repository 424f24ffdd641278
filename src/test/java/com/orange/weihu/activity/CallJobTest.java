/*
 * Drives the signed-in app through placing calls while a friend on the test side answers, declines
 * or hangs up through requests sent with AppRun.friend. Each test checks the calling screen, the
 * audio state, the events the friend's client receives and the call log left behind. Every test
 * first brings its friends online through startWithOnline. Changes that arrive asynchronously are
 * awaited with run.until, and run.android.follow lets queued screen work run before the top
 * activity is read. The shared AppRun is closed after every test.
 */
package com.orange.weihu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.weihu.AppRun;
import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.data.WHCallLog;
import com.orange.weihu.data.WHCallLogDao;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.jni.VoiceClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** Outgoing calls and quick call; the friend answers through the voice relay. */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest {
    /** How long the app and the relay may take; waits end as soon as the app is there. */
    static final long WAIT = 20000;
    /**
     * JUnit makes a fresh test instance for every test method, so each test gets its own AppRun.
     */
    private final AppRun run = new AppRun();

    @After
    public void close() {
        // @After runs whether the test passed or failed, so the run is always closed.
        run.close();
    }

    /** Signed in as 张三, with these friends registered and logged in to the relay. */
    private void startWithOnline(String... friends) throws Exception {
        // Registration comes before sign-in, so the wait below can succeed on the app's presence
        // pull for each friend.
        for (String uid : friends) {
            AppRun.registerOnPresenceServer(uid);
        }
        run.startSignedIn(AppRun.ZHANG);
        for (String uid : friends) {
            // the app's presence pull has seen the friend registered (state 1) before the login
            assertTrue(run.until(() -> state(uid) == 1, WAIT));
            AppRun.friend("voice/login?uid=" + uid + "&password=" + uid);
            // The friend must reach state 2 after the relay login before any call is placed;
            // friends are handled one at a time.
            assertTrue(run.until(() -> state(uid) == 2, WAIT));
        }
    }

    private int state(String uid) {
        // The state is read as the app stored it, keyed by the uid parsed as a long; a non-numeric
        // uid throws NumberFormatException.
        return WHFriendDao.getFriendState(run.app(), Long.parseLong(uid));
    }

    /** Waits until the friend's client has received the event (what=0, arg1=state). */
    private boolean peerGets(String uid, int callState) {
        // The event is matched as a substring ending in "&", so waiting for state 5 does not also
        // match a longer arg1 such as 50.
        return run.peerGets(uid, "what=0&arg1=" + callState + "&", WAIT);
    }

    private String status() {
        // Reads the label of whichever activity is on top, so it is only meaningful while the
        // calling screen is shown.
        return ((TextView) run.android.top().findViewById(R.id.tvCallingStatus)).getText().toString();
    }

    private WHCallLog lastLog(String uid) {
        // Newest entry first by descending _id; null when the friend has no log yet, which is why
        // tests wait for non-null before reading fields.
        ArrayList<WHCallLog> logs = WHCallLogDao.queryWHCallLogs(run.app(), Long.parseLong(uid), "_id desc");
        return logs.isEmpty() ? null : logs.get(0);
    }

    @Test
    public void callFromFriendDetailIsAnsweredAndHungUpHere() throws Exception {
        startWithOnline(AppRun.ALICE);
        Activity home = run.android.top();
        AppRun.child((ListView) home.findViewById(R.id.lvFriendList), "Alice").performClick();
        run.android.follow(1000);
        run.android.top().findViewById(R.id.call).performClick();
        run.android.follow(1000);
        Activity calling = run.android.top();
        assertTrue(calling instanceof WHCallingActivity);
        // The ring-back player is read by reflection from the activity's mMediaPlayer field, so
        // the name must match the field in the activity.
        MediaPlayer ringBack = ReflectionHelpers.getField(calling, "mMediaPlayer");
        assertTrue(ringBack.isLooping() && ringBack.isPlaying());
        // The friend's client must have received call state 5 before the test accepts on the
        // friend's behalf.
        assertTrue(peerGets(AppRun.ALICE, 5));

        AppRun.friend("voice/accept?uid=" + AppRun.ALICE);
        // The accept goes through the relay, so the label changes asynchronously and is polled.
        assertTrue(run.until(() -> "In call".equals(status()), WAIT));
        // Ring-back must stop once the call is connected.
        assertFalse(ringBack.isPlaying());
        calling.findViewById(R.id.llLoud).performClick();
        AudioManager audio = (AudioManager) run.app().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        calling.findViewById(R.id.llSilence).performClick();
        assertTrue(calling.findViewById(R.id.llSilence).isSelected());
        // Lets work queued by the mute toggle run before the hang-up.
        run.android.follow(100);

        calling.findViewById(R.id.btnHandup).performClick();
        run.android.follow(1000);
        assertTrue(calling.isFinishing());
        // After the hang-up the friend receives state 4; the log entry is written asynchronously,
        // so it is awaited before its fields are read.
        assertTrue(peerGets(AppRun.ALICE, 4));
        assertTrue(run.until(() -> lastLog(AppRun.ALICE) != null, WAIT));
        assertEquals(2, lastLog(AppRun.ALICE).status);
        // A duration above zero shows that connected time was counted, unlike the declined call in
        // the next test, whose duration is 0.
        assertTrue(lastLog(AppRun.ALICE).duration > 0);
    }

    @Test
    public void quickCallFiltersOnlineFriendsAndTheCalledFriendDeclines() throws Exception {
        // Both friends are online, so the quick-call list starts with exactly two rows.
        startWithOnline(AppRun.ALICE, AppRun.BOB);
        run.android.top().findViewById(R.id.btnCallFriends).performClick();
        run.android.follow(1000);
        ListView list = (ListView) run.android.top().findViewById(R.id.lvFriendList);
        assertTrue(run.until(() -> list.getCount() == 2, WAIT));
        ((EditText) run.android.top().findViewById(R.id.etMessage)).setText("bo");
        // Typing "bo" narrows the list to Bob's single row, which is then clicked at position 0.
        assertTrue(run.until(() -> list.getCount() == 1, WAIT));
        shadowOf(list).performItemClick(0);
        run.android.follow(1000);
        assertEquals("Bob", ((TextView) run.android.top().findViewById(R.id.tvFriend)).getText().toString());
        // Opening the calling screen for Bob places the call, so his client receives state 5.
        assertTrue(peerGets(AppRun.BOB, 5));

        AppRun.friend("voice/decline?uid=" + AppRun.BOB);
        assertTrue(run.until(() -> "No answer".equals(status()), WAIT));
        assertTrue(run.until(() -> lastLog(AppRun.BOB) != null, WAIT));
        assertEquals(2, lastLog(AppRun.BOB).status);
        // A declined call is logged with the same status as an answered one, but with duration 0.
        assertEquals(0, lastLog(AppRun.BOB).duration);

        // the voice client logs in again (as the keep-alive service does) while the screen is open
        VoiceClient.getInstance().login(AppRun.ZHANG);
        assertTrue(run.until(() -> Constants.VOICE_CLIENT_HASLOGIN, WAIT));
        run.android.follow(500);
        // The label must still read "No answer" after the repeated login, so a re-login must not
        // reset a finished call's screen.
        assertEquals("No answer", status());
    }

    @Test
    public void backBeforeTheCallConnectsEndsAndLogsIt() throws Exception {
        startWithOnline(AppRun.ALICE);
        AppRun.child((ListView) run.android.top().findViewById(R.id.lvFriendList), "Alice").performClick();
        run.android.follow(1000);
        run.android.top().findViewById(R.id.call).performClick();
        // the calling screen is made without running the main looper, so no call state reaches it
        Activity calling = Robolectric.buildActivity(WHCallingActivity.class,
                shadowOf(run.app()).getNextStartedActivity()).create().get();
        // With no call state delivered, back is the first event the screen handles; it must still
        // end the call at the friend and write a log.
        calling.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(calling.isFinishing());
        assertTrue(peerGets(AppRun.ALICE, 4));
        assertTrue(run.until(() -> lastLog(AppRun.ALICE) != null, WAIT));
        assertEquals(2, lastLog(AppRun.ALICE).status);
    }

    @Test
    public void callOpenedLoggedOutIsPlacedAfterLoginAndEndsWhenTheFriendHangsUp() throws Exception {
        startWithOnline(AppRun.ALICE);
        AppRun.child((ListView) run.android.top().findViewById(R.id.lvFriendList), "Alice").performClick();
        run.android.follow(1000);
        // the relay drops 张三's session: the voice client reports it logged out
        AppRun.friend("voice/logout?uid=" + AppRun.ZHANG);
        // The test waits for the app's login flag to clear before tapping call, so the call starts
        // from the logged-out state.
        assertTrue(run.until(() -> !Constants.VOICE_CLIENT_HASLOGIN, WAIT));

        run.android.top().findViewById(R.id.call).performClick();
        run.android.follow(1000);
        // State 5 reaching the friend shows that the call was placed even though it started from
        // the logged-out state.
        assertTrue(peerGets(AppRun.ALICE, 5));
        AppRun.friend("voice/accept?uid=" + AppRun.ALICE);
        assertTrue(run.until(() -> "In call".equals(status()), WAIT));
        AppRun.friend("voice/hangup?uid=" + AppRun.ALICE);
        // A hang-up from the friend's side turns the label to "Call ended".
        assertTrue(run.until(() -> "Call ended".equals(status()), WAIT));
        assertTrue(run.until(() -> lastLog(AppRun.ALICE) != null, WAIT));
        assertEquals(2, lastLog(AppRun.ALICE).status);
    }
}
