/*
 * Asks the server to send an authentication email when the screen opens, and again on each press
 * of the resend button, with a loading indicator while the request runs. A result of 0 puts the
 * success text in tvEmailAuthResult. Any other result, or a JSON error, is routed into onFailure,
 * so each failure path shows the same failed text.
 */
package com.welneren.project_jsnh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.welneren.app.ChatManager;
import com.welneren.app.TextFailureJsonHandler;
import com.welneren.util.ApiUrls;
import com.pt.loadimage.ToastUtil;

import java.security.InvalidParameterException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class More_EmailAuthActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_email_auth);
		
		sendAuthEmail();
	}
	
	@Override
	public void things(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			this.onBackPressed();
			break;
		case R.id.btnResend:
			sendAuthEmail();
			break;
		case R.id.btnBackToMyInfo:
			startActivity(new Intent(this, More_MyInfoActivity.class));
			this.onBackPressed();
			break;

		default:
			break;
		}
	}

	/**
	 * Posts with no parameters, so the request carries nothing beyond what postAuthenticated adds.
	 * Each resend is a separate request with its own loading indicator.
	 */
	private void sendAuthEmail() {
		ChatManager.postAuthenticated(ApiUrls.userApiUrl
				+ "EmailAuthentication", new RequestParams() ,
				new TextFailureJsonHandler() {


					@Override
					public void onStart() {
						ToastUtil.showLoading(More_EmailAuthActivity.this, "发送中...");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
						try {
							// getInt throws JSONException when result is missing or not a number,
							// and the catch below sends that to onFailure.
							if (json.getInt("result") == 0) {
								setTextById(R.id.tvEmailAuthResult,
										getString(R.string.more_info_email_auth_success));
							} else {
								// A nonzero result counts as failure. The server message is passed
								// along, but onFailure shows only the fixed failed text.
								onFailure(statusCode, headers, json.optString("message"),
										new InvalidParameterException(""));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							onFailure(statusCode, headers, e.getMessage(), e);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
						setTextById(R.id.tvEmailAuthResult,
								getString(R.string.more_info_email_auth_failed));
						
					}

					@Override
					public void onFinish() {
						ToastUtil.hideLoading();
					}
				});
	}
}
