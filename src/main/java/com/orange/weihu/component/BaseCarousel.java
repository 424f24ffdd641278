/*
 * Implements an abstract horizontal carousel ViewGroup that shows an Adapter's items through at
 * most three child views: the previous, current and next item, wrapping from the last item back to
 * the first. setCurrentScreen rebuilds the children around a position and recycles the old views
 * as convert views. forwardShift and backwordShift rotate a single child when the current item
 * moves one step, and getCarouselIndex wraps positions into range. Subclasses supply snapToScreen
 * and the touch handling: they share mTouchState, mCurrentScreen, mNextScreen and the scroller
 * with this class, call startScrollIfNeeded to enter scrolling, and use the CheckForTap and
 * PerformClick runnables, which report through the item-changed, scrolling and click listeners.
 */
package com.orange.weihu.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

public abstract class BaseCarousel extends ViewGroup {
    /**
     * Marks that no item is shown; it is the starting value and is restored when the adapter is
     * missing or empty.
     */
    public static final int INVALID_SCREEN = -10000;

    /**
     * Touch states shared with subclasses: startScrollIfNeeded switches to SCROLLING, and
     * CheckForTap acts only while the state is still DOWN.
     */
    static final protected int TOUCH_STATE_REST = 0;

    static final protected int TOUCH_STATE_SCROLLING = 1;

    static final protected int TOUCH_STATE_DOWN = 2;

    static final protected int SNAP_VELOCITY = 100;

    /**
     * Number of child views kept when the adapter has more than one item: previous, current, next.
     * With one item only a single child is built.
     */
    static final protected int SCREEN_COUNT = 3;

    /**
     * Adapter position of the current item, not a child index; setCurrentScreen stores it
     * unwrapped, which is why getCurrentItem and getCurrentItemId range-check it.
     */
    protected int mCurrentScreen = INVALID_SCREEN;

    /**
     * Target position while the scroller is animating; scrollToPrev and scrollToNext step from it
     * instead of mCurrentScreen, so quick repeated calls add up.
     */
    protected int mNextScreen = INVALID_SCREEN;

    protected int mStartScreen = INVALID_SCREEN;

    protected int mLastScrollerOffset;

    protected Scroller mScroller;

    protected int mTouchState = TOUCH_STATE_REST;

    protected float mLastMotionX;

    protected float mLastMotionY;

    private int mTouchSlop;

    /**
     * Replaced with a new observer every time a different adapter is set.
     */
    private DataSetObserver mDataSetObserver;

    protected boolean mAllowLongPress = false;

    protected Adapter mAdapter = null;

    protected VelocityTracker mVelocityTracker;

    protected int mMaximumVelocity;

    /**
     * setCurrentScreen sets these two fields to true and 0 after rebuilding the children; this
     * class never reads them.
     */
    protected boolean mHasDelayedScrolling = false;

    protected int mDelayedScrollOffset = 0;

    private OnItemChangedListener mOnItemChangedListener = null;

    private OnItemClickListener mOnItemClickListener = null;

    private OnScrollingChangedListener mOnScrollingChangedListener = null;

    /**
     * Pairs start and stop notifications so that each onScrollingStart is matched by at most one
     * onScrollingStop.
     */
    private boolean mScrollingStarted = false;

    protected Runnable mPendingCheckForTap = null;

    protected Runnable mPerformClick = null;

    protected boolean mCarouselEnabled = true;

    protected Context mContext;

    public BaseCarousel(Context context) {
        this(context, null);
    }

