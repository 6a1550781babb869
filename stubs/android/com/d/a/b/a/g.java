// Stands in for com.nostra13.universalimageloader.core.assist.ImageSize under the obfuscated name the
// in-tree com.d.a code calls.
package com.d.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageSize;

public class g extends ImageSize {

	public g(int width, int height) {
		super(width, height);
	}

	/** getWidth */
	public int a() {
		return getWidth();
	}

	/** getHeight */
	public int b() {
		return getHeight();
	}
}
