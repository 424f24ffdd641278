/*
 * A GridView whose touch handling swallows exceptions from the base class and reports a touch as
 * handled only for a down event strictly between two side strips, each handle_width wide; every
 * other action returns false.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.orange.weihu.R;

public class WHGridView extends GridView {

	public WHGridView(Context context) {
		super(context);
	}

	public WHGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WHGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		boolean result = false;
		try{
			result = super.onTouchEvent(ev);
		}catch (Exception e) {
		}
		
		// Only a down event away from the side handles keeps the grid's own result
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
             float x = getResources().getDimension(R.dimen.handle_width);
             // Raw screen X is tested against the view's width; e.g. width 480 and handle 40 keep
             // only 40 < x < 440.
             if(!(ev.getRawX() > x && ev.getRawX() < getWidth() - x)) {
            	 result = false;
             }
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

}
