// Stands in for com.nostra13.universalimageloader.core.assist.QueueProcessingType under the obfuscated
// name the app calls (constants map by name).
package com.d.a.b.a;

public enum k {
	LIFO
}
