package com.orange.component.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays a GIF. The frames are decoded on a background thread and shown on the UI thread as
 * they arrive, each for its own delay, looping once the whole file is decoded. A stream that is
 * not a GIF shows nothing.
 */
public class GifView extends View implements GifAction {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Rect mDest = new Rect();
	private volatile GifDecoder mDecoder;
	private Bitmap mFrame;
	private int mIndex;
	/** The next frame was due before it was decoded. */
	private boolean mWaiting;

	private final Runnable mNextFrame = new Runnable() {
		@Override
		public void run() {
			GifDecoder decoder = mDecoder;
			if (decoder == null) {
				return;
			}
			int next = mIndex + 1;
			if (next < decoder.getFrameCount()) {
				showFrame(decoder, next);
			} else if (!decoder.isFinished()) {
				mWaiting = true;
			} else if (next > 1) {
				showFrame(decoder, 0);
			}
		}
	};

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts decoding and playing the GIF in is, which is closed when read.
	 */
	public void setGifImage(InputStream is) {
		destroy();
		mDecoder = new GifDecoder(is, this);
		mDecoder.start();
	}

	/**
	 * Stops playing and decoding, and frees the frames.
	 */
	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		GifDecoder decoder = mDecoder;
		mDecoder = null;
		mFrame = null;
		mWaiting = false;
		if (decoder != null) {
			decoder.free();
		}
		invalidate();
	}

	/**
	 * Called on the decoding thread; the frame is shown on the UI thread.
	 */
	@Override
	public void parseOk(final boolean parseStatus, final int frameIndex) {
		final GifDecoder decoder = mDecoder;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (decoder == null || decoder != mDecoder) {
					// destroyed or replaced meanwhile
					return;
				}
				if (!parseStatus) {
					mFrame = null;
					invalidate();
				} else if (frameIndex == 1) {
					requestLayout();
					showFrame(decoder, 0);
				} else if (mWaiting) {
					mWaiting = false;
					mNextFrame.run();
				}
			}
		});
	}

	private void showFrame(GifDecoder decoder, int index) {
		Bitmap frame = decoder.getFrame(index);
		if (frame == null) {
			return;
		}
		mIndex = index;
		mFrame = frame;
		invalidate();
		mHandler.postDelayed(mNextFrame, decoder.getDelay(index));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Bitmap frame = mFrame;
		int w = frame == null ? 0 : frame.getWidth();
		int h = frame == null ? 0 : frame.getHeight();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap frame = mFrame;
		if (frame != null && !frame.isRecycled()) {
			mDest.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(frame, null, mDest, null);
		}
	}
}
