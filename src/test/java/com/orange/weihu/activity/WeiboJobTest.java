/*
 * Drives the weibo features reached from home through AppRun, signed in as AppRun.ZHANG with
 * AppRun.ALICE online. The features are the timeline list, the detail pager and its swipes, read
 * marks, invite, message and call buttons, the GIF dialog, still pictures, reposts and invites.
 * timeline() prepares the friend, storage and page, and row() scrolls the list to a weibo. open()
 * taps that row and returns the pager, page() reads the shown carousel child, and swipeLeft
 * replays a fling frame by frame. Results are checked on screen, in the WHProvider weibo table and
 * on the server, through ZHANG's friends timeline read with Weibo.getInstance().
 */
package com.orange.weihu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.component.gif.GifView;
import com.orange.weihu.AppRun;
import com.orange.weihu.R;
import com.orange.weihu.component.HoriCarousel;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHProvider;
import com.orange.weihu.data.WHWeibo;
import com.orange.weihu.net.WeiboImpl;
import com.orange.weihu.util.ImageUtil;
import com.orange.weihu.util.PreferenceManagerUtil;
import com.weibo.net.Weibo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The weibo jobs from the home screen: timeline, detail pager, GIF, repost, invite. */
@RunWith(RobolectricTestRunner.class)
public class WeiboJobTest {
    private final AppRun run = new AppRun();

    @After
    public void close() {
        run.close();
    }

    /** The friend uid installs the app, befriends 张三 on the presence server and goes online. */
    static void online(String uid) throws Exception {
        // The host defaults to loopback and must be the same host the app uses, since it is part
        // of each jid.
        String host = System.getProperty("weihu.host", "127.0.0.1");
        // Registers the friend on the presence server and adds AppRun.ZHANG to that friend's
        // roster, so ZHANG sees the friend as a WeiHu user.
        AppRun.registerOnPresenceServer(uid);
        AppRun.friend("plugins/presence/roster?req_jid=" + uid + "@" + host + "&jids=" + AppRun.ZHANG + "@" + host + ",");
        // The voice login uses the uid as its password, which is what makes the friend show as
        // online.
        AppRun.friend("voice/login?uid=" + uid + "&password=" + uid);
    }

    /** Signs 张三 in (Alice online) and opens the timeline page from home. */
    private Activity timeline() throws Exception {
        online(AppRun.ALICE);
        // Frees storage so downloaded pictures can be cached, which the picture checks depend on.
        run.android.freeSpace();
        Activity home = run.home(AppRun.ZHANG);
        // The timeline opens inside home, so home is the activity returned.
        home.findViewById(R.id.btnWeibo).performClick();
        run.android.follow(500);
        return home;
    }

    private void await(BooleanSupplier done) {
        assertTrue(run.until(done, 5000));
    }

    /** Scrolls the timeline to the weibo with this text and gives its row. */
    private static View row(ListView list, String content) {
        // A ListView only has child views for rows near the selection, so each position is
        // selected and laid out in turn before the visible children are searched. If no row
        // matches, an AssertionError is thrown.
        for (int n = 0; n < list.getCount(); n++) {
            list.setSelection(n);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (content.equals(text(list.getChildAt(i), R.id.last_weibo_content))) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + content);
    }

    /** Taps the timeline row of the weibo with this text; gives the detail pager. */
    private Activity open(Activity home, String content) {
        row((ListView) home.findViewById(R.id.lvWeiboList), content).performClick();
        run.android.follow(1000);
        assertTrue(run.android.top() instanceof WHWeiboDetailsPaperActivity);
        return run.android.top();
    }

