// Stands in for com.loopj.android.http.AsyncHttpClient (android-async-http, 1.4.4-style API) under the
// obfuscated name the app calls; hands on to the served 1.4.8 jar.
package com.c.a.a;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.client.HttpClient;

public class a_2 extends AsyncHttpClient {

	/** post */
	public void a(String url, g params, c handler) {
		post(url, params, handler);
	}

	/** getHttpClient */
	public HttpClient a() {
		return getHttpClient();
	}
}
