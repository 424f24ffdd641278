/*
 * Stacks a left and a right page under a center page and lets the user drag the center page
 * sideways by a handle strip at either edge to reveal one of them. Touches on the center page
 * drive the drag: the first MOVE inside a strip picks that handle and shows the matching side
 * page, later MOVEs shift mOffsetX within limits and lay the page out again, and UP opens or
 * closes it with a 300 ms TranslateAnimation. mIsAnimating blocks touches and new animations until
 * the running one ends, and OnScrollListener reports the start of a drag and which side is open at
 * the end.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.orange.weihu.R;
import com.orange.weihu.common.Logger;

public class WHSlippingPageContainer extends FrameLayout implements View.OnTouchListener {
	public static final int VIEW_BOTTOM_LEFT = 0;
	public static final int VIEW_BOTTOM_RIGHT = 1;
	public static final int VIEW_TOP_CENTER = 2;

	public static final int HANDLE_NONE = 0;
	public static final int HANDLE_LEFT = 1;
	public static final int HANDLE_RIGHT = 2;

	private static final String TAG = "WHSlippingPageView";
	private WHSlippingPage mLeftPage;
	private WHSlippingPage mCenterPage;
	private WHSlippingPage mRightPage;

	/**
	 * Width of the touch strip at each edge; it is also how much of the center page stays on
	 * screen when a side is open.
	 */
	private float mHanleWidth;

	/**
	 * Handle used by the current drag; UP resets it to HANDLE_NONE.
	 */
	private int mHeldHandle = HANDLE_NONE;
	/**
	 * Side left open by the last finished open or close.
	 */
	private int mWhichIsOpenning = HANDLE_NONE;
	/**
	 * Horizontal shift of the center page in pixels: positive reveals the left page, negative the
	 * right.
	 */
	private float mOffsetX;

	/**
	 * Raw x of the previous MOVE, so each MOVE adds only its own delta.
	 */
	private float mDownX;
	private boolean mIsAnimating;
	private RectF mTempRect;

	public interface OnScrollListener {
		void onScrollStart();

		void onScrollEnd(int whichIsOpenning);
	}

	public OnScrollListener mOnScrollListener;

	public WHSlippingPageContainer(Context context,
			WHSlippingPage leftPage, WHSlippingPage centerPage,
			WHSlippingPage rightPage) {
		super(context);

		this.mLeftPage = leftPage;
		this.mCenterPage = centerPage;
		this.mRightPage = rightPage;

		// Side pages are added before the center page so the center page is drawn above them; only
		// the center page gets the touch listener.
		if (leftPage != null)
			addView(leftPage);

		if (rightPage != null)
			addView(rightPage);

		if (centerPage != null) {
			centerPage.setOnTouchListener(this);
			addView(centerPage);
		}

		mHanleWidth = context.getResources().getDimension(R.dimen.handle_width);

		mTempRect = new RectF();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (mLeftPage != null && mLeftPage.isShown()) {
			mLeftPage.layout(left, top, right, bottom);
		}

		if (mRightPage != null && mRightPage.isShown()) {
			mRightPage.layout(left, top, right, bottom);
		}

		// Only the center page is shifted by mOffsetX; the side pages always fill the container.
		if (mCenterPage != null && mCenterPage.isShown()) {
			mCenterPage
					.layout((int) mOffsetX + left, top, (int) mOffsetX + right,
							bottom);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Logger.d(TAG, "onTouch. event=" + event);

		if (mCenterPage == null || mIsAnimating)
			return false;

		final float _x = event.getRawX();
		final float _y = event.getRawY();
		final int width = getWidth();

		switch (event.getAction()) {
		// The handle is picked on the first MOVE, not on DOWN, and that MOVE only records mDownX
		// without moving the page.
		case MotionEvent.ACTION_DOWN:
			// do nothing here!
			break;

		case MotionEvent.ACTION_MOVE:
			if (mHeldHandle == HANDLE_NONE) {
				int which_handle_is_held = getHeldHandle(_x, _y);
				if (which_handle_is_held == HANDLE_NONE) {
					Logger.d(TAG, "onTouch. held none.");
					// Returning false leaves a move outside both strips to the center page's own
					// handling.
					return false;
				}

				Logger.d(TAG, "onTouch. mHeldHandle=" + mHeldHandle);

				switchLeftAndRightView(which_handle_is_held);

				mHeldHandle = which_handle_is_held;
				mDownX = _x;
			} else {
				if (mOnScrollListener != null) {
					mOnScrollListener.onScrollStart();
				}

				mOffsetX += _x - mDownX;

				// Limits the offset to the held handle's side. With width 480 and a 40 px strip, a
				// left drag stays within 0..440 and a right drag within -440..0.
				switch (mHeldHandle) {
				case HANDLE_LEFT:
					if (mOffsetX < 0f)
						mOffsetX = 0f;
					else if (mOffsetX > width - mHanleWidth) {
						mOffsetX = width - mHanleWidth;
					}
					break;
				case HANDLE_RIGHT:
					if (mOffsetX > 0f)
						mOffsetX = 0f;
					else if (mOffsetX < mHanleWidth - width) {
						mOffsetX = mHanleWidth - width;
					}
					break;
				default:
					break;
				}

				requestLayout();
				invalidate();
				mDownX = _x;
			}
			break;

		case MotionEvent.ACTION_UP:
			Logger.d(TAG, "ACTION_UP. mWhichIsOpenning=" + mWhichIsOpenning);
			
			// With nothing open, letting go past half the width opens the page and anything less
			// snaps it back; width 480 needs an offset of at least 240. When a side is already
			// open, any release closes it.
			if (mWhichIsOpenning == HANDLE_NONE) {
				if (Math.abs(mOffsetX) >= (width / 2)) {
					openSlippingView(mHeldHandle);
				} else {
					closeSlippingView();
				}
			} else {
				closeSlippingView();
			}

			mHeldHandle = HANDLE_NONE;
			break;
		}
		return true;
	}

	public void closeSlippingView() {

		Logger.e(TAG, "closeSlippingView");

		if (mCenterPage == null || mIsAnimating)
			return;

		mIsAnimating = true;
		// The animation only moves the drawing back by -mOffsetX; the layout offset itself is
		// reset to 0 in onAnimationEnd.
		TranslateAnimation anim = new TranslateAnimation(0f, -mOffsetX, 0f, 0f);
		anim.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mOffsetX = 0f;
				requestLayout();
				mWhichIsOpenning = HANDLE_NONE;
				mIsAnimating = false;

				if (mOnScrollListener != null) {
					mOnScrollListener.onScrollEnd(mWhichIsOpenning);
				}

				Logger.d(TAG, "Slipping view closed. mWhichIsOpenning="
						+ mWhichIsOpenning);
			}
		});

		anim.setDuration(300);
		anim.setFillEnabled(true);
		mCenterPage.startAnimation(anim);

	}

	public void openSlippingView(final int whichHandle) {

		Logger.e(TAG, "openSlippingView");

		if (mCenterPage == null || mIsAnimating)
			return;

		// An unknown handle leaves the target at 0.
		float expected_offset = 0f;
		switch (whichHandle) {
		case HANDLE_LEFT:
			expected_offset = getWidth() - mHanleWidth;
			break;
		case HANDLE_RIGHT:
			expected_offset = mHanleWidth - getWidth();
			break;
		default:
			break;
		}

		// When the page already sits at the target, the open state is recorded and reported
		// without animating.
		if (expected_offset == mOffsetX) {
			mWhichIsOpenning = whichHandle;
			Logger.d(TAG, "Slipping view opened. mWhichIsOpenning is "
					+ mWhichIsOpenning);
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollEnd(mWhichIsOpenning);
			}
			return;
		}

		// A target of 0 never animates, so an unknown handle with a nonzero offset does nothing.
		if (expected_offset != 0f) {
			mIsAnimating = true;
			TranslateAnimation anim = new TranslateAnimation(0f,
					expected_offset - mOffsetX, 0f, 0f);
			final float targetOffset = expected_offset;
			anim.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mOffsetX = targetOffset;
					requestLayout();
					mWhichIsOpenning = whichHandle;
					mIsAnimating = false;

					if (mOnScrollListener != null) {
						mOnScrollListener.onScrollEnd(mWhichIsOpenning);
					}

					Logger.d(TAG,
							"Slipping view opened. mWhichIsOpenning="
									+ mWhichIsOpenning);
				}
			});
			anim.setDuration(300);
			anim.setFillEnabled(true);
			mCenterPage.startAnimation(anim);
		}
	}

	/**
	 * x is made relative to the center page's current left edge, so the strips move with the page.
	 * With width 480, a 40 px strip and the page open at left 440, a raw x of 460 becomes 20 and
	 * falls in the left strip.
	 */
	private int getHeldHandle(float x, float y) {
		int width = getWidth();
		int height = getHeight();

		x = x - mCenterPage.getLeft();

		Logger.d(TAG, "getHeldHandle. x=" + x + ", y=" + y);

		if (isInBoundary(x, y, 0, 0, mHanleWidth, height))
			return HANDLE_LEFT;

		if (isInBoundary(x, y, width - mHanleWidth, 0, width, height))
			return HANDLE_RIGHT;

		return HANDLE_NONE;
	}

	private boolean isInBoundary(float x, float y, float left, float top,
			float right, float bottom) {
		mTempRect.set(left, top, right, bottom);
		return mTempRect.contains(x, y);
	}

	private abstract class AnimationListenerAdapter implements
			Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
			// do nothing
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// do nothing
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// do nothing
		}
	}

	/**
	 * Shows only the side page that the held handle reveals and hides the other; any other value
	 * leaves both as they are.
	 */
	public void switchLeftAndRightView(int whichHanle) {
		switch (whichHanle) {
		case HANDLE_LEFT:
			if (mLeftPage != null)
				mLeftPage.setVisibility(View.VISIBLE);
			if (mRightPage != null)
				mRightPage.setVisibility(View.INVISIBLE);
			break;
		case HANDLE_RIGHT:
			if (mLeftPage != null)
				mLeftPage.setVisibility(View.INVISIBLE);
			if (mRightPage != null)
				mRightPage.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * True when the left page is the one open.
	 */
	public boolean isWeiboPageOpen() {
		return mWhichIsOpenning == HANDLE_LEFT;
	}

	/**
	 * True when the right page is the one open.
	 */
	public boolean isFriendPageOpen() {
		return mWhichIsOpenning == HANDLE_RIGHT;
	}

	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}
}
