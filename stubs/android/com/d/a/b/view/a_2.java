// Stands in for com.nostra13.universalimageloader.core.imageaware.ImageAware under the obfuscated names
// the in-tree ImageViewAware implements.
package com.d.a.b.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.d.a.b.a.m;

public interface a_2 {

	/** getWidth */
	int a();

	/** getHeight */
	int b();

	/** getScaleType */
	m c();

	/** getWrappedView */
	View d();

	/** isCollected */
	boolean e();

	/** getId */
	int f();

	/** setImageDrawable */
	boolean a(Drawable drawable);

	/** setImageBitmap */
	boolean a(Bitmap bitmap);
}
