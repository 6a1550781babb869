/*
 * A ViewPager holding a PagerCallback that getPagerCallback and getListener both return. The
 * nested interfaces declare no methods and only mark the roles that the class comment names.
 */
package com.pt.baseview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 详情页的ViewPager。Article pages read the callback the pager holds (getListener and
 * getPagerCallback are one value); PageActivity/ItemCallback mark a host activity that shows
 * the current page's item.
 */
public class ImageDetailViewPager extends ViewPager {

	public interface PageListener {
	}

	public interface PagerCallback extends PageListener {
	}

	public interface PageActivity {
	}

	public interface ItemCallback extends PageActivity {
	}

	private PagerCallback pagerCallback;

	public ImageDetailViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagerCallback getPagerCallback() {
		return pagerCallback;
	}

	public PageListener getListener() {
		return getPagerCallback();
	}
}
