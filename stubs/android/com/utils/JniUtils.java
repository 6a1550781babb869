// Stand-in for JniUtils: the value a() returns lives in a native library that is not in the source, so
// this returns an empty string; nothing is decoded.
package com.utils;

public final class JniUtils {

	public static String a() {
		return "";
	}
}
