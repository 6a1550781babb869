/*
 * Runs the password step of sign-up, using the phone and code extras set by RegistActivity. It
 * starts push binding on create, because RegisterTask refuses to submit until PushMessageReceiver
 * reports a binding and sends its user and channel ids with the form. A TextWatcher scores the
 * password with passwordStrength and shows one of three level images. When the server reports
 * success, the task stores the returned data in PrefsHelper. It then opens MainActivity for a
 * single user, or ChoiseActivity when the response lists several users.
 */
package com.welneren.project_jsnh;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welneren.chat.util.PushUtil;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.LoginUsersKeeper;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.project_jsnh.receiver.PushMessageReceiver;
import com.welneren.util.ApiUrls;
import com.welneren.util.Md5Util;
import com.pt.loadimage.ToastUtil;
import com.pt.net.TolerantHttpHelper;
import com.utils.PrefsHelper;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistPwdActivity extends BaseActivity {
	TextView step1Text, step2Text, step3Text, resendButton, strengthText;
	EditText passwordEdit, confirmPasswordEdit;
	ImageView pwdLevelImage;

	Handler		handler 				= new Handler() {
											public void handleMessage(Message msg) {

											};
										};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 必须在setContentView之前
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_regist_pwd);
		// Binding starts here so it can finish while the user types; RegisterTask checks it again
		// before sending.
		if (!PushMessageReceiver.isBound()) {
			PushUtil.startPush(getApplicationContext());
		}

		step1Text = (TextView) findViewById(R.id.regist_1);
		step2Text = (TextView) findViewById(R.id.regist_2);
		step3Text = (TextView) findViewById(R.id.regist_3);

		// Grey, black, grey highlights step 2 as the current step.
		step1Text.setTextColor(Color.parseColor("#676767"));
		step2Text.setTextColor(Color.parseColor("#000000"));
		step3Text.setTextColor(Color.parseColor("#676767"));

		findViewById(R.id.login_regist).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		passwordEdit = (EditText) findViewById(R.id.login_name_text);
		confirmPasswordEdit = (EditText) findViewById(R.id.login_pwd_text);

		strengthText = (TextView) findViewById(R.id.check_current_time);

		resendButton = (TextView) findViewById(R.id.send_rechekc_btn);

		pwdLevelImage = (ImageView) findViewById(R.id.pwd_level);

		passwordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Scores 3 and up show level 3 and a score of 2 shows level 2; everything lower
				// shows level 1, e.g. "abc" scores 1 and "abc123" scores 2.
				if (RegistPwdActivity.passwordStrength(s.toString()) >= 3) {
					pwdLevelImage.setImageResource(R.drawable.security_level_3);
				} else if (RegistPwdActivity.passwordStrength(s.toString()) >= 2) {
					pwdLevelImage.setImageResource(R.drawable.security_level_2);
				} else {
					pwdLevelImage.setImageResource(R.drawable.security_level_1);
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Counts how many of five character classes occur at least once, giving 0 to 5: uppercase
	 * ASCII, lowercase ASCII, digit, underscore, and anything outside [a-zA-Z0-9_]. For example
	 * "Ab1_" scores 4, "Ab1_!" scores 5 and "" scores 0; a non-ASCII letter counts only in the
	 * last class.
	 */
	public static int passwordStrength(String s) {
		int strength = 0;

		if (Pattern.compile("[A-Z]").matcher(s).find()) {
			strength++;
		}
		if (Pattern.compile("[a-z]").matcher(s).find()) {
			strength++;
		}
		if (Pattern.compile("[0-9]").matcher(s).find()) {
			strength++;
		}
		if (Pattern.compile("[_]").matcher(s).find()) {
			strength++;
		}
		if (Pattern.compile("\\W").matcher(s).find()) {
			strength++;
		}

		return strength;
	}

	@Override
	public void things(View view) {
		switch (view.getId()) {
		case R.id.send_btn:
			// Equality is the only check made here, so two empty fields also pass.
			if (passwordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
				new RegisterTask().execute();
			} else {
				ToastUtil.showToast("您两次输入的密码不同！");
			}

			break;
		case R.id.login_del_pwd:
			passwordEdit.setText("");
			break;

		case R.id.login_del_re_pwd:
			confirmPasswordEdit.setText("");
			break;

		case R.id.send_rechekc_btn:
			// Starts a new phone step and finishes this one instead of returning to an earlier
			// instance.
			startActivity(new Intent(this, RegistActivity.class));
			finish();

			break;
		default:
			break;
		}
	}

	/**
	 * 注册
	 */
	public final class RegisterTask extends AsyncTask<Object, Void, String> {

		private String submitRegister() {

			// Builds the same JSON shape the server returns, so onPostExecute shows this message
			// through its normal failure branch.
			if (!PushMessageReceiver.isBound()) {
				JSONObject json = new JSONObject();
				try {
					json.put("result", -1);
					json.put("message", "网络异常，请重试！");
					return json.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return "";
			}

			List<org.apache.http.NameValuePair> parameters = new ArrayList<org.apache.http.NameValuePair>();
			String timeStamp = getTimeStamp();

			parameters.add(new BasicNameValuePair("phone", getIntent().getStringExtra("phone")));
			// Only the uppercase hex MD5 of the password is sent; the same form is stored locally
			// on success.
			parameters.add(new BasicNameValuePair("password", Md5Util.md5(passwordEdit.getText().toString()).toUpperCase(Locale.getDefault())));
			parameters.add(new BasicNameValuePair("code", getIntent().getStringExtra("code")));
			parameters.add(new BasicNameValuePair("timestamp", timeStamp));

			// These ids come from the push binding that was confirmed above.
			parameters.add(new BasicNameValuePair("buserId", PushMessageReceiver.getBindUserId()));
			parameters.add(new BasicNameValuePair("channel_Id", PushMessageReceiver.getBindChannelId()));
			parameters.add(new BasicNameValuePair("client", "android"));

			String responseString = null;

			try {
				responseString = TolerantHttpHelper.postForm(ApiUrls.userApiUrl + "Register", parameters);
			} catch (SocketTimeoutException e) {
				JSONObject json = new JSONObject();
				try {
					json.put("result", -1);
					json.put("message", "登录超时，请重试！");
					return json.toString();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (ConnectException e) {
				JSONObject json = new JSONObject();
				try {
					json.put("result", -2);
					json.put("message", "网络连接失败，请重试！");
					return json.toString();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Null here makes the JSON parse in onPostExecute throw, which shows the generic error
			// toast.
			return responseString;
		}

		public RegisterTask() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
			ToastUtil.showLoading(RegistPwdActivity.this, "正在提交...");
		}

		@Override
		protected String doInBackground(Object... params) {
			return submitRegister();
		}

		@Override
		protected void onPostExecute(String result) {
			String resultString = result;
			try {
				// The result is read as a string, so a numeric 0 from the server matches "0" too.
				JSONObject resultObj = new JSONObject(resultString);
				// 注册成功
				if (resultObj.has("result") && "0".equals(resultObj.getString("result"))) {
					String phone = getIntent().getStringExtra("phone");

					String customerphone = resultObj.optString("customerphone");
					String companyphone = resultObj.optString("companyphone");

					// Missing keys are stored as empty strings because optString is used.
					PrefsHelper.put("customerphone", customerphone);
					PrefsHelper.put("companyphone", companyphone);
					PrefsHelper.put("current_user_detail_key", resultObj.toString());

					LoginUsersKeeper.addLoginUser(phone);

					// Success requires a "users" array; without one getJSONArray throws and the
					// catch shows the error toast.
					JSONArray userArray = resultObj.getJSONArray("users");

					// With exactly one user, that user is stored as current together with its id,
					// and the contacts table is cleared before MainActivity opens.
					if (userArray.length() == 1) {
						PrefsHelper.put("current_user_key", userArray.getJSONObject(0).toString());
						PrefsHelper.put("current_user_name_key", phone);
						PrefsHelper.put("current_user_pwd_md5_key",
								Md5Util.md5(confirmPasswordEdit.getText().toString()).toUpperCase(Locale.getDefault()));
						PrefsHelper.put("current_user_id_key", UserInfo.GetUserInfo(userArray.getJSONObject(0).toString()).id);

						ContactEntity.clearContactsTable();

						Intent intent = new Intent();
						intent.setClass(RegistPwdActivity.this, MainActivity.class);
						startActivity(intent);
					} else {
						// With zero or several users, the full response and the users array are
						// handed to ChoiseActivity for the selection.
						Intent intent = new Intent();
						intent.setClass(RegistPwdActivity.this, ChoiseActivity.class);
						PrefsHelper.put("login_all_user_key", resultString);
						// Hashes the confirm field, which matched the password field when the task
						// was started.
						PrefsHelper.put("current_user_pwd_md5_key",
								Md5Util.md5(confirmPasswordEdit.getText().toString()).toUpperCase(Locale.getDefault()));
						PrefsHelper.put("current_user_name_key", phone);
						intent.putExtra("users_key", resultObj.getString("users"));
						startActivity(intent);
					}
					finish();
				} else {
					ToastUtil.showToast(resultObj.getString("message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Covers an unparsable or null response and a success reply without "users".
				ToastUtil.showToast("登录异常！");
			}
			// Runs after both branches and after the catch, so the loading dialog shown in the
			// constructor is always closed.
			ToastUtil.hideLoading();
			super.onPostExecute(result);
		}
	}
}
