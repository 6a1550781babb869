/*
 * Validates the name and password fields, then LoginTask posts the user name, a timestamp and an
 * MD5 signature in the background and reads the JSON reply on the main thread. On result "0", the
 * reply and account details are stored in PrefsHelper. The screen then moves straight to
 * MainActivity when the reply lists one user, or to ChoiseActivity when it lists several, and
 * closes. The name field offers previously used names through OptionsPopup, backed by
 * LoginUsersKeeper. Any change to that field empties the password field.
 */
package com.welneren.project_jsnh;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welneren.app.ChatManager;
import com.welneren.chat.util.PushUtil;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.LoginUsersKeeper;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.project_jsnh.view.OptionsPopup;
import com.welneren.util.ApiUrls;
import com.welneren.util.Md5Util;
import com.welneren.util.NetworkUtil;
import com.pt.loadimage.ToastUtil;
import com.pt.net.TolerantHttpHelper;
import com.utils.PrefsHelper;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 */

public class LoginActivity extends BaseActivity {
	private OptionsPopup userDropdown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setRootClickListener();
		nameEdit = (EditText) findViewById(R.id.login_name_text);
		nameEdit.addTextChangedListener(new TextWatcher() {//用户名改变时清空密码
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This also runs for the programmatic setText calls below, so restoring or picking
				// a name always leaves the password empty.
				pwdEdit.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		pwdEdit = (EditText) findViewById(R.id.login_pwd_text);
		pwdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// These are the same checks as the login button in things: empty fields or no
				// network show a toast instead of starting LoginTask.
				String username = nameEdit.getText().toString(),
						userpwd = pwdEdit.getText().toString();
				if (username.equals("") || userpwd.equals("")) {
					ToastUtil.show("用户或密码不能为空");
				} else {
					if (NetworkUtil.isNetworkAvailable(LoginActivity.this)) {
						new LoginTask().execute();
					} else {
						ToastUtil.show("网络不可用，请检查网络后再试!");
					}
				}
				// Returning false also leaves the editor action to its default handling.
				return false;
			}
		});
		// Pre-fills the first saved user. Focus and the keyboard go to the name field only when no
		// user is saved.
		nameEdit.setText(LoginUsersKeeper.getFirstUser());
		if (nameEdit.getText().length() == 0) {
			nameEdit.requestFocus();
			showKeyboardDelayed(nameEdit);
		}
		// Both keys are reset to empty strings every time the login screen is created.
		PrefsHelper.put("CHANGE_STATE_NOM_KEY", "");
		PrefsHelper.put("CHANGE_STATE_CHANGE_KEY", "");
		userDropdown = new OptionsPopup(this);
		userDropdown.setListener(new OptionsPopup.OptionsListener() {
			@Override
			public void onSelect(String username) {
				// Picking the name already in the field does nothing, so the text watcher does not
				// clear its typed password.
				if (!nameEdit.getText().toString().equals(username)) {
					nameEdit.setText(username);
					pwdEdit.requestFocus();
					showKeyboardDelayed(pwdEdit);
				}
			}

			@Override
			public void onDelete(String username) {
				// Removes the name from the saved list, and clears the field only if it was
				// showing that name.
				LoginUsersKeeper.deleteUser(username);
				if (nameEdit.getText().toString().equals(username)) {
					nameEdit.setText("");
				}
			}

			@Override
			public void onDismiss() {
				((ImageView) findViewById(R.id.login_name_down)).setImageResource(R.drawable.down_arrow_icon);
			}
		});
	}

	@Override
	public void things(final View v) {
		switch (v.getId()) {
			case R.id.login_btn:
				String username = nameEdit.getText().toString(),
						userpwd = pwdEdit.getText().toString();
				if (username.equals("") || userpwd.equals("")) {
					ToastUtil.show("用户或密码不能为空");
				} else {
					if (NetworkUtil.isNetworkAvailable(this)) {
						new LoginTask().execute();
					} else {
						ToastUtil.show("网络不可用，请检查网络后再试!");
					}
				}
				break;

			case R.id.login_regist:
				Intent intent = new Intent();
				intent.setClass(this, RegistActivity.class);
				startActivity(intent);
				break;

			case R.id.login_find_pwd:
				intent = new Intent();
				intent.setClass(this, RePwdActivity.class);
				startActivity(intent);
				break;

			case R.id.login_name_down:
				// Focus is moved off the name field and the keyboard hidden first. The 200 ms
				// delay below gives the keyboard time to close before the popup is placed under
				// the name row, which is the button's parent.
				if (getCurrentFocus().getId() == R.id.login_name_text) {
					findViewById(R.id.login_find_pwd).requestFocus();
				}
				ChatManager.hideKeyboard(nameEdit, this);
				final ArrayList loginUsers = LoginUsersKeeper.getLoginUsers();
				// With no saved users the popup is not shown and the arrow icon stays unchanged.
				if (loginUsers.size() > 0) {
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							userDropdown.show((View) v.getParent(), loginUsers);
							((ImageView) findViewById(R.id.login_name_down)).setImageResource(R.drawable.up_arrow_icon);
						}
					}, 200);
				}
				break;

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public static String buildSignature(String username, String pwdMd5, String timestamp) {
		// The server receives this instead of the password. It is the uppercased MD5 of three
		// values joined without separators: the user name, the timestamp, and the uppercased MD5
		// of the password. The same inputs in a different minute give a different signature.
		return Md5Util.md5(username + timestamp + pwdMd5).toUpperCase(Locale.getDefault());
	}

	public static String currentTimestamp() {
		// Minute precision gives a 12-digit value (year, month, day, hour, minute), so the
		// signature changes at most once per minute.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
		return format.format(new Date());
	}

	private void showKeyboardDelayed(final View view) {
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Posted with a delay so the keyboard request comes after the view has taken
				// focus. SHOW_IMPLICIT asks for the keyboard without forcing it.
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300);
	}

	/**
	 * 用户登录Task
	 */
	public final class LoginTask extends AsyncTask {
		public LoginTask() {
			// Shown on the main thread when the task is created. onPostExecute dismisses it after
			// the try block, whatever the outcome.
			ToastUtil.showLoading(LoginActivity.this, "正在登录...");
		}

		@Override
		protected final Object doInBackground(Object... params) {
			return requestLogin();
		}

		@Override
		protected final void onPostExecute(Object result) {
			String data = (String) result;
			try {
				if (PushUtil.isDebuggable(LoginActivity.this)) Log.w("LoginActivity", "result：" + data);
				JSONObject json = new JSONObject(data);

				// The result is compared as a string. An error reply built in requestLogin carries
				// a numeric -1 or -2, so it falls to the else branch and its message is shown.
				if (json.has("result") && "0".equals(json.getString("result"))) {
					JSONArray users = json.getJSONArray("users");
					//保存登录用户的信息
					PrefsHelper.put("current_user_detail_key", json.toString());
					PrefsHelper.put("companyphone", json.optString("companyphone"));
					LoginUsersKeeper.addLoginUser(userName);
					// With a single user, this stores that user object and its id, and opens
					// MainActivity directly. It also clears the contact table so contacts from an
					// earlier login are not kept.
					if (users.length() == 1) {//该登录用户下面只有一个用户，直接跳到应用
						PrefsHelper.put("current_user_key", users.getJSONObject(0).toString());
						PrefsHelper.put("current_user_name_key", userName);
						PrefsHelper.put("current_user_pwd_md5_key", Md5Util.md5(pwdEdit.getText().toString()).toUpperCase(Locale.getDefault()));
						//保存当前用户的id
						PrefsHelper.put("current_user_id_key", UserInfo.GetUserInfo(users.getJSONObject(0).toString()).id);
						ContactEntity.clearContactsTable();//重新登录，清空联系人数据表
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, MainActivity.class);
						LoginActivity.this.startActivity(intent);
					} else {//该登录用户下面有多个用户，跳到用户选择界面
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, ChoiseActivity.class);
						// With several users, this keeps the whole reply and passes the "users"
						// array on. Choosing the user and storing its id are left to
						// ChoiseActivity.
						PrefsHelper.put("login_all_user_key", data);
						PrefsHelper.put("current_user_pwd_md5_key", Md5Util.md5(pwdEdit.getText().toString()).toUpperCase(Locale.getDefault()));
						PrefsHelper.put("current_user_name_key", userName);
						intent.putExtra("users_key", json.getString("users"));//传递所有的用户
						LoginActivity.this.startActivity(intent);
					}
					// Both success branches close the login screen, so pressing back does not
					// return to it.
					LoginActivity.this.finish();
				} else {
					ToastUtil.show(json.getString("message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.show("登录异常！");
			}
			ToastUtil.dismissLoading();
			super.onPostExecute(data);
		}

		/**
		 * Set on the background thread in requestLogin and read in onPostExecute. AsyncTask makes
		 * the write visible to the main thread.
		 */
		String userName;//存放登录的用户名
		String pwdMd5;
		private String requestLogin() {
			List<NameValuePair> qparams = new ArrayList<>();
			String timestamp = currentTimestamp();
			userName = nameEdit.getText().toString();//获取用户名
			pwdMd5 = Md5Util.md5(pwdEdit.getText().toString()).toUpperCase(Locale.getDefault());//对密码md5加密后大写
			// The "password" parameter carries this signature, not the plain password or its bare
			// MD5.
			String signature = buildSignature(nameEdit.getText().toString(), pwdMd5, timestamp);
			qparams.add(new BasicNameValuePair("username", userName));
			qparams.add(new BasicNameValuePair("password", signature));
			qparams.add(new BasicNameValuePair("timestamp", timestamp));
			try {
				return TolerantHttpHelper.postForm(ApiUrls.userApiUrl + "Login", qparams);
			} catch (SocketTimeoutException e1) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("result", -1);
					jsonObject.put("message", "登录超时，请重试！");
					return jsonObject.toString();
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} catch (ConnectException e1) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("result", -2);
					jsonObject.put("message", "网络连接失败，请重试！");
					return jsonObject.toString();
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Push is stopped after the activity has handled back, so leaving from the login screen
		// also ends push.
		PushUtil.stopPush(getApplicationContext());
	}

	EditText nameEdit, pwdEdit;
}
