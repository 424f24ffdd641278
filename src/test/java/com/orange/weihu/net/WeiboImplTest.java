/*
 * Tests WeiboImpl's parsing of the timeline and bilateral-friends answers from a StubServer, plus
 * the error path of GetUserInfoTask. Setup starts the server on a free port, puts its base URL in
 * the "stubs.server" system property, and signs in to get a token. Teardown stops the server and
 * clears the property. Picture URLs are expected under the same base URL.
 */
package com.orange.weihu.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHWeibo;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * WeiboImpl parsing the stand-in server's timeline and bilateral friends answers.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiboImplTest {

    private StubServer server;
    private String base;
    private String token;
    private Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Port 0 lets the server pick a free port; port() returns the one actually bound.
        server = StubServer.start(0);
        base = "http://" + StubServer.HOST + ":" + server.port() + "/";
        // The base URL stays in this property only for the test and is cleared in tearDown so
        // later tests do not inherit it.
        System.setProperty("stubs.server", base);
        token = server.signIn("1850235592");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("stubs.server");
    }

    @Test
    public void timelineWithRetweetAndPictures() throws Exception {
        // Requests a page of 10 on page 1; the stub answers with exactly 10 entries, newest first.
        ArrayList<WHWeibo> list = WeiboImpl.getWeiboList(Weibo.getInstance()
                .getFriendsTimeline(context, token, "0", "0", "10", "1"));
        assertEquals(10, list.size());
        WHWeibo newest = list.get(0);
        assertEquals(3450000000000012L, newest.id);
        assertEquals("李四", newest.screen_name);
        // A status without a picture leaves original_pic null, not empty.
        assertNull(newest.original_pic);
        WHWeibo park = list.get(6);
        assertEquals("周末去颐和园 Summer Palace", park.content);
        assertEquals(base + "img/large/park.png", park.original_pic);
        assertEquals(base + "img/thumbnail/park.png", park.thumbnail_pic);
        // Entry 7 is a retweet: retweeted is a nested WHWeibo with its own id, author and
        // pictures.
        WHWeibo retweet = list.get(7);
        assertEquals("Alice", retweet.screen_name);
        assertEquals(true, retweet.verified);
        assertEquals("王小美", retweet.retweeted.screen_name);
        assertEquals(3450000000000003L, retweet.retweeted.id);
        assertEquals(base + "img/large/cat.gif", retweet.retweeted.original_pic);
        assertEquals(base + "img/thumbnail/cat.gif", retweet.retweeted.thumbnail_pic);
    }

    @Test
    public void failedUserInfoGivesOnErrorOnly() throws Exception {
        final ArrayList<String> calls = new ArrayList<String>();
        WeiboImpl.GetUserInfoTask task = new WeiboImpl.GetUserInfoTask(context, new WeiboImpl.OnWeiboCompleteListener() {
            @Override
            public void onComplete(Object result) {
                calls.add("complete");
            }

            @Override
            public void onError(WeiboException e) {
                calls.add("error " + e.getStatusCode());
            }
        });
        // Uid 999 is unknown to the stub, so the request fails with Weibo error code 20003.
        task.execute(token, "999"); // a uid Weibo does not know
        // Polls up to 100 times at 50 ms, about 5 s, idling the main looper each time so the
        // task's result reaches the listener on the main thread.
        for (int i = 0; i < 100 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one callback, onError with status 20003; onComplete must not run.
        assertEquals("[error 20003]", calls.toString());
    }

    @Test
    public void bilateralFriendsWithLastStatus() throws Exception {
        // Three friends come back in the server's order, not sorted: a pinyin sort would put Bob
        // before 李四.
        ArrayList<WHFriend> friends = WeiboImpl.getFriendList(Weibo.getInstance()
                .getBilateralFriends(context, token, "1850235592", "10", "1"));
        assertEquals(3, friends.size());
        WHFriend alice = friends.get(0);
        assertEquals(2718281828L, alice.uid);
        assertEquals("Alice", alice.getScreenName());
        assertEquals("f", alice.gender);
        assertEquals("上海 徐汇区", alice.location);
        assertEquals(true, alice.verified);
        // lastWeibo is parsed from the status embedded in each friend entry.
        assertEquals("Morning run: 5 km.", alice.lastWeibo.content);
        assertEquals("李四", friends.get(1).getScreenName());
        assertEquals("Bob", friends.get(2).getScreenName());
    }
}
