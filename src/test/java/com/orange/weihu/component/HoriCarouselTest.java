/*
 * Robolectric tests of HoriCarousel, a horizontal pager built from an adapter. Each test starts
 * from a laid-out carousel whose scroll offset equals its own width, so the middle of three
 * children is the current item. The tests then drive the carousel by changing the adapter or by
 * dispatching synthetic touches through touch, which keeps one down time across a gesture. The
 * covered cases are re-setting the same adapter, a long press that survives a small move, and a
 * cancelled drag that snaps back through computeScroll.
 */
package com.orange.weihu.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The carousel of the weibo detail pager, filling a screen, with three items. */
@RunWith(RobolectricTestRunner.class)
public class HoriCarouselTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HoriCarousel carousel;
    private int width;
    private final ArrayAdapter<String> adapter = new ArrayAdapter<String>(app,
            android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList("a", "b", "c")));
    /**
     * Shared across calls to touch so every move or cancel of one gesture carries the down time of
     * its ACTION_DOWN, which is what MotionEvent uses to tie the events together.
     */
    private long downTime;

    @Before
    public void layOut() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        carousel = new HoriCarousel(activity);
        carousel.setAdapter(adapter);
        activity.setContentView(carousel);
        // Idling the main looper runs the pending layout; before it getWidth would still be 0 and
        // the scroll assertion would be meaningless.
        shadowOf(Looper.getMainLooper()).idle();
        width = carousel.getWidth();
        // the middle child, the current item, fills the screen
        assertEquals(width, carousel.getScrollX());
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // Only x varies; y is fixed at 100 and the meta state at 0.
        carousel.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, 100, 0));
    }

    @Test
    public void settingTheSameAdapterAgainKeepsFollowingItsData() {
        // Setting the same adapter twice must not leave the carousel detached from it: clearing
        // the adapter afterwards still has to remove every child.
        carousel.setAdapter(adapter);
        carousel.setAdapter(adapter);
        adapter.clear();
        assertEquals(0, carousel.getChildCount());
    }

    @Test
    public void longPressSurvivesAJitterBelowTheTouchSlop() {
        final boolean[] longPressed = { false };
        carousel.getChildAt(1).setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                longPressed[0] = true;
                return true;
            }
        });
        touch(MotionEvent.ACTION_DOWN, width / 2);
        // A 2-pixel move, small enough that the view must keep treating the touch as a press
        // rather than a drag.
        touch(MotionEvent.ACTION_MOVE, width / 2 + 2);
        // Advancing the clock 100 ms past the long-press timeout lets the posted long-press check
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertTrue(longPressed[0]);
    }

    @Test
    public void cancelledDragSnapsBackToTheItem() {
        touch(MotionEvent.ACTION_DOWN, width - 20);
        // The finger moves left 50 px per step, from width - 20 to width - 120, so the content
        // follows it one to one and the scroll grows by 100 to width + 100.
        touch(MotionEvent.ACTION_MOVE, width - 70);
        touch(MotionEvent.ACTION_MOVE, width - 120);
        assertEquals(width + 100, carousel.getScrollX());
        touch(MotionEvent.ACTION_CANCEL, width - 120);
        // Forty 16 ms frames, about 640 ms, with computeScroll called by hand after each to step
        // the snap animation back to the item's offset.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            carousel.computeScroll();
        }
        assertEquals(width, carousel.getScrollX());
    }
}
