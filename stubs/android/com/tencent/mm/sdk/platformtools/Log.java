// Plain stand-in for the WeChat SDK's logger (WeChat sharing is not rebuilt): a(tag, msg) logs an error.
package com.tencent.mm.sdk.platformtools;

public final class Log {

	public static void a(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