    /** The weibo the pager shows. */
    private static View page(Activity pager) {
        // Index 1 is taken as the shown page, so it must be read again after each swipe.
        return ((HoriCarousel) pager.findViewById(R.id.carousel)).getChildAt(1);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A finger moving left across the carousel: the next (older) weibo. */
    private void swipeLeft(Activity pager) {
        View carousel = pager.findViewById(R.id.carousel);
        long t = SystemClock.uptimeMillis();
        // DOWN at x 300, then ten MOVEs 28 px apart every 10 ms down to x 20, then UP at 110 ms:
        // 280 px in about 0.1 s, a fast leftward fling.
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int i = 1; i <= 10; i++) {
            carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - 28 * i, 200, 0));
        }
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 20, 200, 0));
        // the fling's animation, frame by frame
        View screen = (View) carousel.getParent();
        // Sixty 16 ms steps, about 1 s, each advancing the looper and drawing the screen, so an
        // animation that moves on during draws finishes.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
        run.android.follow(300);
    }

    private boolean read(String id) {
        // The id is written into the selection, and moveToFirst is true only when that weibo is
        // stored with readed=1.
        Cursor c = run.app().getContentResolver().query(WHProvider.URI_WEIBO, null, "id=" + id + " and readed=1", null, null);
        boolean read = c.moveToFirst();
        c.close();
        return read;
    }

    /** 张三's newest statuses on the server, as his timeline gives them. */
    private ArrayList<WHWeibo> newestOnServer(int count) throws Exception {
        String token = PreferenceManagerUtil.getAccessToken(run.app());
        // Reads the signed-in user's friends timeline from the server with the stored token; index
        // 0 is the newest status.
        return WeiboImpl.getWeiboList(Weibo.getInstance().getFriendsTimeline(run.app(), token, "0", "0", count + "", "1"));
    }

    private String string(int id) {
        return run.app().getString(id);
    }

    private static String url(String path) {
        return "http://" + System.getProperty("weihu.host", "127.0.0.1") + ":9090/img/" + path;
    }

    @Test
    public void timelineListsStoredWeibosAndHighlightsTheLastShown() throws Exception {
        Activity home = timeline();
        ListView list = (ListView) home.findViewById(R.id.lvWeiboList);
        // The timeline starts with 11 stored weibos, newest first.
        assertEquals(11, list.getCount());
        View newest = list.getChildAt(0);
        assertEquals("李四", text(newest, R.id.nickname));
        assertEquals("有人一起打球吗？", text(newest, R.id.last_weibo_content));
        assertEquals("June. 2", text(newest, R.id.last_weibo_time));
        View retweet = row(list, "太可爱了！So cute");
        assertEquals("王小美: 我家的猫会跳舞", text(retweet, R.id.retweet_text));
        // Waits for the thumbnail to reach WHMainActivity's cache; assertSame then checks the row
        // shows that very bitmap and not a copy.
        await(() -> WHMainActivity.getBitmapFromCache(url("thumbnail/cat.gif")) != null);
        assertSame(WHMainActivity.getBitmapFromCache(url("thumbnail/cat.gif")),
                ((BitmapDrawable) ((ImageView) retweet.findViewById(R.id.icon)).getDrawable()).getBitmap());
        assertEquals("早上好！今天北京天气不错。", text(row(list, "早上好！今天北京天气不错。"), R.id.last_weibo_content));

        Activity pager = open(home, "Lunch time. Anyone up for noodles?");
        assertEquals("Lunch time. Anyone up for noodles?", text(page(pager), R.id.detail_text));
        // One swipe moves the pager to the next older weibo, so the last one shown differs from
        // the one opened.
        swipeLeft(pager);
        pager.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run.android.follow(1000);
        assertSame(home, run.android.top());
        // After back, the weibo last shown in the pager is highlighted and the opened one is back
        // to grey, so the highlight follows the last page shown.
        assertEquals(home.getResources().getColor(R.color.weibo_item_highlight_text),
                ((TextView) row(list, "The sea at Qingdao 青岛的海").findViewById(R.id.last_weibo_content)).getCurrentTextColor());
        assertEquals(home.getResources().getColor(R.color.text_gray_color),
                ((TextView) row(list, "Lunch time. Anyone up for noodles?").findViewById(R.id.last_weibo_content)).getCurrentTextColor());
    }

    @Test
    public void pagerSwipesMarksEachShownWeiboReadAndReachesItsAuthor() throws Exception {
        Activity pager = open(timeline(), "有人一起打球吗？");
        // Opening a weibo marks it read in the provider at once.
        assertTrue(read("3450000000000012"));
        // 李四 has no app: invite him
        assertEquals(string(R.string.weihu_status_unregistered), text(page(pager), R.id.user_status_text));
        page(pager).findViewById(R.id.invite).performClick();
        run.android.follow(500);
        // The invite screen receives the author as the first WHFriend in "invite_who".
        ArrayList<WHFriend> who = run.android.top().getIntent().getParcelableArrayListExtra("invite_who");
        assertEquals("李四", who.get(0).getScreenName());
        run.android.top().findViewById(R.id.btn_return).performClick();
        run.android.follow(500);

        swipeLeft(pager);
        swipeLeft(pager);
        swipeLeft(pager);
        View alice = page(pager);
        assertEquals("Morning run: 5 km.", text(alice, R.id.detail_text));
        assertEquals("2012-06-02 08:30", text(alice, R.id.date_time));
        // Three swipes show three more weibos, ids 11, 10 and 9; together with the first, all four
        // are read, while id 8, never shown, is not.
        assertTrue(read("3450000000000011") && read("3450000000000010") && read("3450000000000009"));
        assertFalse(read("3450000000000008"));

        assertEquals(string(R.string.weihu_status_online), text(alice, R.id.user_status_text));
        alice.findViewById(R.id.btn_message).performClick();
        run.android.follow(500);
        assertTrue(run.android.top() instanceof WHMessageLogsActivity);
        // The message screen gets the author's uid as a long "user_id" extra.
        assertEquals(Long.parseLong(AppRun.ALICE), run.android.top().getIntent().getLongExtra("user_id", 0));
        // Finishing the message screen returns to the pager, so the same page's call button can be
        // tested.
        run.android.top().finish();
        run.android.follow(500);
        alice.findViewById(R.id.btn_call).performClick();
        run.android.follow(500);
        assertTrue(run.android.top() instanceof WHCallingActivity);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gifPlaysUntilATouchAndADamagedFileToasts() throws Exception {
        View page = page(open(timeline(), "太可爱了！So cute"));
        // The GIF hint shows on a page whose picture is a GIF.
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivGifHint).getVisibility());
        File gif = ImageUtil.get(url("large/cat.gif"));
        // The large GIF is downloaded to the file ImageUtil.get gives for its URL; the tap needs
        // that file to exist.
        await(gif::exists);
        page.findViewById(R.id.detail_image).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WHWeiboDetailPanel.UnTouchDialog);
        assertTrue(dialog.isShowing());
        GifView view = (GifView) dialog.findViewById(R.id.gifView);
        // A non-zero centre pixel means a frame has been drawn.
        await(() -> drawn(view) != 0);
        long t = SystemClock.uptimeMillis();
        // Any touch on the dialog closes it, and afterwards the view draws nothing.
        dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        run.android.follow(100);
        assertFalse(dialog.isShowing());
        assertEquals(0, drawn(view));

        // With the file deleted, the tap shows the file_destroyed toast, and getLatestDialog
        // staying the same shows no new dialog opened.
        assertTrue(gif.delete());
        page.findViewById(R.id.detail_image).performClick();
        assertEquals(string(R.string.file_destroyed), ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /** The colour the view draws at its centre, at 16 x 16. */
    private static int drawn(View v) {
        // Measures and lays the view out at 16 x 16 so it draws; the centre pixel is (8, 8).
        v.measure(View.MeasureSpec.makeMeasureSpec(16, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(16, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 16, 16);
        Bitmap shot = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        return shot.getPixel(8, 8);
    }

    @Test
    public void stillPictureShowsWithoutGifMarkAndOpensNothing() throws Exception {
        View page = page(open(timeline(), "The sea at Qingdao 青岛的海"));
        ImageView picture = (ImageView) page.findViewById(R.id.detail_image);
        // The picture's container turns visible once the picture has loaded.
        await(() -> ((View) picture.getParent()).getVisibility() == View.VISIBLE);
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, page.findViewById(R.id.ivGifHint).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        picture.performClick();
        // A still picture opens no dialog, so the latest dialog stays the one from before the tap.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void retweetWithoutPictureShowsAvatarAndNoPicture() throws Exception {
        // ALICE reposts weibo 3450000000000004 before the timeline loads, so the repost is the
        // newest row.
        Weibo.getInstance().repostWeibo(run.app(), run.server.signIn(AppRun.ALICE), 3450000000000004L, "Count me in", 0);
        Activity home = timeline();
        View row = ((ListView) home.findViewById(R.id.lvWeiboList)).getChildAt(0);
        assertEquals("Count me in", text(row, R.id.last_weibo_content));
        assertEquals("Bob: Lunch time. Anyone up for noodles?", text(row, R.id.retweet_text));
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        await(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);
        // The 50 px width matches ALICE's avatar, so the row shows the author's avatar because the
        // reposted weibo has no picture.
        assertEquals(50, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth()); // Alice's avatar

        View page = page(open(home, "Count me in"));
        assertEquals("Bob: Lunch time. Anyone up for noodles?", text(page, R.id.retweet_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.retweet_text).getVisibility());
        // With no picture, the image container is gone and only the retweet text shows.
        assertEquals(View.GONE, ((View) page.findViewById(R.id.detail_image).getParent()).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ivGifHint).getVisibility());
    }

    @Test
    public void repostSendsTheOriginalAndCloses() throws Exception {
        Activity pager = open(timeline(), "太可爱了！So cute");
        pager.findViewById(R.id.btn_transmit).performClick();
        run.android.follow(500);
        Activity repost = run.android.top();
        EditText text = (EditText) repost.findViewById(R.id.invite_edit);
        // The repost text is prefilled as "//@" plus the author, a colon and the original text.
        assertEquals("//@Alice:太可爱了！So cute", text.getText().toString());
        TextView left = (TextView) repost.findViewById(R.id.charater_text);
        // The 21 prefilled characters leave 119, which fits a 140-character limit; appending 3
        // more characters leaves 116.
        assertEquals("119", left.getText().toString());
        text.append(" 喜欢");
        assertEquals("116", left.getText().toString());
        repost.findViewById(R.id.btn_confirm).performClick();
        await(repost::isFinishing);
        assertEquals(string(R.string.repost_success), ShadowToast.getTextOfLatestToast());
        WHWeibo posted = newestOnServer(1).get(0);
        assertEquals("//@Alice:太可爱了！So cute 喜欢", posted.content);
        // The posted weibo's retweeted id is the original weibo's, 3450000000000003.
        assertEquals(3450000000000003L, posted.retweeted.id);
    }

    @Test
    public void repeatedRepostToastsContentIsRepeat() throws Exception {
        Activity pager = open(timeline(), "太可爱了！So cute");
        // Posting the same text first makes the server reject the repost as a repeat.
        Weibo.getInstance().sendWeibo(run.app(), PreferenceManagerUtil.getAccessToken(run.app()), "//@Alice:太可爱了！So cute");
        pager.findViewById(R.id.btn_transmit).performClick();
        run.android.follow(500);
        Activity repost = run.android.top();
        repost.findViewById(R.id.btn_confirm).performClick();
        await(() -> ShadowToast.showedToast(string(R.string.repost_faild)));
        assertTrue(ShadowToast.showedToast(string(R.string.content_is_repeat)));
        // After the failure, the repost screen stays on top and open, so the text can be edited
        // and sent again.
        assertSame(repost, run.android.top());
        assertFalse(repost.isFinishing());
    }

    @Test
    public void invitePostsAsManyWeibosAsTheMentionsNeed() throws Exception {
        Activity home = run.startSignedIn(AppRun.ZHANG).android.top();
        Activity invite = FriendsJobTest.confirm(run, FriendsJobTest.select(run, home), "WeiHu Helper", "李四");
        // 11 + 114 = 125 characters. The two mentions add 14 and 4 characters, so together they
        // make 143, over 140, while each alone fits; so one weibo is posted per mention.
        String content = "Try WeiHu! " + "x".repeat(114);
        ((EditText) invite.findViewById(R.id.invite_edit)).setText(content);
        invite.findViewById(R.id.btn_confirm).performClick();
        await(invite::isFinishing);
        assertEquals(string(R.string.invite_success), ShadowToast.getTextOfLatestToast());
        // Stored after success: the mention of the last weibo posted.
        assertEquals("@李四 ", PreferenceManagerUtil.getLastInviteFriends(run.app()));
        ArrayList<WHWeibo> posts = newestOnServer(2);
        // Newest first, so the post with the second mention comes before the first.
        assertEquals("@李四 " + content, posts.get(0).content);
        assertEquals("@WeiHu Helper " + content, posts.get(1).content);
    }

    @Test
    public void inviteTooLongForItsMentionPostsNoWeiboWithoutOne() throws Exception {
        Activity home = run.startSignedIn(AppRun.ZHANG).android.top();
        Activity invite = FriendsJobTest.confirm(run, FriendsJobTest.select(run, home), "李四");
        // 11 + 127 = 138 characters, so adding the 4-character mention gives 142, over 140.
        String content = "Try WeiHu! " + "x".repeat(127); // 138 characters: "@李四 " does not fit
        ((EditText) invite.findViewById(R.id.invite_edit)).setText(content);
        invite.findViewById(R.id.btn_confirm).performClick();
        await(invite::isFinishing);
        ArrayList<WHWeibo> posts = newestOnServer(2);
        assertEquals("@李四 " + content, posts.get(0).content);
        // The second newest post is not the bare content, so the text was never posted without its
        // mention.
        assertNotEquals(content, posts.get(1).content);
    }

    @Test
    public void repeatedInviteToastsContentIsRepeat() throws Exception {
        Activity pager = open(timeline(), "Lunch time. Anyone up for noodles?");
        // Posting "@Bob " plus the default invite text first makes the invite from BOB's page a
        // repeat.
        Weibo.getInstance().sendWeibo(run.app(), PreferenceManagerUtil.getAccessToken(run.app()),
                "@Bob " + string(R.string.invite_default_text));
        page(pager).findViewById(R.id.invite).performClick();
        run.android.follow(500);
        Activity invite = run.android.top();
        invite.findViewById(R.id.btn_confirm).performClick();
        await(() -> ShadowToast.showedToast(string(R.string.invite_faild)));
        assertTrue(ShadowToast.showedToast(string(R.string.content_is_repeat)));
        assertFalse(invite.isFinishing());
        // A failed invite leaves the stored last-invite value unchanged.
        assertNotEquals("@Bob ", PreferenceManagerUtil.getLastInviteFriends(run.app()));
    }
}
