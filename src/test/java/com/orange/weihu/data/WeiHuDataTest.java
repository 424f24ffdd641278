package com.orange.weihu.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeiHuDataTest {

    @Test
    public void friendsSortByPinyinWithNonLettersLast() {
        List<WHFriend> friends = new ArrayList<WHFriend>();
        for (String name : new String[] { "张三", "123", "Bob", "李四", "alice" }) {
            WHFriend friend = new WHFriend();
            friend.setScreenName(name);
            friends.add(friend);
        }
        Collections.sort(friends);
        List<String> names = new ArrayList<String>();
        for (WHFriend friend : friends) {
            names.add(friend.getScreenName());
        }
        assertEquals(Arrays.asList("alice", "Bob", "李四", "张三", "123"), names);
        assertEquals("zhangsan", friends.get(3).getFullSpellName());
    }
}
