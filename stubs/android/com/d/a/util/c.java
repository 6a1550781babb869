// Stands in for com.nostra13.universalimageloader.utils.L (the loader's logger) under the obfuscated name
// the in-tree com.d.a code calls.
package com.d.a.util;

import com.nostra13.universalimageloader.utils.L;

public final class c {

	/** e(Throwable) */
	public static void a(Throwable throwable) {
		L.e(throwable);
	}
}
