/*
 * Draws a horizontal progress bar with an optional text label above it, placed so the label's
 * right edge follows the current progress. setLabel stores the text, sets the paint's size and
 * color, and invalidates. onDraw then shifts the bar down by one text line plus a small gap and
 * draws the label at a position computed from progress and max. With no text, the bar draws as a
 * plain ProgressBar.
 */
package com.welneren.project_jsnh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.welneren.project_jsnh.R;

public class ExamResultProgressBar extends ProgressBar {

	private String text;

	private float offsetY;
	private Paint paint;

	public ExamResultProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A gap of 3 density-independent pixels between the label's baseline and the bar.
		offsetY = 3.0F * context.getResources().getDisplayMetrics().density;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(15);
	}

	public final void setLabel(String text, int textSize, int colorRes) {
		this.text = text;
		// The textSize argument is not read; the size is always 12 times the screen density.
		paint.setTextSize(12 * getContext().getResources().getDisplayMetrics().density);
		int color = colorRes;
		try {
			// The color comes from the resource; the passed value remains only when that lookup
			// throws.
			color = getContext().getResources().getColor(R.color.textblack);
		} catch (Exception e) {
			// keep the passed-in color
		}
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (TextUtils.isEmpty(text)) {
			super.onDraw(canvas);
		} else {
			float socreTop = paint.getTextSize() + getPaddingTop();
			float scoreWidth = paint.measureText(text);
			// Label left = progress fraction × inner width − label width, clamped to the left
			// padding. For example, 50/100 of a 300 px width with a 40 px label gives 110; 10/100
			// gives −10, which clamps to 0.
			float socreLeft = Math.max(
					(float) getProgress() / (float) getMax() * (float) (getWidth() - getPaddingLeft() - getPaddingRight()) - scoreWidth,
					getPaddingLeft());
			canvas.save();
			// Saving and restoring limits the translation to the bar, so drawText below uses
			// unshifted coordinates.
			canvas.translate(getPaddingLeft(), offsetY + socreTop);
			super.onDraw(canvas);
			canvas.restore();
			canvas.drawText(text, socreLeft, socreTop, paint);
		}
	}
}
