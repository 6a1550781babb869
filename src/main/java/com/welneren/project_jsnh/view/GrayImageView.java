/*
 * An ImageView that can show its drawable in grayscale. setGrayed stores the flag and invalidates.
 * Each onDraw then applies or clears a zero-saturation color filter on the current drawable before
 * the normal draw, so a drawable set later still follows the flag.
 */
package com.welneren.project_jsnh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可灰化的ImageView
 * 
 */
public class GrayImageView extends ImageView {

	private final ColorMatrixColorFilter grayFilter;

	private boolean grayed;
	private Paint grayPaint;

	public GrayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ColorMatrix colorMatrix = new ColorMatrix();
		// Saturation 0 maps each pixel to a gray of equal luminance.
		colorMatrix.setSaturation(0);
		grayFilter = new ColorMatrixColorFilter(colorMatrix);
		grayPaint = new Paint();
		grayPaint.setColorFilter(grayFilter);
	}

	public final void setGrayed(boolean grayed) {
		this.grayed = grayed;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (grayed) {
				drawable.setColorFilter(grayFilter);
			} else {
				// Clearing the filter matters because the drawable keeps the filter from an
				// earlier grayed draw.
				drawable.clearColorFilter();
			}
		}
		super.onDraw(canvas);
	}

}
