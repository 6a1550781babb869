// Stands in for com.loopj.android.http.AsyncHttpClient (android-async-http, 1.4.6-1.4.8 API) under the
// obfuscated name ChatMsgService calls; hands on to the served 1.4.8 jar.
package com.c.b;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

import java.util.concurrent.ExecutorService;

import org.apache.http.client.HttpClient;

public class b extends AsyncHttpClient {

	/** setConnectTimeout */
	public void a(int timeout) {
		setConnectTimeout(timeout);
	}

	/** setResponseTimeout */
	public void b(int timeout) {
		setResponseTimeout(timeout);
	}

	/** setThreadPool */
	public void a(ExecutorService threadPool) {
		setThreadPool(threadPool);
	}

	/** cancelAllRequests */
	public void a(boolean mayInterruptIfRunning) {
		cancelAllRequests(mayInterruptIfRunning);
	}

	/** getHttpClient */
	public HttpClient a() {
		return getHttpClient();
	}

	/** post */
	public void a(Context context, String url, o params, i handler) {
		post(context, url, params, handler);
	}
}
