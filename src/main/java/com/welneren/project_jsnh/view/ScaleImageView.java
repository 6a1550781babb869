/*
 * An ImageView that sizes itself to its drawable's aspect ratio. With a bounded width, onMeasure
 * scales the height to match and caps it at any height bound by narrowing the width instead, then
 * switches to CENTER_CROP. With only a bounded height, it derives the width from that height and
 * subtracts the grandparent's vertical padding from the height. Without a usable drawable it
 * defers to ImageView's own measuring. All constructors set the same defaults before initPaints
 * converts the corner sizes to pixels.
 */
package com.welneren.project_jsnh.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ScaleImageView extends ImageView {

	/**
	 * True when the width is bounded and the height follows the aspect ratio. False when only the
	 * height is bounded.
	 */
	private boolean exactSize;

	/**
	 * Corner size, in pixels once initPaints has run.
	 */
	private int cornerWidth;
	private int cornerHeight;

	private BitmapChangeCallback listener;

	private Paint maskPaint;
	private Paint bitmapPaint;

	public ScaleImageView(Context context) {
		super(context);
		exactSize = false;
		cornerWidth = 6;
		cornerHeight = 6;
		initPaints();
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		exactSize = false;
		cornerWidth = 6;
		cornerHeight = 6;
		initPaints();
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		exactSize = false;
		cornerWidth = 6;
		cornerHeight = 6;
		initPaints();
	}

	private void initPaints() {
		// CENTER_INSIDE is only the starting scale type, since a bounded-width measure replaces
		// it.
		setScaleType(ScaleType.CENTER_INSIDE);
		float density = getResources().getDisplayMetrics().density;
		// The corners start as 6dp and are converted to px with int truncation. Example: density
		// 2.75 gives 16.
		cornerWidth *= density;
		cornerHeight *= density;

		maskPaint = new Paint();
		maskPaint.setColor(Color.WHITE);
		maskPaint.setAntiAlias(true);
		// DST_OUT makes this paint erase the destination wherever it draws.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		bitmapPaint = new Paint();
		bitmapPaint.setXfermode(null);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// A width bound takes priority. If both dimensions are UNSPECIFIED, measuring throws.
		if ((widthMode == MeasureSpec.EXACTLY) || (widthMode == MeasureSpec.AT_MOST)) {
			exactSize = true;
		} else if ((heightMode == MeasureSpec.EXACTLY) || (heightMode == MeasureSpec.AT_MOST)) {
			exactSize = false;
		} else {
			throw new IllegalStateException("width or height needs to be set to match_parent or a specific dimension");
		}
		// With no drawable, or one with zero intrinsic width, default measuring is used.
		if ((getDrawable() == null) || (getDrawable().getIntrinsicWidth() == 0)) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			if (exactSize) {
				// limit the width
				int intrinsicWidth = getDrawable().getIntrinsicWidth();
				int intrinsicHeight = getDrawable().getIntrinsicHeight();
				// Example: intrinsic 400x300 at width 200 gives height 150. If heightSize is 100,
				// width becomes 400*100/300 = 133. A heightSize of 0 means no height limit.
				int scaledHeight = intrinsicHeight * widthSize / intrinsicWidth;
				if ((heightSize > 0) && (scaledHeight > heightSize)) {
					widthSize = intrinsicWidth * heightSize / intrinsicHeight;
				} else {
					heightSize = scaledHeight;
				}
				// The scale type is switched to CENTER_CROP every time an exact-width measure
				// runs.
				setScaleType(ScaleType.CENTER_CROP);
				setMeasuredDimension(widthSize, heightSize);
			} else {
				// This branch runs only when the height alone is bounded, so heightSize is that
				// bound.
				int verticalPadding = 0;
				if ((getParent() != null) && (getParent().getParent() != null)) {
					// The grandparent must be a RelativeLayout. Its vertical padding shrinks the
					// height, but the width is still derived from the full heightSize.
					verticalPadding = ((RelativeLayout) getParent().getParent()).getPaddingTop();
					verticalPadding += ((RelativeLayout) getParent().getParent()).getPaddingBottom();
				}
				// For example, intrinsic 400x300 at heightSize 150 gives a width of 200; with 10px
				// top and bottom padding on the grandparent the height becomes 130.
				setMeasuredDimension(getDrawable().getIntrinsicWidth() * heightSize / getDrawable().getIntrinsicHeight(),
						heightSize - verticalPadding);
			}
		}
	}

	public interface BitmapChangeCallback {
	}
}
