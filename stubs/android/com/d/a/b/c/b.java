// Stands in for com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer under the
// obfuscated name the app calls.
package com.d.a.b.c;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class b extends FadeInBitmapDisplayer {

	public b(int durationMillis) {
		super(durationMillis);
	}
}
