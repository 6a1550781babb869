// Plain stand-in for the WeChat SDK's logger (WeChat sharing is not rebuilt): e(tag, msg) logs an error.
package com.tencent.mm.sdk.platformtools;

public final class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
