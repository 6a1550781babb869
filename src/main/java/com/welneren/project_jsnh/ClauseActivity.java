/*
 * Shows the user agreement. A fixed title is set at once, and an AsyncTask posts a timestamp to
 * the agreement endpoint and renders the returned HTML content. A progress indicator opens when
 * the task is constructed and closes in onPostExecute whatever the outcome.
 */
package com.welneren.project_jsnh;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welneren.util.ApiUrls;
import com.pt.loadimage.ToastUtil;
import com.pt.net.TolerantHttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ClauseActivity extends BaseActivity {

	TextView titleView;
	TextView contentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_clause);
		
		titleView = (TextView)findViewById(R.id.context_title);
		contentView = (TextView)findViewById(R.id.context_content);
		titleView.setText("《金色年华用户协议》");
		new AgreementTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void things(View v) {
	}
	
	public final class AgreementTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object... params) {
			return fetchAgreement();
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			final String resultStr = (String)result;
			try {
				// the request yields null when it failed
				if(resultStr != null) {
					JSONObject jobj = new JSONObject(resultStr);
					// Content is shown only when the response's result equals "0". Any other
					// result or a parse error leaves the text empty but still dismisses the
					// progress indicator.
					if(jobj.has("result") && "0".equals(jobj.getString("result"))) {
						contentView.setText(Html.fromHtml(jobj.getString("content")));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ToastUtil.dismissProgress();
			super.onPostExecute(result);
		}

		/**
		 * Built on the UI thread in onCreate, so the progress indicator appears before the
		 * background request starts.
		 */
		public AgreementTask() {
			ToastUtil.showProgress(ClauseActivity.this, "正在获取用户条款...");
		}

		private String fetchAgreement() {

			List<NameValuePair> paras = new ArrayList<NameValuePair>();
			// The timestamp, at minute resolution, is the only form field sent.
			String timestamp = getTimeStamp();
			paras.add(new BasicNameValuePair("timestamp", timestamp));
			
			String _respStr = null;
			try {
				_respStr = TolerantHttpHelper.postForm(ApiUrls.userApiUrl
						+ "Agreement", paras);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return _respStr;
		}
	}
}
