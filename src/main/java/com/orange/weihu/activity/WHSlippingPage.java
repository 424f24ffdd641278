/*
 * A FrameLayout that inflates the given layout and holds it as its only child, sized to fill its
 * parent by default. getContainer casts the parent to WHSlippingPageContainer, so the page must be
 * added to one first.
 */
package com.orange.weihu.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class WHSlippingPage extends FrameLayout {

	private final View mContentView;

	public WHSlippingPage(Activity context, int resLayoutId) {
		super(context);
		mContentView = LayoutInflater.from(context).inflate(resLayoutId, null);
		addView(mContentView);
	}

	protected WHSlippingPageContainer getContainer() {
		return (WHSlippingPageContainer) getParent();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
	}
}
