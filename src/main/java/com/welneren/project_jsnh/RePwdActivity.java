/*
 * Two-step password recovery: step 0 takes the user name, step 1 reuses the same field for an
 * email address and posts both with a timestamp via ResetPasswordTask, and step 2 just closes the
 * screen. The step field and the stored username are shared between things() and the task, and the
 * three step labels are darkened in turn to mark the current step. A successful reply hides the
 * input and shows a resend button that posts the same values again.
 */
package com.welneren.project_jsnh;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class RePwdActivity extends BaseActivity {

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	String username;
	TextView stepOneLabel;
	TextView stepTwoLabel;
	TextView stepThreeLabel;
	EditText loginNameInput;
	TextView sendButton;
	LinearLayout inputContent;
	TextView resendButton;
	TextView emailText;
	ImageView pwdFlagIcon;
	ImageView pwdLevelIcon;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_repwd);
		stepOneLabel = (TextView)findViewById(R.id.regist_1);
		stepTwoLabel = (TextView)findViewById(R.id.regist_2);
		stepThreeLabel = (TextView)findViewById(R.id.regist_3);
		stepOneLabel.setTextColor(Color.parseColor("#000000"));
		stepTwoLabel.setTextColor(Color.parseColor("#676767"));
		stepThreeLabel.setTextColor(Color.parseColor("#676767"));
		loginNameInput = (EditText)findViewById(R.id.login_name_text);
		sendButton = (TextView)findViewById(R.id.send_btn);
		pwdLevelIcon = (ImageView)findViewById(R.id.pwd_level);
		pwdFlagIcon = (ImageView)findViewById(R.id.login_pwd_flag);
		inputContent = (LinearLayout)findViewById(R.id.input_content);
		resendButton = (TextView)findViewById(R.id.re_send_btn);
		emailText = (TextView)findViewById(R.id.email);
		emailText.setText("");
		emailText.setVisibility(View.GONE);
		findViewById(R.id.login_regist).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * 0 asks for the user name, 1 for the email, and 2 means the reset mail was sent; only
	 * onPostExecute sets 2.
	 */
	int step=0;

	@Override
	public void things(View v) {
		switch (v.getId()) {
		case R.id.send_btn:
			switch(step){
			case 0:
				username = loginNameInput.getText().toString();
				// An empty name keeps step at 0 and only shows a toast.
				if (!"".equals(username)) {
					step = 1;
					// The field is cleared and switched to email input, so its text at step 1 is
					// the email.
					loginNameInput.setText("");
					loginNameInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					loginNameInput.setHint("请输入您的邮箱名称");
					emailText.setVisibility(View.VISIBLE);
					stepOneLabel.setTextColor(Color.parseColor("#676767"));
					stepTwoLabel.setTextColor(Color.parseColor("#000000"));
				}else{
					ToastUtil.showToast("请正确输入信息");
				}
				break;
			case 1:
				// The button text changes before the reply arrives; if the request fails, step
				// stays 1 and the next tap sends again.
				sendButton.setText("返回登录");
				
				new ResetPasswordTask().execute();
				break;
			case 2:
				finish();
				break;
			}
			break;
		case R.id.re_send_btn:
			// After success the field is hidden but keeps its text, so a resend posts the same
			// email.
			new ResetPasswordTask().execute();
			break;
		case R.id.login_del_pwd:
			loginNameInput.setText("");
			break;
		}

	}
	
	public final class ResetPasswordTask extends
			AsyncTask<Object, Object, Object> {

		/**
		 * Runs on the thread that creates the task, before execute, so the keyboard hides and the
		 * dialog shows first.
		 */
		public ResetPasswordTask() {
			InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(loginNameInput.getWindowToken(), 0);
			ToastUtil.showProgressDialog(RePwdActivity.this, "正在提交...");
		}

		@Override
		protected Object doInBackground(Object... parameters) {
			return requestReset();
		}

		@Override
		protected void onPostExecute(Object result) {
			String resultString = (String) result;
			// a failed request leaves no response to parse
			if (resultString != null) {
				try {
					JSONObject object = new JSONObject(resultString);
					// Success needs a result key equal to the string "0"; any other reply shows
					// its message, and a missing message throws JSONException, which is caught.
					if (object.has("result") && "0".equals(object.getString("result"))) {
						loginNameInput.setVisibility(View.GONE);
						inputContent.setVisibility(View.GONE);
						resendButton.setVisibility(View.VISIBLE);
						emailText.setText(Html
								.fromHtml("我们已经发送了<font color=\"#FF0000\">找回方式</font>到您的邮箱,请注意查收"));
						
						step =2;
						stepTwoLabel.setTextColor(Color.parseColor("#676767"));
						stepThreeLabel.setTextColor(Color.parseColor("#000000"));
					} else {
						ToastUtil.showToast(object.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Dismissed in every case, including a null response or unparsable JSON.
			ToastUtil.dismissProgressDialog();
			super.onPostExecute(resultString);
		}

		private String requestReset() {
			List<NameValuePair> rawParams = new ArrayList<NameValuePair>();
			String stampString = getTimeStamp();
			rawParams.add(new BasicNameValuePair("username", username));
			rawParams.add(new BasicNameValuePair("email", loginNameInput
					.getText().toString()));
			rawParams.add(new BasicNameValuePair("timestamp", stampString));
			String resultString = null;
			// The form goes to userApiUrl plus "BackPassWord"; any exception leaves the result
			// null, which onPostExecute skips.
			try {
				resultString = TolerantHttpHelper.postForm(ApiUrls.userApiUrl
						+ "BackPassWord", rawParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultString;
		}
	}

}
