// Stands in for com.loopj.android.http.JsonHttpResponseHandler (org.json, 1.4.4-style callbacks) under the
// obfuscated name the app calls; hands on to the served 1.4.8 handler.
package com.c.a.a;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class f extends JsonHttpResponseHandler implements c {

	/** Request started. */
	public void b() {
	}

	/** Request finished, after success or failure. */
	public void a() {
	}

	/** Success with a JSON object; hands on to a(JSONObject). */
	public void b(JSONObject response) {
		a(response);
	}

	public void a(JSONObject response) {
	}

	/** Failure with a JSON body, or none (null); hands on to a(Throwable, String). */
	public void a(Throwable error, JSONObject errorResponse) {
		a(error, errorResponse == null ? null : errorResponse.toString());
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
	public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		b(response);
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
		a(error, errorResponse);
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
		a(error, errorResponse == null ? null : errorResponse.toString());
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
		a(error, content);
	}
}
