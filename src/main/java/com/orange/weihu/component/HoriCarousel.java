package com.orange.weihu.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lays its children out side by side and keeps the scroll offset near one width, so the middle
 * child is shown with a neighbour on each side. When scrolling reaches either neighbour, the items
 * are shifted and the offset moves back by one width, which makes the carousel endless.
 */
public class HoriCarousel extends BaseCarousel
{
    public HoriCarousel(Context context)
    {
        this(context, null);
    }

    public HoriCarousel(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HoriCarousel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
    }

    // touch states: 0 = rest, 1 = scrolling, 2 = pressed

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        /*
         * This method JUST determines whether we want to intercept the motion. If we return true, onTouchEvent will be called and we do the actual
         * scrolling there.
         */

        /*
         * Shortcut the most recurring case: the user is in the dragging state and he is moving his finger. We want to intercept this motion.
         */
        final int action = ev.getAction();
        // Once a drag or press is under way (state 1 or 2), every later move is taken from the
        // children.
        if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST))
        {
            return true;
        }

        final float x = ev.getX();
        final float y = ev.getY();
        switch (action)
        {
            case MotionEvent.ACTION_MOVE:
                /*
                 * mLastMotionX is set to the x value of the down event.
                 */
                final float xDiff = x - mLastMotionX;
                final float yDiff = y - mLastMotionY;
                boolean xMoved = startScrollIfNeeded(xDiff, yDiff);
                // A move that starts a scroll cancels the pending long press on the current item;
                // a small jitter below the touch slop keeps it. The flag is cleared so this happens
                // only once per gesture.
                if (xMoved && mAllowLongPress)
                {
                    mAllowLongPress = false;
                    // Try canceling the long press. It could also have been scheduled
                    // by a distant descendant, so use the mAllowLongPress flag to block
                    // everything
                    final View currentScreen = getCurrentItemView();
                    if (currentScreen != null)
                    {
                        currentScreen.cancelLongPress();
                    }
                }
                break;

            case MotionEvent.ACTION_DOWN:
                // Remember location of down touch
                mLastMotionX = x;
                mLastMotionY = y;
                // A touch that lands while a fling is still running goes straight to the scrolling
                // state (1), so the fling can be caught and dragged.
                mAllowLongPress = true;
                /*
                 * If being flinged and user touches the screen, initiate drag; otherwise don't. mScroller.isFinished should be false when being
                 * flinged.
                 */
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                /* Release the drag */
                mTouchState = TOUCH_STATE_REST;
                mAllowLongPress = false;
                break;
        }

        /*
         * The only time we want to intercept motion events is if we are in the drag mode.
         */
        return mTouchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (mVelocityTracker == null)
        {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                // State 2 means pressed but not yet scrolling. The tap check runs after the system
                // tap timeout unless the finger lifts or starts a scroll first.
                mTouchState = TOUCH_STATE_DOWN;
                if (mPendingCheckForTap == null) {
                	mPendingCheckForTap = new CheckForTap();
                }
            	postDelayed(mPendingCheckForTap, ViewConfiguration.getTapTimeout());

                break;

            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_SCROLLING)
                {
                    // Scroll to follow the motion event
                    final int deltaX = (int) (mLastMotionX - x);
                    // The delta is truncated to whole pixels. A positive delta means the finger
                    // moved left, so the content scrolls toward the next item.
                    mLastMotionX = x;
                    mLastMotionY = y;

                    if (deltaX != 0)
                    {
                    	scrollBy(deltaX, 0);
                    }
                } 
                else 
                {
                	if (mTouchState == TOUCH_STATE_DOWN) {
                    	startScrollIfNeeded(x - mLastMotionX, y - mLastMotionY);
                	}
                 }
                break;

            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING)
                {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity is in pixels per second, capped at mMaximumVelocity. It is negated
                    // so that a positive value points to the next item; for example, a leftward
                    // flick at -800 gives 800.
                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocityX = (int) -velocityTracker.getXVelocity();

                    int whichScreen = mCurrentScreen;
                    // Only flings faster than 100 px/s move one item in the sign's direction
                    // (abs(v)/v is ±1). Slower releases snap to the nearest item.
                    if (Math.abs(velocityX) > SNAP_VELOCITY)
                    {
                        whichScreen = mCurrentScreen + Math.abs(velocityX) / velocityX;
                    }
                    // INVALID_SCREEN marks that no snap is in progress, so snapToScreen takes
                    // mCurrentScreen as its start.
                    mStartScreen = INVALID_SCREEN;
                    if (whichScreen != mCurrentScreen)
                    {
                        snapToScreen(whichScreen);
                    }
                    else
                    {
                        snapToDestination();
                    }
                    
                    if (mVelocityTracker != null)
                    {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                }
                else 
                {
                	if (mTouchState == TOUCH_STATE_DOWN) 
                	{
                    	removeCallbacks(mPendingCheckForTap);
                    	if (mPerformClick == null) {
                    		mPerformClick = new PerformClick();
                    	}
                    	
                        // post returns false when the message cannot be queued; the click then
                        // runs at once, so it is never lost.
                        if (!post(mPerformClick)) 
                        {
                            performClick();
                        }
                	}
                }
                mTouchState = TOUCH_STATE_REST;
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag snaps to the nearest item, as a slow release does.
                if (mTouchState == TOUCH_STATE_SCROLLING)
                {
                    mStartScreen = INVALID_SCREEN;
                    snapToDestination();
                }
                removeCallbacks(mPendingCheckForTap);
            	mTouchState = TOUCH_STATE_REST;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int childLeft = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE)
            {
                final int childWidth = child.getMeasuredWidth();
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
        
		// scrollTo leaves a wrapped offset pending until here, after the children have been laid
		// out again.
		if (mHasDelayedScrolling) 
		{
			// the carousel changed the scroll offset in scrollTo
			if (mDelayedScrollOffset != 0) 
			{
				// apply the delayed scroll offset
				super.scrollTo(mDelayedScrollOffset, 0);
				mDelayedScrollOffset = 0;
			} 
			else 
			{
				// set the scroll offset in the middle of the screen which prepares forward/backword screens
				int offsetScreen = getItemCount() <= 1 ? 0 : getWidth();
				// With at most one item there are no neighbours, so the offset stays at 0.
				super.scrollTo(offsetScreen, 0);
				notifyScrollingChanged(false);
				invalidate();
			}
			mHasDelayedScrolling = false;
		}
    }

    @Override
    public void computeScroll()
    {
        if (mScroller.computeScrollOffset())
        {
            int currX = mScroller.getCurrX();
            // The scroller works in absolute X, but scrollTo may rebase the offset by a width
            // partway through. Applying only the step since the last frame keeps the animation
            // continuous across wraps.
            int dx = currX - mLastScrollerOffset;
            mLastScrollerOffset = currX;
            scrollBy(dx, 0);
            postInvalidate();
        } 
        else if (mStartScreen != INVALID_SCREEN)
        {
            // notify completion of scrolling
			notifyScrollingChanged(false);
            // Completion is reported only once per snap, because the sentinel is restored.
            mStartScreen = INVALID_SCREEN;
        }
    }
    
	/**
	 * Returns false, and pins the offset at the middle, when the carousel is disabled and the user
	 * scrolls past the first or last item.
	 */
	private boolean checkCarousel(int x, int y) 
	{
		boolean normalScroll = true;
		if (!mCarouselEnabled) 
		{
			final int count = getItemCount();
			int currScrollX = getScrollX();
			int dScrollX = x - currScrollX;
			if ((dScrollX < 0 && mCurrentScreen == 0) && currScrollX <= getWidth()) 
			{
				// reach the far left edge, make sure it doesn't scroll out of the visible area
				normalScroll = false;
				// reinstate off-screen scroll offset
				super.scrollTo(getWidth(), y);
			} 
			else if ((dScrollX > 0 && mCurrentScreen == count - 1) && currScrollX >= getWidth()) 
			{
				// reach the far right edge, make sure it doesn't scroll out of the visible area
				normalScroll = false;
				// reinstate off-screen scroll offset
				super.scrollTo(getWidth(), y);
			}
		}

		return normalScroll;
	}

	@Override
	public void scrollTo(int x, int y) 
	{
		int count = getItemCount();
		// With at most one item, every scroll request is ignored.
		if (count <= 1) 
		{
			// no carousel needed for insufficient items
			return;
		}
		
		int width = getWidth();
		int newX = x;
		
		// Example with width 480: x = -10 becomes 470 after a backward shift, and x = 1000 becomes
		// 520 after a forward shift. mStartScreen moves by the same step so snap deltas stay
		// relative.
		if (!checkCarousel(x, y)) 
		{
			// not allow carousel if carousel is disabled
			return;
		}
		
		// do carousal if need
		if (x <= 0) 
		{
			//move x to the middle screen if we scroll to left edger
			newX = newX + width;
			backwordShift();
			mCurrentScreen = this.getCarouselIndex(mCurrentScreen - 1);
			mStartScreen = mStartScreen - 1;
		} 
		else if (x >= 2 * width) 
		{
			// move x to the middle screen if we scroll to right edge
			newX = newX - width;
			forwardShift();
			mCurrentScreen = this.getCarouselIndex(mCurrentScreen + 1);
			mStartScreen = mStartScreen + 1;
		}

		// A wrapped offset is stored and applied in the next onLayout, not right away.
		if (newX != x) 
		{
			// have carousel happened
			mHasDelayedScrolling = true;
			mDelayedScrollOffset = newX;
	        notifyOnItemChanged();
		} 
		else 
			super.scrollTo(newX, y);
 	}
	
    @Override
    protected void snapToScreen(int whichScreen)
    {
        if (mAdapter != null)
        {
            final int count = mAdapter.getCount();
            if (count <= 0)
            {
                return;
            }
            			
            // clear the focus of the current child when leaving it
            View focusedChild = getFocusedChild();
            if (focusedChild != null && whichScreen != mCurrentScreen && focusedChild == getChildAt(mCurrentScreen))
            {
                focusedChild.clearFocus();
            }
            
            if (mStartScreen == INVALID_SCREEN)
            {
            	mStartScreen = mCurrentScreen;
            }

            // start a new scrolling
            if (!mScroller.isFinished()) 
            {
            	mScroller.abortAnimation();
            }
            else
            {
            	mStartScreen = mCurrentScreen;
            }
                        
        	mNextScreen = whichScreen;
            // Brings the start index to within count of the target, so that a wrapped index does
            // not turn into a scroll of many widths.
            if ((mNextScreen - mStartScreen) > count) 
            {
            	mStartScreen += count;
			} 
			else if ((mStartScreen - mNextScreen) > count) 
			{
				mStartScreen -= count;
			}

            final int screenWidth = getWidth();
            final int screenDelta = mNextScreen - mStartScreen;
            // The target offset is the middle width plus one width per item of delta. It is
            // measured from a pending wrapped offset if one exists. Example: width 480, delta 1,
            // scrollX 500 gives 480+480-500 = 460.
            final int deltaX = (screenWidth + screenDelta * getWidth()) - (mDelayedScrollOffset == 0 ? getScrollX() : mDelayedScrollOffset);
            // Duration is 1 ms per pixel, so 460 px takes 460 ms.
            final int duration = Math.abs(deltaX);

            int startX = mDelayedScrollOffset == 0 ? getScrollX() : mDelayedScrollOffset;
            mScroller.startScroll(startX, 0, deltaX, 0, duration);
            mLastScrollerOffset = startX;

            // track the scrolling
            invalidate();
            notifyScrollingChanged(true);
        }
    }

    /**
     * Snaps to whichever item holds more than half the view. Does nothing while the width is 0.
     */
    public void snapToDestination()
    {
        final int screenWidth = getWidth();
        if (screenWidth > 0)
        {
            final int scrollX = getScrollX();

            // This is scrollX minus half a width. With width 480: scrollX 700 gives 460 (0, stay),
            // 800 gives 560 (+1), and 200 gives -40.
            int tx = scrollX - screenWidth + screenWidth / 2;
            // Integer division truncates toward zero, so -40/480 would be 0. Forcing -width yields
            // -1, the previous item.
            if (tx < 0)
                tx = -screenWidth;

            int whichScreen = mCurrentScreen + (tx / screenWidth);
            snapToScreen(whichScreen);
        }
    }
}
