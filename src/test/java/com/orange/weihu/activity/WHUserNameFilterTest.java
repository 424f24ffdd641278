/*
 * Filters three friends with "zh" and expects only the Chinese name whose pinyin starts with those
 * letters. The filter works on its own thread and reports through the listener on the main looper,
 * so the test polls: it sleeps for real time, then idles the looper to deliver the result.
 */
package com.orange.weihu.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.orange.weihu.data.WHFriend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WHUserNameFilterTest {

    @Test
    public void findsChineseNameByPinyinPrefix() throws Exception {
        ArrayList<WHFriend> friends = new ArrayList<WHFriend>();
        for (String name : new String[] { "李四", "张三", "Bob" }) {
            WHFriend friend = new WHFriend();
            friend.setScreenName(name);
            friends.add(friend);
        }
        final ArrayList<ArrayList<WHFriend>> results = new ArrayList<ArrayList<WHFriend>>();
        new WHUserNameFilter<WHFriend>(friends, new WHUserNameFilter.OnFileterCompletedListener<WHFriend>() {
            @Override
            public void onCompleted(ArrayList<WHFriend> list) {
                results.add(list);
            }
        }).filter("zh");
        // filtering runs on the filter's own thread and publishes on the main looper
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.get(0).size());
        assertEquals("张三", results.get(0).get(0).getScreenName());
    }
}
