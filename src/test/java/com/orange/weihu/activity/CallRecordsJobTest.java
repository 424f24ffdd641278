/*
 * Seeds the signed-in user's call log with four calls to three friends and opens the call records
 * screen from the home menu. The tests then check the grouped records: one row per friend, the
 * missed-calls filter, the long-press dialog, delete and clear-all, search, and picture loading in
 * rebound rows. openRecords runs before every test and leaves the records screen on top with three
 * rows. Each test works from that screen through popup menus and dialogs, and checks results both
 * on screen and in the call log store through WHCallLogDao.
 */
package com.orange.weihu.activity;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.orange.weihu.AppRun;
import com.orange.weihu.R;
import com.orange.weihu.data.WHCallGroup;
import com.orange.weihu.data.WHCallLog;
import com.orange.weihu.data.WHCallLogDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Call records: 张三's calls with Alice, Bob and 李四. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordsJobTest {
    /**
     * Shares the call tests' wait, so both sets of tests give the app the same time.
     */
    private static final long WAIT = CallJobTest.WAIT;
    private final AppRun run = new AppRun();

    @Before
    public void openRecords() throws Exception {
        run.android.freeSpace(); // pictures are cached on storage
        run.startSignedIn(AppRun.ZHANG);
        // Alice: an outgoing call, then a missed one; Bob: an incoming call; 李四: an outgoing call
        log(AppRun.ALICE, 2, 1000);
        log(AppRun.ALICE, 0, 2000);
        log(AppRun.BOB, 1, WAIT);
        log(AppRun.LISI, 2, 4000);
        // The menu key opens a popup whose first entry leads to the call records.
        run.android.top().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        menu(0); // Call records
        // Four logs give three rows because Alice's two calls share one row.
        assertTrue(run.until(() -> records().getCount() == 3, WAIT));
    }

    @After
    public void close() {
        run.close();
    }

    private void log(String uid, int status, long start) {
        // Only uid, status and start time are set; every other field keeps whatever WHCallLog's
        // constructor gives it.
        WHCallLog log = new WHCallLog();
        log.uid = Long.parseLong(uid);
        log.status = status;
        log.starttime = start;
        WHCallLogDao.insertWHCallLog(run.app(), log);
    }

    /** Taps an entry of the open popup menu. */
    private void menu(int position) {
        // Takes the most recent popup the application has shown, so it must be called right after
        // the tap that opens the menu.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The entry list is looked up inside the popup's content and clicked through its shadow,
        // which calls the list's item click listener.
        shadowOf(AppRun.find(popup.getContentView(), ListView.class)).performItemClick(position);
        // Gives any activity started by the entry time to come to the top.
        run.android.follow(1000);
    }

    /**
     * The dialog the activity asked for with showDialog(id). Android builds it through
     * onCreateDialog(id, args), which Robolectric's showDialog skips (it calls onCreateDialog(id)).
     */
    private static Dialog shownDialog(WHCallRecordGroupActivity activity) {
        // Passes null args because only the last shown id is known; the dialog is shown here so
        // its views can be searched.
        Dialog dialog = activity.onCreateDialog(shadowOf(activity).getLastShownDialogId(), null);
        dialog.show();
        return dialog;
    }

    private ListView records() {
        // Always reads from the top activity, so it must not be called while another screen covers
        // the records.
        return (ListView) run.android.top().findViewById(R.id.call_recode_list);
    }

    private String name(ListView list, int position) {
        // Reads the nickname from a row view taken by child index rather than by adapter position.
        return ((TextView) list.getChildAt(position).findViewById(R.id.nickname)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) run.android.top().findViewById(id)).getText().toString();
    }

    @Test
    public void oneRowPerFriendOpensThatFriendsCallLog() {
        ListView list = records();
        // Alice's row comes third, after Bob's and 李四's, whose calls were logged later.
        assertEquals("Alice", name(list, 2));
        // The count covers both of Alice's calls, the outgoing one and the missed one.
        assertEquals("2 calls", ((TextView) list.getChildAt(2).findViewById(R.id.total_call_count)).getText().toString());
        // the row tells of the newest call: Alice's was missed
        assertEquals(R.drawable.call_miss_pic, shadowOf(((ImageView) list.getChildAt(2)
                .findViewById(R.id.last_call_statu)).getDrawable()).getCreatedFromResId());
        // Tapping a row opens that friend's call log, which shows the same total.
        shadowOf(list).performItemClick(2);
        run.android.follow(1000);
        assertTrue(run.android.top() instanceof WHCallLogsActivity);
        assertEquals("Calls with Alice", text(R.id.tvCallLogsTitle));
        assertEquals("2 calls", text(R.id.tvTotalCount));
        // From the call log, the message button opens the conversation for the same user id.
        run.android.top().findViewById(R.id.btnMessage).performClick();
        run.android.follow(1000);
        assertTrue(run.android.top() instanceof WHMessageLogsActivity);
        assertEquals(Long.parseLong(AppRun.ALICE), run.android.top().getIntent().getLongExtra("user_id", 0));
    }

    @Test
    public void missedCallsOnlyGivesTheMissedFriendOnLongPressAndTap() {
        run.android.top().findViewById(R.id.ivMenu).performClick();
        menu(0); // Missed calls
        ListView list = records();
        // Only Alice has a call logged with status 0, so the filtered list has a single row.
        assertEquals(1, list.getCount());
        assertEquals("Alice", name(list, 0));
        list.getChildAt(0).performLongClick();
        // The long press asks for a dialog by id; shownDialog builds and shows it.
        Dialog dialog = shownDialog((WHCallRecordGroupActivity) run.android.top());
        assertNotNull(AppRun.find(dialog.getWindow().getDecorView(), "Alice"));
        ListView options = AppRun.find(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals(4, options.getCount()); // call, message, contact, delete
        shadowOf(options).performItemClick(1); // Send message
        run.android.follow(1000);
        assertTrue(run.android.top() instanceof WHMessageLogsActivity);
        assertEquals(Long.parseLong(AppRun.ALICE), run.android.top().getIntent().getLongExtra("user_id", 0));

        // Finishing the conversation returns to the records screen, which reloads all three rows,
        // so the missed-calls filter is chosen again before the tap.
        run.android.top().finish();
        // back on the records, which reload and drop the filter; it is chosen again
        assertTrue(run.until(() -> run.android.top() instanceof WHCallRecordGroupActivity
                && records().getCount() == 3, WAIT));
        run.android.top().findViewById(R.id.ivMenu).performClick();
        menu(0);
        shadowOf(records()).performItemClick(0);
        run.android.follow(1000);
        assertEquals("Calls with Alice", text(R.id.tvCallLogsTitle));
    }

    @Test
    public void deleteOnAFilteredRowRemovesThatFriendsRow() {
        run.android.top().findViewById(R.id.ivMenu).performClick();
        menu(0); // Missed calls: only Alice
        // The long press is on the filtered list, so the delete must remove the friend behind that
        // row, not whichever friend sits at the same index of the full list.
        records().getChildAt(0).performLongClick();
        Dialog dialog = shownDialog((WHCallRecordGroupActivity) run.android.top());
        shadowOf(AppRun.find(dialog.getWindow().getDecorView(), ListView.class)).performItemClick(3); // Delete call records
        run.android.follow(500);
        ListView list = records();
        // Two rows remain, for the two friends whose calls were kept.
        assertEquals(2, list.getCount());
        assertNull(AppRun.child(list, "Alice"));
        assertNotNull(AppRun.child(list, "李四"));
        // only Alice's calls are gone from the store
        assertTrue(WHCallLogDao.queryWHCallLogs(run.app(), Long.parseLong(AppRun.ALICE), "_id desc").isEmpty());
        // 李四's single call survives the delete.
        assertEquals(1, WHCallLogDao.queryWHCallLogs(run.app(), Long.parseLong(AppRun.LISI), "_id desc").size());
    }

    @Test
    public void aRowReboundWhileItsPictureLoadsShowsItsNewFriend() {
        ListView list = records();
        // Hands the picture URLs of the first two rows to the shared rebinding check, with WAIT as
        // its time limit.
        assertTrue(run.reboundRowKeepsItsNewPicture(list, ((WHCallGroup) list.getItemAtPosition(0)).profile_image_url,
                ((WHCallGroup) list.getItemAtPosition(1)).profile_image_url, WAIT));
    }

    @Test
    public void clearAllEmptiesTheRecords() {
        run.android.top().findViewById(R.id.ivMenu).performClick();
        menu(1); // Clear records
        // Several dialogs may have been shown during the run; only the one asking to clear all
        // call records gets its positive button clicked.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (AppRun.find(d.getWindow().getDecorView(), "Clear all call records?") != null) {
                d.findViewById(R.id.btn_positive).performClick();
            }
        }
        // Lets the list update before it is read.
        run.android.follow(500);
        assertEquals(0, records().getCount());
        // With no records left, the empty-list text becomes visible.
        assertEquals(View.VISIBLE, run.android.top().findViewById(R.id.no_recoder_text).getVisibility());
        // The store is emptied too, not only the screen.
        assertTrue(WHCallLogDao.queryWHCallLogs(run.app(), Long.parseLong(AppRun.ALICE), "_id desc").isEmpty());
    }

    @Test
    public void searchOpensTheFriendTheFilterShows() {
        run.android.top().findViewById(R.id.btn_search).performClick();
        run.android.follow(1000);
        Activity search = run.android.top();
        assertTrue(search instanceof WHSearchCallsActivity);
        ((EditText) search.findViewById(R.id.user_name_text)).setText("ali");
        ListView list = (ListView) search.findViewById(R.id.search_out_call_list);
        // The result is polled because the search list updates after the text change.
        assertTrue(run.until(() -> list.getCount() == 1, WAIT));
        shadowOf(list).performItemClick(0);
        run.android.follow(1000);
        assertEquals("Calls with Alice", text(R.id.tvCallLogsTitle));
    }
}
