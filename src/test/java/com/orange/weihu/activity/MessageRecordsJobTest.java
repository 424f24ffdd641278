/*
 * Drives the message-records screen and the new-message composer end to end through AppRun, which
 * holds the emulated Android side and the servers the app talks to. records() signs in with the
 * given friends online, has each one send a message, and waits until that message is logged before
 * sending the next. It then opens message records from home's menu. The tests filter rows by name,
 * delete in batch or by long press, and write a new message to a picked friend. Each result is
 * checked both in the visible text from run.android.show() and in the stored logs or groups.
 */
package com.orange.weihu.activity;

import static com.orange.weihu.activity.ConversationJobTest.chat;
import static com.orange.weihu.AppRun.child;
import static com.orange.weihu.activity.ConversationJobTest.logs;
import static com.orange.weihu.activity.ConversationJobTest.startWithOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.orange.weihu.AppRun;
import com.orange.weihu.R;
import com.orange.weihu.data.WHMessageGroup;
import com.orange.weihu.data.WHMessageLogDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Message records and a new message, signed in as 张三 with messages received
 * from friends through the voice relay.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRecordsJobTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own AppRun and nothing
     * carries over between tests.
     */
    private final AppRun run = new AppRun();

    @After
    public void close() {
        run.close();
    }

    /** Opens the screen's menu with the menu key and taps its item. */
    private void menu(Activity a, int item) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The menu appears as a popup window. Its ListView is found in the latest popup, and the
        // item is clicked with the same value as position and id; follow(1000) then gives the
        // screen it opens time to start.
        AppRun.find(shadowOf(run.app()).getLatestPopupWindow().getContentView(), ListView.class).performItemClick(null, item, item);
        run.android.follow(1000);
    }

    /** Each friend sends one message, in this order, then home's menu opens message records. */
    private WHMessageRecordGroupActivity records(String... senders) throws Exception {
        startWithOnline(run, senders);
        for (String uid : senders) {
            // Each sender waits up to 5 s for its message to be logged before the next one sends,
            // so messages arrive in argument order; a uid given twice sends two messages from that
            // friend.
            chat(uid, "from+" + uid);
            assertTrue(run.until(() -> !logs(run, uid).isEmpty(), 5000));
        }
        // Item 1 of home's menu is the one these tests use to reach WHMessageRecordGroupActivity.
        menu(run.android.top(), 1);
        return (WHMessageRecordGroupActivity) run.android.top();
    }

    @Test
    public void recordsListFriendsSearchAndBatchDelete() throws Exception {
        // LISI is passed twice, so his group counts 2 and ALICE's counts 1. The pattern expects
        // LISI's row, whose messages came last, before ALICE's row, each with its last message
        // text.
        WHMessageRecordGroupActivity records = records(AppRun.ALICE, AppRun.LISI, AppRun.LISI);
        assertTrue(run.android.show().matches(".*\\[李四  \\(2\\)\\] \\[.*\\] \\[from " + AppRun.LISI
                + "\\] \\[2\\] \\[Alice  \\(1\\)\\] \\[.*\\] \\[from " + AppRun.ALICE + "\\] \\[1\\].*"));

        // On the records screen, menu item 0 opens the name search that the user_name_text field
        // drives.
        menu(records, 0);
        ((EditText) records.findViewById(R.id.user_name_text)).setText("lisi");
        // Typing "lisi" filters the rows; the wait ends once ALICE's row is gone from the shown
        // text.
        assertTrue(run.until(() -> !run.android.show().contains("Alice"), 2000));
        assertTrue(run.android.show().contains("[李四  (2)]"));
        // a message comes in during the search: leaving the search shows it
        chat(AppRun.ALICE, "again");
        assertTrue(run.until(() -> logs(run, AppRun.ALICE).size() == 2, 5000));
        // Gives the new log time to reach the list before the search is left.
        run.android.follow(500);
        records.findViewById(R.id.btn_back_from_search).performClick();
        run.android.follow(500);
        // ALICE's count rising from 1 to 2 shows the full list was reloaded when the search
        // closed.
        assertTrue(run.android.show().contains("[Alice  (2)]"));

        // Menu item 1 enters batch mode; select all, confirm, then the confirmation dialog's
        // positive button starts the delete.
        menu(records, 1);
        records.findViewById(R.id.btn_select_all).performClick();
        records.findViewById(R.id.btn_delete_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // Both the stored groups and the empty-list text are checked, so the delete reached the
        // database as well as the view.
        assertTrue(run.until(() -> WHMessageLogDao.queryWHMessageGroups(run.app()).isEmpty(), 2000));
        assertTrue(run.until(() -> run.android.show().contains("[There are no messages.]"), 2000));
    }

    @Test
    public void longPressDeleteDuringSearchRemovesThatConversation() throws Exception {
        WHMessageRecordGroupActivity records = records(AppRun.BOB, AppRun.ALICE);
        menu(records, 0);
        ((EditText) records.findViewById(R.id.user_name_text)).setText("bob");
        ListView rows = records.findViewById(R.id.message_recode_list);
        // With "bob" typed, only one of the two conversations should remain.
        assertTrue(run.until(() -> rows.getCount() == 1, 2000));

        // The long-press listener is called directly with the first visible row, as a real long
        // press on it would.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        // Robolectric's showDialog calls only onCreateDialog(id); Android calls onCreateDialog(id, args)
        Dialog dialog = records.onCreateDialog(shadowOf(records).getLastShownDialogId(), null);
        dialog.show();
        ListView options = AppRun.find(dialog.getWindow().getDecorView(), ListView.class);
        // The long-press dialog offers four options; index 3 is the one this test expects to
        // delete the whole conversation.
        assertEquals(4, options.getCount());
        options.performItemClick(null, 3, 3);

        assertTrue(run.until(() -> logs(run, AppRun.BOB).isEmpty(), 2000));
        run.android.follow(500);
        // child gives null when no row shows that text.
        assertNull(child(rows, "Bob  (1)"));
        records.findViewById(R.id.btn_back_from_search).performClick();
        run.android.follow(500);
        // After leaving the search, ALICE's row is back but BOB's is not, so the delete removed
        // the conversation itself and did not just hide it from the filter.
        assertNotNull(child(rows, "Alice  (1)"));
        assertNull(child(rows, "Bob  (1)"));
    }

    @Test
    public void aRowReboundWhileItsPictureLoadsShowsItsNewFriend() throws Exception {
        run.android.freeSpace(); // pictures are cached on storage
        WHMessageRecordGroupActivity records = records(AppRun.ALICE, AppRun.LISI);
        ListView list = records.findViewById(R.id.message_recode_list);
        // The first two rows' picture URLs are passed to reboundRowKeepsItsNewPicture, which
        // checks that a row reused for the other friend ends up with that friend's picture.
        assertTrue(run.reboundRowKeepsItsNewPicture(list, ((WHMessageGroup) list.getItemAtPosition(0)).profile_image_url,
                ((WHMessageGroup) list.getItemAtPosition(1)).profile_image_url, 5000));
    }

    @Test
    public void newMessageToPickedFriendStartsConversation() throws Exception {
        // Only AppRun.ALICE is online and no message is sent, so the records screen starts empty.
        startWithOnline(run, AppRun.ALICE);
        menu(run.android.top(), 1);
        run.android.top().findViewById(R.id.btn_new_message).performClick();
        run.android.follow(1000);
        Activity compose = run.android.top();
        assertTrue(compose instanceof WHNewMessageActivity);

        // The add-contact button opens the friend picker, and the wait covers the friend list
        // loading.
        compose.findViewById(R.id.btn_add_contact).performClick();
        run.android.follow(1000);
        ListView friends = run.android.top().findViewById(R.id.lvFriend);
        assertTrue(run.until(() -> child(friends, "Alice") != null, 2000));
        View alice = child(friends, "Alice");
        friends.performItemClick(alice, friends.getPositionForView(alice), 0);
        run.android.follow(1000);
        // Picking a friend returns to the same composer instance and does not start a new one.
        assertTrue(run.android.top() == compose);

        ((EditText) compose.findViewById(R.id.message_edit_text)).setText("new chat");
        compose.findViewById(R.id.btn_send).performClick();
        // Form encoding turns the space into "+", so the peer's request is matched as
        // "message=new+chat".
        assertTrue(run.peerGets(AppRun.ALICE, "message=new+chat", 5000));
        assertTrue(run.until(() -> !logs(run, AppRun.ALICE).isEmpty(), 2000));
        // The shown text must contain ALICE's row followed by the sent text, so the new
        // conversation appears on screen.
        assertTrue(run.until(() -> run.android.show().matches(".*\\[Alice\\] .*\\[new chat\\].*"), 2000));
    }
}
