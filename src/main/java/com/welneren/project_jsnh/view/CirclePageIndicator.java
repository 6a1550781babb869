/*
 * Draws a row of dots for a ViewPager's pages and fills the dot of the current page. setViewPager
 * registers this view as the pager's page listener and reads the starting page; onPageSelected and
 * setCurrentItem then update currentPage and redraw. The dot count is read from the pager's
 * adapter at measure and draw time, so with no pager or adapter the view measures only its padding
 * and draws nothing.
 */
package com.welneren.project_jsnh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 图片页码指示：one circle per page of the ViewPager, the current one filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private int currentPage;
	private float radius;
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A radius of 4dp in pixels; the stroke is a third of it, and neighbouring dots are one
		// diameter apart.
		radius = 4 * context.getResources().getDisplayMetrics().density;
		fillPaint.setColor(Color.parseColor("#FF8800"));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(radius / 3);
		strokePaint.setColor(Color.GRAY);
	}

	public void setViewPager(ViewPager pager) {
		if (viewPager != null) {
			// Unregisters from the previous pager so its page changes no longer move the dots.
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = pager;
		viewPager.addOnPageChangeListener(this);
		currentPage = pager.getCurrentItem();
		// Re-measures because the width depends on the page count.
		requestLayout();
		invalidate();
	}

	/**
	 * Moves the pager to page item and marks it.
	 */
	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	private int getPageCount() {
		return viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		// The width is count dots of 2r plus count-1 gaps of 2r; for example, 3 pages at r=8 give
		// 48+32 = 80px plus padding.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius * 2);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		float step = 4 * radius;
		// Centres the row and moves to the first dot's centre. For example, a width of 100, 3 dots
		// and r=8 give (100-80)/2+8 = 18, so the centres are 18, 50 and 82.
		float left = (getWidth() - (count * 2 * radius + (count - 1) * 2 * radius)) / 2 + radius;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			float cx = left + i * step;
			if (i == currentPage) {
				// The fill is drawn before the outline so the grey ring stays visible on the
				// current dot.
				canvas.drawCircle(cx, cy, radius, fillPaint);
			}
			canvas.drawCircle(cx, cy, radius, strokePaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
