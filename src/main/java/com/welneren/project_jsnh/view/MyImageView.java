/*
 * Turns any bitmap passed to setImageBitmap into a circular image. It crops a centered square from
 * landscape bitmaps or the top square from portrait ones. It draws a filled circle on a
 * transparent canvas and composites the cropped pixels into it before passing the result to
 * ImageView.
 */
package com.welneren.project_jsnh.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {
	private Paint paint;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		int width = 0;
		int height = 0;
		Rect src;
		RectF rect;
		// bm must be non-null; its size is read right away.
		int bmWidth = bm.getWidth();
		int bmHeight = bm.getHeight();
		float cornor;
		Rect dst;
		if (bmWidth <= bmHeight) {
			width = bmWidth;
			height = bmWidth;

			// This is integer division, so an odd side truncates (for example, 101 gives a radius
			// of 50).
			cornor = bmWidth / 2;

			src = new Rect(0, 0, width, height);
			// Because width equals bmWidth here, this is a width × width square at the origin.
			dst = new Rect(0, 0, bmWidth, width);
		} else {
			width = bmHeight;
			height = bmHeight;

			cornor = bmHeight / 2;

			// For example, a 300×200 bitmap gives a side of 200 and a padding of 50, so src is
			// (50, 0, 250, 200).
			float paddingWidth = (bmWidth - width) / 2;
			src = new Rect((int) paddingWidth, 0, (int) (bmWidth - paddingWidth), height);
			dst = new Rect(0, 0, width, height);
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		rect = new RectF(dst);
		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// A rounded rectangle whose corner radius is half its side is a circle.
		canvas.drawRoundRect(rect, cornor, cornor, paint);

		// SRC_IN keeps bitmap pixels only where the circle was drawn; everything else stays
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, src, dst, paint);
		super.setImageBitmap(output);
	}
}
