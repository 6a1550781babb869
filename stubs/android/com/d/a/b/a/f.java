// Stands in for com.nostra13.universalimageloader.core.assist.ImageScaleType under the obfuscated name
// the app calls (constants map by name).
package com.d.a.b.a;

public enum f {
	EXACTLY
}
