// Stands in for com.nostra13.universalimageloader.core.assist.ViewScaleType under the obfuscated name the
// in-tree com.d.a code calls (constants map by name).
package com.d.a.b.a;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

public enum m {
	FIT_INSIDE, CROP;

	/** fromImageView */
	public static m a(ImageView imageView) {
		return valueOf(ViewScaleType.fromImageView(imageView).name());
	}
}
