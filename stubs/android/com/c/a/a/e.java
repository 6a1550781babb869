// Stands in for a typed JSON response handler of android-async-http (like BaseJsonHttpResponseHandler)
// under the obfuscated name the app calls; hands on to the served 1.4.8 handler, which runs a(String)
// off the UI thread.
package com.c.a.a;

import com.a.a.d_2;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;

public abstract class e<T> extends BaseJsonHttpResponseHandler<Object> implements c {

	/** Request started. */
	public void b() {
	}

	/** Request finished, after success or failure. */
	public void a() {
	}

	/** Parses the response body; a List (or null) is a success, anything else a failure. */
	protected abstract Object a(String response) throws d_2;

	public void a(List<T> result) {
	}

	public void a(Throwable error, String content) {
	}

	@Override
	public final void onStart() {
		b();
	}

	@Override
	public final void onFinish() {
		a();
	}

	@Override
	protected final Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
		return isFailure ? null : a(rawJsonData);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
		if (response == null || response instanceof List) {
			a((List<T>) response);
		} else {
			a(new d_2(), rawJsonResponse);
		}
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, Throwable error, String rawJsonData, Object errorResponse) {
		a(error, rawJsonData);
	}
}
