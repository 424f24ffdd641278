/*
 * Tests WHFriend ordering and the friend and message DAOs against the app's SQLite storage, plus
 * the upgrade of a version-4 database file when it is reopened through DBadapter. The store helper
 * writes friends 1 to 3 and then the given messages, and the query tests read them back through
 * getRecentContactFriends and queryWHMessageGroups. Each message's text encodes its uid and time,
 * so an assertion can tell which row a query returned.
 */
package com.orange.weihu.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeiHuDataTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void friendsSortByPinyinWithNonLettersLast() {
        List<WHFriend> friends = new ArrayList<WHFriend>();
        // The names mix Chinese characters, digits, and upper- and lower-case Latin to exercise
        // every branch of the ordering.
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
        // Names compare by their letters regardless of case, with Chinese names compared by
        // pinyin: alice < Bob < li (李四) < zhang (张三). "123" starts with no letter and goes last.
        assertEquals(Arrays.asList("alice", "Bob", "李四", "张三", "123"), names);
        // After sorting, 张三 is at index 3, and its full spelling is lower-case pinyin with no
        // separator.
        assertEquals("zhangsan", friends.get(3).getFullSpellName());
    }

    @Test
    public void friendsWithoutNamesCompareEqual() {
        WHFriend one = new WHFriend();
        WHFriend other = new WHFriend();
        one.setScreenName("");
        other.setScreenName("");
        // Two empty names must compare as equal rather than throw.
        assertEquals(0, one.compareTo(other));
    }

    /** Friends 1, 2 and 3; messages (uid, time) in the order given. */
    private void store(long[][] messages) {
        ArrayList<WHFriend> friends = new ArrayList<WHFriend>();
        for (long uid = 1; uid <= 3; uid++) {
            WHFriend friend = new WHFriend();
            friend.uid = uid;
            friend.setScreenName("friend" + uid);
            friends.add(friend);
        }
        WHFriendDao.insertFriendList(app, friends);
        for (long[] m : messages) {
            WHMessageLog message = new WHMessageLog();
            message.uid = m[0];
            message.time = m[1];
            // For example, uid 2 at time 500 is stored as "2@500".
            message.message = m[0] + "@" + m[1];
            WHMessageLogDao.insertWHMessageLog(app, message);
        }
    }

    @Test
    public void recentContactsAreThoseWithTheNewestMessages() {
        // The newest message per friend is friend 2 at 500, friend 1 at 300, and friend 3 at 50,
        // so a limit of 2 drops friend 3. A set is compared because the order of the result is not
        // asserted.
        store(new long[][] { { 3, 50 }, { 1, 100 }, { 2, 200 }, { 1, 300 }, { 2, 500 } });
        HashSet<Long> uids = new HashSet<Long>();
        for (WHFriend friend : WHFriendDao.getRecentContactFriends(app, 2)) {
            uids.add(friend.uid);
        }
        assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L)), uids);
    }

    @Test
    public void eachConversationIsListedOnceWithItsLatestMessage() {
        // friend 2's message at 200 is stored after the one at 500; friend 1 has two at 300
        store(new long[][] { { 1, 100 }, { 2, 500 }, { 2, 200 }, { 1, 300 }, { 1, 300 } });
        ArrayList<WHMessageGroup> groups = WHMessageLogDao.queryWHMessageGroups(app);
        assertEquals(2, groups.size());
        assertEquals("2@500", groups.get(0).message);
        assertEquals(2, groups.get(0).totalCount);
        assertEquals("1@300", groups.get(1).message);
    }

    @Test
    public void upgradeFromVersion4KeepsTheData() {
        // Opens the same file name, "weihu", at version 4 and creates the old schema with one
        // message row and one weibo row. onUpgrade stays empty because this helper is only ever
        // created fresh. The old wh_weibos table has no readed column.
        SQLiteOpenHelper version4 = new SQLiteOpenHelper(app, "weihu", null, 4) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table wh_message_logs (_id integer primary key autoincrement, uid integer,message text, time integer,readed boolean,isSend boolean);");
                db.execSQL("create table wh_call_logs (_id integer primary key autoincrement, uid integer,status integer, starttime integer,duration integer,missed boolean);");
                db.execSQL("create table wh_weibos (_id integer primary key autoincrement,id integer,content text,created_at integer,original_pic text,thumbnail_pic text,uid integer, screen_name text, profile_image_url text,verified integer,r_create_at integer,r_id integer default -1,r_text text,r_original_pic text,r_thumbnail_pic text,r_screen_name text);");
                db.execSQL("create table wh_friends (_id integer primary key autoincrement,uid integer,state integer, screen_name text,location text,description text,profile_image_url text,gender text,isOld boolean,verified integer ,content text,created_at integer,original_pic text,r_create_at integer,r_id integer default -1,r_text text,r_original_pic text,r_screen_name text);");
                db.execSQL("insert into wh_message_logs (uid,message,time) values (1,'hi',100)");
                db.execSQL("insert into wh_weibos (id,content) values (7,'hello')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // getWritableDatabase triggers onCreate and stamps the file as version 4. close releases
        // it so DBadapter opens it afresh.
        version4.getWritableDatabase();
        version4.close();

        SQLiteDatabase db = new DBadapter(app).getWritableDatabase();
        Cursor messages = db.rawQuery("select message from wh_message_logs", null);
        assertEquals(1, messages.getCount());
        messages.close();
        // Selecting readed only succeeds if the reopened schema has gained that column. A count of
        // 1 shows the weibo row survived the change.
        Cursor weibos = db.rawQuery("select content,readed from wh_weibos", null);
        assertEquals(1, weibos.getCount());
        weibos.close();
        db.close();
    }
}
