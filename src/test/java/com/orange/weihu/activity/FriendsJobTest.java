/*
 * Walks the friend screens reached from home and checks what each shows and which activity each
 * action opens: the friends page with its sort, filters and scroll index, friend search, the
 * select-to-invite screen and the friend detail screen. friendsPage brings one friend online and
 * registers another who stays offline, then signs in and opens the page. Helpers reach the page's
 * own views by climbing to the WHFriendsPage, open QuickAction popups and find rows by their shown
 * name. select and confirm are static and take the AppRun as a parameter. One test binds list
 * adapters directly to check that a recycled row does not keep its earlier friend's picture.
 */
package com.orange.weihu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.orange.weihu.AppRun;
import com.orange.weihu.R;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.util.ImageAsyncLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The friend jobs from the home screen: friends page, search, select to invite, friend detail. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobTest {
    private final AppRun run = new AppRun();

    @After
    public void close() {
        run.close();
    }

    /** Signs uid in (Alice online, Bob with the app but offline) and opens the friends page. */
    private Activity friendsPage(String uid) throws Exception {
        // ALICE is brought fully online through WeiboJobTest.online, while BOB is only registered,
        // so he has the app but stays offline.
        WeiboJobTest.online(AppRun.ALICE);
        AppRun.registerOnPresenceServer(AppRun.BOB);
        // Signs in as the given uid and opens the friends page from the resulting home activity.
        return open(run, run.startSignedIn(uid).android.top());
    }

    private static Activity open(AppRun run, Activity home) {
        home.findViewById(R.id.btnFriend).performClick();
        run.android.follow(500);
        // Returns the home activity itself, since the friends page is a view inside it rather than
        // a new activity.
        return home;
    }

    private static View page(Activity home) {
        View v = home.findViewById(R.id.lvFriendList);
        // Climbs the parents of the friend list until the WHFriendsPage that holds it is reached.
        while (!(v instanceof WHFriendsPage)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Opens a QuickAction menu with its button and taps the entry at position. */
    private static void menu(AppRun run, View button, int position) {
        button.performClick();
        // The popup is the latest one the application has shown, so it is read right after the
        // button click.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The entry list is the first child of the popup's tracks container.
        ListView entries = (ListView) ((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(0);
        shadowOf(entries).performItemClick(position);
        run.android.follow(500);
        // Each tap must also close the popup.
        assertFalse(popup.isShowing());
    }

    private static ArrayList<String> names(ListView list) {
        ArrayList<String> names = new ArrayList<String>();
        // Reads adapter items by position, so the names cover every item, including rows that have
        // no view laid out.
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((WHFriend) list.getItemAtPosition(i)).getScreenName());
        }
        return names;
    }

    private static View row(ListView list, String name) {
        // Only rows laid out as child views are searched, matching on the shown name; a missing
        // row fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.friend_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** From home: the friends page's action menu, "invite". */
    static Activity select(AppRun run, Activity home) {
        // Entry 1 of the friends page menu opens the selection screen.
        menu(run, page(open(run, home)).findViewById(R.id.ivMenu), 1);
        assertTrue(run.android.top() instanceof WHSelectFriendActivity);
        return run.android.top();
    }

    /** Ticks the named friends and taps OK; gives the screen it opens. */
    static Activity confirm(AppRun run, Activity select, String... names) {
        ListView list = (ListView) select.findViewById(R.id.friend_list);
        for (String name : names) {
            // Clicking a row ticks it; a name that is not shown fails inside row.
            row(list, name).performClick();
        }
        select.findViewById(R.id.ok).performClick();
        run.android.follow(500);
        // OK with at least one tick finishes the selection screen, and the screen it started is
        // returned.
        assertTrue(select.isFinishing());
        return run.android.top();
    }

    /** From the friends page: search, typing word. */
    private Activity search(Activity home, String word) {
        // Entry 0 of the page menu opens search; the wait after typing lets the result list
        // update.
        menu(run, page(home).findViewById(R.id.ivMenu), 0);
        Activity search = run.android.top();
        ((EditText) search.findViewById(R.id.search_word)).setText(word);
        run.android.follow(300);
        return search;
    }

    /** Taps a friend on the friends page; gives the detail screen. */
    private Activity detail(Activity home, String name) {
        // Taps the row showing the given name on the home friend list.
        row((ListView) home.findViewById(R.id.lvFriendList), name).performClick();
        run.android.follow(500);
        assertTrue(run.android.top() instanceof WHFriendDetailActivity);
        return run.android.top();
    }

    @Test
    public void friendsPageSortsByPinyinFiltersAndShowsIndex() throws Exception {
        Activity home = friendsPage(AppRun.ZHANG);
        ListView list = (ListView) home.findViewById(R.id.lvFriendList);
        // 李四 sorts between Bob and WeiHu Helper because the order uses its pinyin initial L, which
        // the row's index also shows.
        assertEquals("[Alice, Bob, 李四, WeiHu Helper]", names(list).toString());
        assertEquals("L", ((TextView) row(list, "李四").findViewById(R.id.alpha_index)).getText().toString());
        // ALICE shows both the online mark and the valid mark, while 李四 has no online mark.
        assertEquals(View.VISIBLE, row(list, "Alice").findViewById(R.id.friend_online).getVisibility());
        assertEquals(View.VISIBLE, row(list, "Alice").findViewById(R.id.valid).getVisibility());
        assertEquals(View.GONE, row(list, "李四").findViewById(R.id.friend_online).getVisibility());

        View filter = page(home).findViewById(R.id.btnFriendsMenu);
        // Filter entry 2 keeps online friends only and retitles the page; entry 1 keeps the
        // friends with the app, ALICE and BOB; entry 0 brings back all four.
        menu(run, filter, 2);
        assertEquals("[Alice]", names(list).toString());
        assertEquals(run.app().getString(R.string.on_line_friends), text(home, R.id.tvAllFriends));
        menu(run, filter, 1);
        assertEquals("[Alice, Bob]", names(list).toString());
        menu(run, filter, 0);
        assertEquals(4, list.getCount());

        // The scroll listener is called directly to stand for a touch scroll.
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // With the first visible item at 1 of 4, the top row is BOB's, so the floating index shows
        // B while scrolling.
        scroll.onScroll(list, 1, 3, 4);
        TextView index = (TextView) home.findViewById(R.id.tvIndex);
        assertEquals(View.VISIBLE, index.getVisibility());
        assertEquals("B", index.getText().toString());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Going idle hides the index again.
        assertEquals(View.INVISIBLE, index.getVisibility());
    }

    @Test
    public void searchFindsByHanziAndPinyinAndOpensDetail() throws Exception {
        // Signed in as ALICE, whose friends include 张三, the search is first made with a single
        // hanzi character.
        Activity search = search(friendsPage(AppRun.ALICE), "张");
        ListView result = (ListView) search.findViewById(R.id.search_result);
        assertEquals("[张三]", names(result).toString());
        ((EditText) search.findViewById(R.id.search_word)).setText("zh");
        run.android.follow(300);
        assertEquals("[张三]", names(result).toString());
        assertEquals("1", text(search, R.id.result_count));
        // Tapping the result opens that friend's detail, with name and address.
        shadowOf(result).performItemClick(0);
        run.android.follow(500);
        Activity detail = run.android.top();
        assertEquals("张三", text(detail, R.id.friend_name));
        assertEquals("北京 海淀区", text(detail, R.id.address_text));
    }

    @Test
    public void emptySearchShowsNoMatchAndCancelShowsAll() throws Exception {
        // A word that matches nobody shows the no-match view and hides the result list.
        Activity search = search(friendsPage(AppRun.ZHANG), "xyz");
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_match_result).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.search_result).getVisibility());
        // Clearing the word shows all four friends again.
        search.findViewById(R.id.edit_delete).performClick();
        run.android.follow(300);
        assertEquals(View.GONE, search.findViewById(R.id.no_match_result).getVisibility());
        assertEquals("4", text(search, R.id.result_count));
    }

    @Test
    public void selectOffersFriendsWithoutTheAppAndInvitesTheTicked() throws Exception {
        Activity select = select(run, friendsPage(AppRun.ZHANG));
        // Only two friends are offered, those without the app.
        assertEquals(2, ((ListView) select.findViewById(R.id.friend_list)).getCount());
        // OK with nothing ticked shows a hint toast and leaves the screen open.
        select.findViewById(R.id.ok).performClick();
        assertEquals(run.app().getString(R.string.no_friend_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());

        // Ticking 李四 and confirming opens the invite screen, with exactly that friend in the
        // invite_who extra.
        Activity invite = confirm(run, select, "李四");
        assertTrue(invite instanceof WHWeiboInviteActivity);
        ArrayList<WHFriend> who = invite.getIntent().getParcelableArrayListExtra("invite_who");
        assertEquals(1, who.size());
        assertEquals("李四", who.get(0).getScreenName());
    }

    /** Binds row 0 (its picture not cached) into a new row view, then row 1 into the same view; gives the icon once the first load is over. */
    private ImageView rebound(BaseAdapter adapter) {
        ListView parent = new ListView(run.app());
        // A null convertView makes the adapter create a fresh row, whose icon tag holds the loader
        // started for row 0's picture.
        View row = adapter.getView(0, null, parent);
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        ImageAsyncLoader load = (ImageAsyncLoader) icon.getTag();
        // Row 1 is bound into the same view while that load may still be running.
        adapter.getView(1, row, parent);
        // Waiting for the first loader to finish lets any late result reach the icon before the
        // icon is checked.
        assertTrue(run.until(() -> load.getStatus() == AsyncTask.Status.FINISHED, 5000));
        return icon;
    }

    @Test
    public void recycledRowShowsNoPictureOfItsPreviousFriend() {
        // Called first so that row 0's picture is fetched rather than served from storage, as the
        // rebinding helper expects.
        run.android.freeSpace();
        WHFriend loading = new WHFriend();
        // Row 0 points at an avatar on the test server; row 1 is a WHFriend with no picture set.
        loading.profile_image_url = run.server.base() + "img/avatar/" + AppRun.LISI + ".png";
        ArrayList<WHFriend> friends = new ArrayList<WHFriend>(Arrays.asList(loading, new WHFriend()));
        ImageView select = rebound(new WHSelectFriendListAdapter(run.app(), friends));
        // Both adapters must leave the default photo on the icon, not row 0's avatar.
        assertEquals(R.drawable.photo_default, shadowOf(select.getDrawable()).getCreatedFromResId());
        ImageView search = rebound(new WHSearchFriendListAdapter(run.app(), friends));
        assertEquals(R.drawable.photo_default, shadowOf(search.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void detailOfOnlineFriendOffersMessageAndCall() throws Exception {
        Activity detail = detail(friendsPage(AppRun.ZHANG), "Alice");
        assertEquals("Alice", text(detail, R.id.friend_name));
        assertEquals("上海 徐汇区", text(detail, R.id.address_text));
        assertEquals("Coffee and code.", text(detail, R.id.tvDescription));
        assertEquals("Morning run: 5 km.", text(detail, R.id.detail_text));
        // ALICE's detail shows her profile text, the valid mark and the online status, and hides
        // the invite section.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.valid).getVisibility());
        assertEquals(run.app().getString(R.string.weihu_status_online), text(detail, R.id.friend_online_status));
        assertEquals(View.GONE, detail.findViewById(R.id.llInvite).getVisibility());
        // Message and call each open their own screen; each is finished to get back to the detail
        // before the next tap.
        detail.findViewById(R.id.message).performClick();
        run.android.follow(500);
        assertTrue(run.android.top() instanceof WHMessageLogsActivity);
        run.android.top().finish();
        run.android.follow(500);
        detail.findViewById(R.id.call).performClick();
        run.android.follow(500);
        assertTrue(run.android.top() instanceof WHCallingActivity);
        run.android.top().finish();
        run.android.follow(500);
        // Back returns to the home activity.
        detail.findViewById(R.id.back).performClick();
        run.android.follow(500);
        assertTrue(run.android.top() instanceof WHMainActivity);
    }

    @Test
    public void detailOfFriendWithoutTheAppOffersInvite() throws Exception {
        Activity detail = detail(friendsPage(AppRun.ZHANG), "李四");
        // 李四 shows as unregistered, with message and call hidden and invite offered.
        assertEquals(run.app().getString(R.string.weihu_status_unregistered), text(detail, R.id.friend_online_status));
        assertEquals(View.GONE, detail.findViewById(R.id.message).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.call).getVisibility());
        // Invite opens the invite screen carrying 李四 in invite_who.
        detail.findViewById(R.id.invite).performClick();
        run.android.follow(500);
        Activity invite = run.android.top();
        assertTrue(invite instanceof WHWeiboInviteActivity);
        ArrayList<WHFriend> who = invite.getIntent().getParcelableArrayListExtra("invite_who");
        assertEquals("李四", who.get(0).getScreenName());
    }
}
