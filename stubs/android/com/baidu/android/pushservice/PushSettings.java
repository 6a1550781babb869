// Plain stand-in for Baidu Cloud Push's PushSettings (the push service is not rebuilt).
package com.baidu.android.pushservice;

import android.content.Context;

public final class PushSettings {

	public static void enableDebugMode(Context context, boolean debugEnabled) {
		// The stand-in writes no push logs, so there is nothing to switch.
	}
}
