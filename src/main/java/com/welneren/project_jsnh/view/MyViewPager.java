/*
 * A ViewPager that, whenever it handles a touch event, tells its parent not to intercept the rest
 * of the gesture, so scrolling containers do not take swipes meant for the pager.
 */
package com.welneren.project_jsnh.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		if (handled) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return handled;
	}

}
