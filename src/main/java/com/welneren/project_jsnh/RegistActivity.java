/*
 * Runs the first step of sign-up: the user enters a phone number, and SendCodeTask posts it to the
 * VerificationCode endpoint off the UI thread. On a result of "0" it swaps the screen to the
 * code-check layout and stores the returned code and the phone number in fields. It then starts a
 * Timer whose ticks update a countdown text through the main-thread handler. things() later
 * compares the typed code with the stored one and forwards phone and code to RegistPwdActivity, or
 * the resend button restores the first layout.
 */
package com.welneren.project_jsnh;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welneren.util.ApiUrls;
import com.pt.loadimage.ToastUtil;
import com.pt.net.TolerantHttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity  {
	TextView step1Text,step2Text,step3Text;
	EditText phoneEdit;
	CheckBox agreeCheckBox;
	TextView checkHintText,countdownText,resendButton,agreementText;
	
	// 验证码倒计时
	Timer timer = null;
	/**
	 * Seconds left before resend is allowed; the timer decrements it once per tick, and it is put
	 * back to 30 only when a later successful request replaces an existing timer.
	 */
	int countdownSeconds = 30;
	/**
	 * Created on the UI thread, so Runnables posted to it from the Timer thread run on the UI
	 * thread where views may be changed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
		};
	};
	
	// 验证码
	String verifyCode = "";
	
	// 最终的手机号
	String finallyPhoneNum = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 必须在setContentView之前
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_regist);

		initViews();

	}

	@Override
	protected void onDestroy() {
		// Stops the timer so no further ticks post updates to views of a destroyed activity.
		if(timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void initViews() {
		step1Text = (TextView) findViewById(R.id.regist_1);
		step2Text = (TextView) findViewById(R.id.regist_2);
		step3Text = (TextView) findViewById(R.id.regist_3);
		
		// Black marks step 1 as the current step and grey marks the others; RegistPwdActivity
		// inverts this for step 2.
		step1Text.setTextColor(Color.parseColor("#000000"));
		step2Text.setTextColor(Color.parseColor("#676767"));
		step3Text.setTextColor(Color.parseColor("#676767"));
		
		agreeCheckBox = (CheckBox) findViewById(R.id.regist_checkbox);
		phoneEdit = (EditText) findViewById(R.id.login_name_text);
		
		agreementText = (TextView) findViewById(R.id.check_text);
		agreementText.setText(Html.fromHtml("已阅读并同意<font color=\"#FFCCCC\">《金色年华用户协议》"));
		agreementText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RegistActivity.this, ClauseActivity.class);
				startActivity(intent);
			}
		});
		
		// 返回登录
		findViewById(R.id.login_regist).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Must run right after activity_regist_check is set, because the earlier view references
	 * belong to the replaced layout; phoneEdit is re-bound to that layout's login_name_text view.
	 */
	public final void setupCheckViews() {
		step1Text = (TextView) findViewById(R.id.regist_1);
		step2Text = (TextView) findViewById(R.id.regist_2);
		step3Text = (TextView) findViewById(R.id.regist_3);
		
		step1Text.setTextColor(Color.parseColor("#000000"));
		step2Text.setTextColor(Color.parseColor("#676767"));
		step3Text.setTextColor(Color.parseColor("#676767"));
		
		phoneEdit = (EditText) findViewById(R.id.login_name_text);
		
		checkHintText = (TextView) findViewById(R.id.regist_check_v);
		checkHintText.setText(Html.fromHtml("我们已经发送了<font color=\"#FFCCCC\">验证码</font>到您的手机"));
		
		countdownText = (TextView) findViewById(R.id.check_current_time);
		
		resendButton = (TextView) findViewById(R.id.send_rechekc_btn);
	}
	
	@Override
	public void things(View view) {
		switch (view.getId()) {
		case R.id.send_btn:
			// Only an empty field is rejected; any other text is sent as the phone number.
			if("".equals(phoneEdit.getText().toString())) {
				ToastUtil.showToast("请正确输入电话号码");
				return;
			}
			if(agreeCheckBox.isChecked()) {
				new SendCodeTask().execute();
				
			} else {
				ToastUtil.showToast("请参阅《金色年华用户协议》");
			}
			break;
		case R.id.send_chekc_btn:
			// After the layout swap, phoneEdit refers to the field in the check layout, so this
			// compares the typed text with the code returned by the server.
			if(phoneEdit.getText().toString().equals(verifyCode)) {
				
				Intent intent = new Intent();
				intent.setClass(RegistActivity.this, RegistPwdActivity.class);
				intent.putExtra("phone", finallyPhoneNum);
				intent.putExtra("code", verifyCode);
				startActivity(intent);
				finish();
				
			} else {
				ToastUtil.showToast("验证码输入错误");
			}
			
			break;
		case R.id.send_rechekc_btn:
			// Brings back the phone-entry layout; the old countdown timer is left alone and is
			// cancelled if a later request succeeds.
			setContentView(R.layout.activity_regist);
			initViews();
			
			break;
		case R.id.del_btn:
			phoneEdit.setText("");
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 请求验证码
	 */
	public final class SendCodeTask extends AsyncTask<Object, Void, String> {

		private String requestCode() {
			List<org.apache.http.NameValuePair> parameters = new ArrayList<org.apache.http.NameValuePair>();
			String timeStamp = getTimeStamp();

			parameters.add(new BasicNameValuePair("phone", phoneEdit.getText().toString()));
			parameters.add(new BasicNameValuePair("timestamp", timeStamp));

			String responseString = null;

			try {
				responseString = TolerantHttpHelper.postForm(ApiUrls.userApiUrl + "VerificationCode", parameters);
			} catch (Exception e) {
				e.printStackTrace();
			} 

			return responseString;
		}
		
		/**
		 * Runs on the calling UI thread before execute(), so the keyboard is hidden and the
		 * loading dialog shown before the request starts.
		 */
		public SendCodeTask() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
			ToastUtil.showLoading(RegistActivity.this, "正在提交...");
		}
		
		@Override
		protected String doInBackground(Object... params) {
			return requestCode();
		}
		
		@Override
		protected void onPostExecute(String result) {
			String resultString = result;
			try {
				// A null response from a failed request makes this throw; the catch logs it and
				// the loading dialog is still hidden below.
				JSONObject resultObj = new JSONObject(resultString);
				// 请求验证码成功
				if (resultObj.has("result") && "0".equals(resultObj.getString("result"))) {
					finallyPhoneNum = phoneEdit.getText().toString();
					
					setContentView(R.layout.activity_regist_check);
					setupCheckViews();
					
					// Kept for the local comparison in things() and passed on to the password
					// step.
					verifyCode = resultObj.getString("code");
					
					// 计时器
					if(timer != null) {
						// Resetting only here means a first countdown starts from the initial 30.
						timer.cancel();
						countdownSeconds = 30;
					}
					
					timer = new Timer();
					// First tick after 1100 ms, then every 1100 ms: from 30, it reaches 0 after 30
					// ticks, about 33 seconds, and then cancels itself.
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							countdownSeconds--;
							if(countdownSeconds == 0) {
								timer.cancel();
							}
							
							// The value is read again when the Runnable runs, so the text shows
							// the count at that moment.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									countdownText.setText(countdownSeconds + "秒后 可以重新获取验证码");
									if(countdownSeconds == 0) {
										countdownText.setVisibility(View.GONE);
										resendButton.setVisibility(View.VISIBLE);
									}
								}
							});
						}
					}, 1100, 1100);
					
				} else {
					ToastUtil.showToast(resultObj.getString("message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on success, on a server error and after any exception, so the dialog always
			// closes.
			ToastUtil.hideLoading();
			super.onPostExecute(result);
		}
	}
}
