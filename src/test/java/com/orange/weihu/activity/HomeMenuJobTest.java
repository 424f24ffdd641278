/*
 * Opens the home screen's popup menu, from the menu key or the main page's ivMenu button, and
 * follows each entry to the screen it starts, checking that screen's content and what it stores.
 * The pick helper finds the menu in the latest popup window and asserts the label at a position
 * before clicking, so a reordered menu fails on the label instead of opening the wrong screen. It
 * then follows for 2000 ms and returns the top activity.
 */
package com.orange.weihu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.weihu.AppRun;
import com.orange.weihu.R;
import com.orange.weihu.data.WHWeibo;
import com.orange.weihu.data.WHWeiboDao;
import com.orange.weihu.util.CommonUtil;
import com.orange.weihu.util.PreferenceManagerUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Home menu job: the main page's QuickAction (menu key or ivMenu) and the screens it opens:
 * call records, message notes, about and settings (quit is in LoginJobTest).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuJobTest {
    private final AppRun run = new AppRun();

    @After
    public void close() {
        run.close();
    }

    private Activity home() {
        // Every test here starts signed in as ZHANG.
        return run.home(AppRun.ZHANG);
    }

    /** Picks a menu entry in the open QuickAction and follows what it starts. */
    private Activity pick(int position, int label) {
        // The entries' ListView is the first child of the tracks view inside the latest popup.
        ViewGroup tracks = (ViewGroup) shadowOf(run.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tracks);
        ListView menu = (ListView) tracks.getChildAt(0);
        assertEquals(run.app().getString(label), menu.getAdapter().getItem(position));
        // A null view with the position as id is enough to fire the list's item click listener, as
        // a tap would.
        menu.performItemClick(null, position, position);
        run.android.follow(2000);
        return run.android.top();
    }

    @Test
    public void menuKeyAndMenuButtonOpenCallRecordsAndMessageNotes() {
        Activity home = home();
        // A single ACTION_DOWN of the menu key opens the popup.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(pick(0, R.string.call_recoder_title) instanceof WHCallRecordGroupActivity);
        // Closes the call records, so home is on top again before the menu is opened a second
        // time.
        run.android.top().finish();
        run.android.follow(1000);

        // the main page's menu button (the friends page has one of the same id)
        ((View) home.findViewById(R.id.gvSnapShots).getParent()).findViewById(R.id.ivMenu).performClick();
        assertTrue(pick(1, R.string.message_notes_title) instanceof WHMessageRecordGroupActivity);
    }

    @Test
    public void aboutShowsVersion() {
        Activity home = home();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Activity about = pick(3, R.string.about);
        assertTrue(about instanceof WHAboutActivity);
        // The about screen shows the same version CommonUtil reports, behind a fixed text prefix.
        assertEquals("Microcall V" + CommonUtil.getVersion(about),
                ((TextView) about.findViewById(R.id.version_text)).getText().toString());

        // btn_return closes the about screen and brings home back to the top.
        about.findViewById(R.id.btn_return).performClick();
        run.android.follow(1000);
        assertEquals(home, run.android.top());
    }

    @Test
    public void settingsAreStoredAndACountChangeReloadsTimeline() {
        Activity home = home();
        Context app = run.app();
        WHWeibo gone = WHWeiboDao.queryWeiboList(app).get(0);
        gone.id = 1; // a weibo stored before that Weibo no longer gives
        // The row with id 1 must be gone after the reload below.
        WHWeiboDao.insertWHWeibo(app, gone);

        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Activity settings = pick(4, R.string.setting);
        assertTrue(settings instanceof WHSettingActivity);
        CheckBox wifi = (CheckBox) settings.findViewById(R.id.checkbox);
        // The Wi-Fi checkbox starts checked; unchecking saves false at once and disables
        // one_handred, checking again saves true, and one_handred then saves a count of 100.
        assertTrue(wifi.isChecked());
        wifi.performClick();
        assertFalse(PreferenceManagerUtil.isWiFiUpdateOpen(app));
        assertFalse(settings.findViewById(R.id.one_handred).isEnabled());
        wifi.performClick();
        assertTrue(PreferenceManagerUtil.isWiFiUpdateOpen(app));
        settings.findViewById(R.id.one_handred).performClick();
        assertEquals(100, PreferenceManagerUtil.getWeiboUpdateCount(app));

        settings.findViewById(R.id.btn_return).performClick();
        run.android.follow(1000);
        assertEquals(home, run.android.top());
        // Returning with the count changed reloads the timeline: the row with id 1 is dropped, new
        // rows are stored, and the since-id follows the largest id.
        assertTrue(run.until(() -> home.findViewById(R.id.btnRefresh).isShown(), 15000));
        assertNull(WHWeiboDao.getWHWeibo(app, 1));
        assertTrue(WHWeiboDao.queryWeiboList(app).size() > 0);
        assertEquals(WHWeiboDao.getMaxWeiboId(app), PreferenceManagerUtil.getSinceID(app));
    }
}
