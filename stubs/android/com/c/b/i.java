// Stands in for com.loopj.android.http.JsonHttpResponseHandler (org.json, 1.4.6-1.4.8 callbacks) under the
// obfuscated name ChatMsgService calls; hands on to the served 1.4.8 handler.
package com.c.b;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class i extends JsonHttpResponseHandler {

	public void a(JSONObject response) {
	}

	public void a(JSONArray response) {
	}

	/** Retry number retryNo is starting. */
	public void a(int retryNo) {
		super.onRetry(retryNo);
	}

	public void a(Throwable error, JSONObject errorResponse) {
	}

	public void a(Throwable error, JSONArray errorResponse) {
	}

	public void a(String responseString, Throwable error) {
	}

	@Override
	public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		a(response);
	}

	@Override
	public final void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		a(response);
	}

	@Override
	public final void onRetry(int retryNo) {
		a(retryNo);
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
		a(error, errorResponse);
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
		a(error, errorResponse);
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
		a(responseString, error);
	}
}
