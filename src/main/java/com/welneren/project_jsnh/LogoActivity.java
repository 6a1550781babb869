/*
 * Decides where the app starts. If a password MD5, user name and user id are all saved and
 * auto-login is on, it forwards to MainActivity with an auto-relogin extra. Otherwise it shows
 * full screen for two seconds and then opens LoginActivity. That jump is cancelled if the user
 * backs out or the activity is destroyed first.
 */
package com.welneren.project_jsnh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.welneren.app.LoginPrefs;
import com.welneren.util.Md5Util;
import com.utils.PrefsHelper;

import java.util.Locale;

/**
 * Logo类
 */
public class LogoActivity extends BaseActivity {
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logo);
		//本地保存了登录信息时跳过登录页面，直接进入主界面
		String pwd = PrefsHelper.get("current_user_pwd_key");
		String pwdMd5 = PrefsHelper.get("current_user_pwd_md5_key");
		// A plain password saved earlier is converted once: its uppercased MD5 is stored and the
		// plain value is blanked, so later starts find only the MD5.
		if (TextUtils.isEmpty(pwdMd5) && !TextUtils.isEmpty(pwd)) {//保存的是密码原文时，转换为md5保存
			pwdMd5 = Md5Util.md5(pwd).toUpperCase(Locale.getDefault());
			PrefsHelper.put("current_user_pwd_md5_key", pwdMd5);
			PrefsHelper.put("current_user_pwd_key", "");//清空原文
		}
		String userName = PrefsHelper.get("current_user_name_key");
		String userId = PrefsHelper.get("current_user_id_key");
		if (!TextUtils.isEmpty(pwdMd5) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userId) && LoginPrefs.isAutoLogin()) {
			// Hides the splash content so it is not seen before MainActivity appears.
			findViewById(R.id.mainroot).setVisibility(View.GONE);
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.putExtra("extra_key_auto_relogin", true);
			startActivity(intent);
			finish();//关闭当前界面
		} else {
			//全屏显示，隐藏状态栏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// handler is only created in this branch, which is why onBackPressed and onDestroy
			// check it for null.
			handler = new Handler();
			handler.postDelayed(jumpRunnable, 2000);//延迟2秒执行跳页
		}
	}

	@Override
	public void onBackPressed() {
		if (handler != null) {
			// Cancels the pending jump so LoginActivity does not open after the user has left.
			handler.removeCallbacks(jumpRunnable);
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (handler != null) {
			handler.removeCallbacks(jumpRunnable);
		}
		super.onDestroy();
	}

	Runnable jumpRunnable = new Runnable() {
		@Override
		public void run() {
			//2秒后自动跳转到登录页面
			Intent intent = new Intent(LogoActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();//关闭当前界面
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);//淡入淡出切换
		}
	};

	@Override
	public void things(final View v) {

	}
}