    public BaseCarousel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor chains to this one, so initMembers runs once per instance.
     */
    public BaseCarousel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initMembers();
    }

    /**
     * Can receive positions outside 0..count-1, for example -1 from scrollToPrev while item 0 is
     * current.
     */
    protected abstract void snapToScreen(int offset);

    /**
     * Touch slop and the maximum fling velocity are scaled to the screen density by
     * ViewConfiguration.
     */
    private void initMembers() {
        final ViewConfiguration configuration = ViewConfiguration.get(mContext);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new Scroller(mContext);
        mDataSetObserver = null;
    }

    /**
     * Starts a scroll only when the horizontal move exceeds the touch slop and is larger than the
     * vertical move. For example, with a slop of 16, deltaX -20.7 and deltaY 5 truncate to 20 and
     * 5, so scrolling starts. A mostly vertical drag returns false, leaving the gesture to the
     * parent.
     */
    protected boolean startScrollIfNeeded(float deltaX, float deltaY) {
        final int absDeltaX = (int)Math.abs(deltaX);
        final int absDeltaY = (int)Math.abs(deltaY);

        boolean xMoved = absDeltaX > mTouchSlop;

        if (xMoved && (absDeltaX > absDeltaY)) {
            mTouchState = TOUCH_STATE_SCROLLING;

            // Disallow parent to intercept MotionEvents from now on.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Cancels a pending tap highlight so that a swipe never shows the item as pressed.
            removeCallbacks(mPendingCheckForTap);
            View currentView = getCurrentItemView();

            // pressed state should be cleared while scrolling
            if (currentView != null && currentView.isPressed()) {
                currentView.setPressed(false);
            }
            if (isPressed()) {
                setPressed(false);
            }
            notifyScrollingChanged(true);
            return true;
        }
        return false;
    }

    /**
     * Each child is measured with the carousel's own specs, so every child is sized to the same
     * space as the carousel.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Setting the same adapter again does nothing. A new adapter is registered with a fresh
     * observer after the old one is unregistered, and the layout is reset. Passing null clears all
     * children.
     */
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null && adapter != mAdapter) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        if (adapter != mAdapter) {
            mAdapter = adapter;
            mDataSetObserver = new CarouselDataSetObserver();

            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(mDataSetObserver);
            }
            refreshLayout();
        }
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Any data change resets the view to position 0. An empty or missing adapter removes every
     * child and marks the position invalid.
     */
    private void refreshLayout() {
        if (mAdapter != null && mAdapter.getCount() > 0) {
            setCurrentScreen(0);
        } else {
            removeAllViews();
            requestLayout();
            invalidate();
            mCurrentScreen = INVALID_SCREEN;
        }
    }

    class CarouselDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            refreshLayout();
        }

        @Override
        public void onInvalidated() {
            refreshLayout();
        }
    }

    public void setCarouselEnabled(boolean enable) {
        mCarouselEnabled = enable;
    }

    public boolean isCarouselEnabled() {
        return mCarouselEnabled;
    }

    /**
     * Moves forward by one item: the first child's view is removed and reused as the convert view
     * for position mCurrentScreen + 2, which is appended at the end. This expects mCurrentScreen
     * to still hold the item that was current before the move. For example, with current 4 of 10
     * and children 3,4,5, the view for 3 is dropped and item 6 is appended, giving 4,5,6. With one
     * child nothing changes.
     */
    protected void forwardShift() {
        if (getChildCount() > 1) {
            View firstView = getChildAt(0);
            removeViewAt(0);
            int firstItemIdx = mCurrentScreen + 1;
            int newItemIdx = firstItemIdx + 1;
            newItemIdx = getCarouselIndex(newItemIdx);
            View newView = mAdapter.getView(newItemIdx, firstView, this);
            if (newView != null) {
                addView(newView);
            }
        }
    }

    /**
     * Mirror of forwardShift: the last child is recycled for position mCurrentScreen - 2 and
     * inserted at the front. For example, with current 0 of 10 and children 9,0,1, position -2
     * wraps to 8, giving 8,9,0.
     */
    protected void backwordShift() {
        int childCount = getChildCount();
        if (childCount > 1) {
            View lastView = getChildAt(childCount - 1);
            removeViewAt(childCount - 1);
            int lastItemIdx = mCurrentScreen - 1;
            int newItemIdx = lastItemIdx - 1;
            newItemIdx = getCarouselIndex(newItemIdx);
            View newView = mAdapter.getView(newItemIdx, lastView, this);
            if (newView != null) {
                addView(newView, 0);
            }
        }
    }

    public boolean isScrolling() {
        return mScrollingStarted;
    }

    /**
     * Wraps a position into 0..count-1. For example, with 5 items, 7 becomes 2 and -1 becomes 4.
     * With no adapter or at most one item the result is always 0.
     */
    public int getCarouselIndex(int index) {
        int carousalIdx = 0;
        if (mAdapter != null) {
            int itemCount = mAdapter.getCount();
            if (itemCount > 1) {
                if (index >= itemCount) {
                    index = index % itemCount;
                } else if (index < 0) {
                    index += itemCount;
                }
                carousalIdx = index;
            }
        }
        return carousalIdx;
    }

    /**
     * Detaches all children in order, then builds views for positions screen-1, screen and
     * screen+1, offering the old view in the same slot as the convert view. For example, with
     * screen 0 and 5 items this builds items 4,0,1. A running scroll animation is aborted first so
     * it does not continue over the new children. Listeners are told only when the position
     * actually changes from a valid one, so the first call after an adapter is set stays silent.
     */
    public void setCurrentScreen(int screen) {
        if (mAdapter == null) {
            return;
        }

        int itemCount = mAdapter.getCount();
        if (itemCount <= 0) {
            return;
        }

        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }

        int childCount = getChildCount();

        View[] views = new View[childCount];
        // Always removing index 0 keeps views[] in the original child order.
        for (int i = 0; i < childCount; i++) {
            views[i] = getChildAt(0);
            removeViewAt(0);
        }

        int oldScreen = mCurrentScreen;
        mCurrentScreen = screen;
        int newItemIndex = mCurrentScreen - 1;
        int newScreenCount = itemCount == 1 ? 1 : SCREEN_COUNT;
        for (int i = 0; i < newScreenCount; i++) {
            View oldView = i < views.length ? views[i] : null;
            View newView = mAdapter.getView(getCarouselIndex(newItemIndex), oldView, this);
            if (newView != null) {
                addView(newView);
            }
            newItemIndex++;
        }
        mHasDelayedScrolling = true;
        mDelayedScrollOffset = 0;

        if (oldScreen != mCurrentScreen && oldScreen != INVALID_SCREEN) {
            notifyOnItemChanged();
        }
        invalidate();
    }

    /**
     * While an animation is running, steps from the animation target instead of the settled
     * position.
     */
    public void scrollToPrev() {
        boolean isFinished = mScroller.isFinished();
        int prev2Screen = isFinished ? (mCurrentScreen - 1) : (mNextScreen - 1);
        snapToScreen(prev2Screen);
    }

    public void scrollToNext() {
        boolean isFinished = mScroller.isFinished();
        int next2Screen = isFinished ? (mCurrentScreen + 1) : (mNextScreen + 1);
        snapToScreen(next2Screen);
    }

    /**
     * Returns -1 when there are no items; otherwise returns mCurrentScreen unchecked.
     */
    public int getCurrentItemPosition() {
        int position = -1;
        if (mAdapter != null && mAdapter.getCount() > 0) {
            position = mCurrentScreen;
        }
        return position;
    }

    public Object getCurrentItem() {
        Object item = null;
        if (mAdapter != null) {
            int itemCount = mAdapter.getCount();
            if (mCurrentScreen >= 0 && mCurrentScreen < itemCount) {
                item = mAdapter.getItem(mCurrentScreen);
            }
        }
        return item;
    }

    public long getCurrentItemId() {
        long itemId = -1;
        if (mAdapter != null) {
            int itemCount = mAdapter.getCount();
            if (mCurrentScreen >= 0 && mCurrentScreen < itemCount) {
                itemId = mAdapter.getItemId(mCurrentScreen);
            }
        }
        return itemId;
    }

    /**
     * Returns the middle child when there are three children and the only child when there is one;
     * with exactly two children it returns the second.
     */
    protected View getCurrentItemView() {
        View currentView = null;
        int childCount = getChildCount();

        if (childCount > 0) {
            int idx = childCount == 1 ? 0 : 1;
            currentView = getChildAt(idx);
        }
        return currentView;
    }

    public int getItemCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    public static interface OnItemChangedListener {
        void onItemChanged(BaseCarousel parent, View item, int position, long id);
    }

    /**
     * Fires at once if an item is already shown, so a new listener learns the current item without
     * waiting for a change.
     */
    public void setOnItemChangedListener(OnItemChangedListener listener) {
        mOnItemChangedListener = listener;
        if (mCurrentScreen != INVALID_SCREEN) {
            notifyOnItemChanged();
        }
    }

    protected void notifyOnItemChanged() {
        if (mOnItemChangedListener != null) {
            View currentView = getCurrentItemView();
            mOnItemChangedListener.onItemChanged(
                    this, currentView, mCurrentScreen, getCurrentItemId());
        }
    }

    public static interface OnScrollingChangedListener {
        void onScrollingStart(BaseCarousel parent, View item, int position, long id);
        void onScrollingStop(BaseCarousel parent, View item, int position, long id);
    }

    public void setOnScrollingChangedListener(OnScrollingChangedListener listener) {
        mOnScrollingChangedListener = listener;
    }

    /**
     * Does nothing with fewer than two items, since nothing can scroll; mScrollingStarted drops
     * repeated starts and unmatched stops.
     */
    protected void notifyScrollingChanged(boolean isStart) {
        if (mOnScrollingChangedListener != null && mAdapter != null && mAdapter.getCount() > 1) {
            View currentView = getCurrentItemView();
            int position = getCurrentItemPosition();
            long id = getCurrentItemId();
            if (isStart) {
                // do not notify onScrollStart again if already started
                if (!mScrollingStarted) {
                    mOnScrollingChangedListener.onScrollingStart(this, currentView, position, id);
                    mScrollingStarted = true;
                }
            } else {
                if (mScrollingStarted) {
                    mOnScrollingChangedListener.onScrollingStop(this, currentView, position, id);
                    mScrollingStarted = false;
                }
            }
        }
    }

    public static interface OnItemClickListener {
        void onItemClick(BaseCarousel parent, View item, int position, long id);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    private void performItemClick(BaseCarousel parent, View item, int position, long id) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(parent, item, position, id);
        }
    }

    /**
     * Shows the pressed state only if the touch is still DOWN when this runs, so a touch that has
     * already turned into a scroll gets no highlight.
     */
    protected final class CheckForTap implements Runnable {
        @Override
        public void run() {
            if (mTouchState == TOUCH_STATE_DOWN) {
                View currentView = getCurrentItemView();
                if (currentView != null && !currentView.isPressed()) {
                    currentView.setPressed(true);
                }
                if (!isPressed()) {
                    setPressed(true);
                }
            }
        }
    }

    /**
     * Clears the pressed state before reporting the click, and passes mCurrentScreen as the
     * position together with the id of the current item.
     */
    final protected class PerformClick implements Runnable {
        @Override
        public void run() {
            if (mAdapter != null && mAdapter.getCount() > 0) {
                View currentView = getCurrentItemView();
                long currentId = getCurrentItemId();
                if (currentView != null && currentView.isPressed()) {
                    currentView.setPressed(false);
                }
                if (isPressed()) {
                    setPressed(false);
                }
                performItemClick(BaseCarousel.this, currentView, mCurrentScreen, currentId);
            }
        }
    }
}
