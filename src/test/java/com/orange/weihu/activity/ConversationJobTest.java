/*
 * Exercises messaging for the signed-in user: sending and receiving in a conversation, calling
 * from it, the unread-message notification and the screen it opens, and dropping chat from a
 * sender that is no uid. startWithOnline registers friends and logs them in to the relay before
 * sign-in. It then waits for the app's voice client login, and after that for each friend to reach
 * state 2. Incoming chat is pushed through the relay with chat, and stored messages are read back
 * through WHMessageLogDao in time order.
 */
package com.orange.weihu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.GridView;

import com.orange.weihu.AppRun;
import com.orange.weihu.R;
import com.orange.weihu.common.Constants;
import com.orange.weihu.data.WHFriendDao;
import com.orange.weihu.data.WHMessageLog;
import com.orange.weihu.data.WHMessageLogDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Conversations and a message arriving elsewhere, signed in as 张三; the friends
 * chat through the voice relay.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobTest {
    private final AppRun run = new AppRun();

    @After
    public void close() {
        run.close();
    }

    /** Registers the users on the presence server and logs them in to the relay. */
    static void online(String... uids) throws Exception {
        for (String uid : uids) {
            AppRun.registerOnPresenceServer(uid);
            // Each user logs in to the relay with its own uid as the password.
            AppRun.friend("voice/login?uid=" + uid + "&password=" + uid);
        }
    }

    /** Signed in as 张三 once these friends show online. */
    static void startWithOnline(AppRun run, String... friends) throws Exception {
        online(friends);
        run.startSignedIn(AppRun.ZHANG);
        // The voice client must be logged in before friend states are checked; these waits use a
        // limit of 5000, shorter than CallJobTest.WAIT.
        assertTrue(run.until(() -> Constants.VOICE_CLIENT_HASLOGIN, 5000));
        for (String uid : friends) {
            assertTrue(run.until(() -> WHFriendDao.getFriendState(run.app(), Long.parseLong(uid)) == 2, 5000));
        }
    }

    static void chat(String from, String message) throws Exception {
        // The message goes into the URL query without encoding, so callers write spaces as "+":
        // "hello+Zhang" shows on screen as [hello Zhang].
        AppRun.friend("voice/chat?from=" + from + "&to=" + AppRun.ZHANG + "&message=" + message);
    }

    static ArrayList<WHMessageLog> logs(AppRun run, String uid) {
        // Oldest first, so index 0 is the first message exchanged with that friend.
        return WHMessageLogDao.queryWHMessageLogs(run.app(), Long.parseLong(uid), "time asc");
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) run.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the id R.string.notifi_msg; null means none is
        // showing.
        return shadowOf(nm).getNotification(R.string.notifi_msg);
    }

    @Test
    public void conversationSendsShowsRepliesAndCalls() throws Exception {
        startWithOnline(run, AppRun.ALICE);
        GridView grid = run.android.top().findViewById(R.id.gvSnapShots);
        // Opens the conversation through the message button inside Alice's cell of the home grid.
        AppRun.child(grid, "Alice").findViewById(R.id.msg).performClick();
        run.android.follow(1000);
        Activity conversation = run.android.top();
        assertTrue(conversation instanceof WHMessageLogsActivity);

        ((EditText) conversation.findViewById(R.id.etMessage)).setText("hi Alice");
        conversation.findViewById(R.id.btnSend).performClick();
        // The friend must receive event what=3 from this user; %40 is the URL-encoded "@" after
        // the uid.
        assertTrue(run.peerGets(AppRun.ALICE, "what=3&arg1=0&username=" + AppRun.ZHANG + "%40", 5000));
        assertTrue(run.until(() -> !logs(run, AppRun.ALICE).isEmpty(), 2000));
        assertTrue(logs(run, AppRun.ALICE).get(0).getIsSend());
        // The sent text appears in brackets in the screen text that run.android.show renders.
        assertTrue(run.until(() -> run.android.show().contains("[hi Alice]"), 2000));

        chat(AppRun.ALICE, "hello+Zhang");
        assertTrue(run.until(() -> run.android.show().contains("[hello Zhang]"), 5000));
        // The reply is the second stored message and is marked as received, not sent.
        assertFalse(logs(run, AppRun.ALICE).get(1).getIsSend());

        conversation.findViewById(R.id.btnCall).performClick();
        run.android.follow(1000);
        assertTrue(run.android.top() instanceof WHCallingActivity);
        // Calling from the conversation reaches the friend as state 5, with this user's uid in
        // str1.
        assertTrue(run.peerGets(AppRun.ALICE, "what=0&arg1=5&str1=" + AppRun.ZHANG, 5000));
    }

    @Test
    public void oneUnreadMessageNotificationOpensItsConversation() throws Exception {
        startWithOnline(run, AppRun.ALICE);
        chat(AppRun.ALICE, "are+you+there");
        // The notification is posted after the chat arrives, so it is polled.
        assertTrue(run.until(() -> notification() != null, 5000));
        // the home grid refreshed on ACTION_MESSAGE: Alice's cell shows the unread message
        GridView grid = run.android.top().findViewById(R.id.gvSnapShots);
        assertNotNull(AppRun.child(grid, "Alice"));
        assertNotNull(AppRun.find(AppRun.child(grid, "Alice"), "1"));

        // Firing the notification's PendingIntent opens the conversation directly when only one
        // message is unread.
        notification().contentIntent.send();
        run.android.follow(1000);
        assertTrue(run.android.top() instanceof WHMessageLogsActivity);
        assertTrue(run.android.show().matches("WHMessageLogsActivity: \\[Back\\] \\[Alice\\] .*\\[are you there\\].*"));
        // Opening the conversation cancels the notification.
        assertNull(notification());
    }

    @Test
    public void severalUnreadMessagesNotificationOpensMessageRecords() throws Exception {
        startWithOnline(run, AppRun.ALICE, AppRun.BOB);
        chat(AppRun.ALICE, "one");
        chat(AppRun.BOB, "two");
        // Bob's message is sent last, so once it is stored both are; the extra follow lets the
        // notification update.
        assertTrue(run.until(() -> !logs(run, AppRun.BOB).isEmpty(), 5000));
        run.android.follow(500);

        notification().contentIntent.send();
        run.android.follow(1000);
        // With unread messages from two friends, the notification opens the message records
        // instead of a conversation.
        assertTrue(run.android.top() instanceof WHMessageRecordGroupActivity);
        String screen = run.android.show();
        assertTrue(screen, screen.contains("[Bob  (1)]") && screen.contains("[Alice  (1)]"));
    }

    @Test
    public void chatFromSenderWhoIsNoUidIsDropped() throws Exception {
        startWithOnline(run, AppRun.ALICE);
        online("11111");
        // This chat is sent before the real one, so by the time Alice's message is stored the
        // dropped one would have been stored too if it had been accepted.
        AppRun.friend("voice/chat?from=11111&to=" + AppRun.ZHANG + "&message=spam");
        chat(AppRun.ALICE, "real");
        assertTrue(run.until(() -> !logs(run, AppRun.ALICE).isEmpty(), 5000));
        run.android.follow(500);
        ArrayList<?> groups = WHMessageLogDao.queryWHMessageGroups(run.app());
        // Only Alice's conversation group exists.
        assertEquals(1, groups.size());
        assertTrue(logs(run, "11111").isEmpty());
    }
}
