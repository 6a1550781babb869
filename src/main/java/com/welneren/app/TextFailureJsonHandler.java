/*
 * Routes both JSON-typed failure callbacks of the async HTTP handler into the string-typed one, so
 * a subclass handles every failure by overriding that single method. Neither override calls super,
 * so the JSON variants' default handling never runs here.
 */
package com.welneren.app;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON response handler whose failures all reach the text form,
 * onFailure(int, Header[], String, Throwable): a failure with a JSON body hands on its text, one
 * with no body (a refused connection, a time-out) hands on null.
 */
public class TextFailureJsonHandler extends JsonHttpResponseHandler {

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
		onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), error);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
		onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), error);
	}
}
