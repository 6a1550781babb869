// Stands in for com.loopj.android.http.RequestParams (android-async-http) under the obfuscated name
// ChatMsgService calls.
package com.c.b;

import com.loopj.android.http.RequestParams;

public class o extends RequestParams {

	/** put */
	public void a(String key, String value) {
		put(key, value);
	}
}
