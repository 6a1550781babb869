/*
 * Shared base for the app's screens. Each one registers a receiver for the finish action, so a
 * single broadcast closes every open subclass screen. Each also clears a fixed notification on
 * resume and starts push when login credentials are stored but push is not bound. It offers view
 * helpers for reading and writing text, toggling visibility and checks, and recursive form
 * validation. It also provides a minute-resolution timestamp and a process-wide rapid-click guard,
 * and subclasses route their clicks to things().
 */
package com.welneren.project_jsnh;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.welneren.app.ChatManager;
import com.welneren.chat.util.PushUtil;
import com.welneren.project_jsnh.receiver.PushMessageReceiver;
import com.utils.PrefsHelper;

import java.text.SimpleDateFormat;

public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Broadcasting an intent with this action finishes every BaseActivity whose receiver is still
	 * registered.
	 */
	public static String finishAction = "com.project.jsnh.activity.finish";
	FinishCastReceiver finishReceiver;
	NotificationManager notificationManager;
	public abstract void things(View v);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs before super
		// and before subclasses call setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		finishReceiver = new FinishCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(finishAction);
		registerReceiver(finishReceiver, filter);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		String enterPwdMd5 = PrefsHelper.getString("current_user_pwd_md5_key");
		String enterName = PrefsHelper.getString("current_user_name_key");
		String enterId = PrefsHelper.getString("current_user_id_key");

		// Push starts only when all three stored values are non-empty, which means a user has
		// logged in, and only if it is not already bound.
		if(!TextUtils.isEmpty(enterPwdMd5) && !TextUtils.isEmpty(enterName) 
				&& !TextUtils.isEmpty(enterId)) {
			if(!PushMessageReceiver.isBound()) {
				PushUtil.startPush(getApplicationContext());
			}
		}
	}

	protected final void setRootClickListener() {
		ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
		// Taps on the root layout hide the soft keyboard. Call this after setContentView, because
		// before that getChildAt(0) returns null.
		contentView.getChildAt(0).setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				ChatManager.hideKeyboard(v, BaseActivity.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cancels the notification with this fixed id each time any screen comes to the front.
		notificationManager.cancel(1234567);
	}

	@Override
	public void finish() {
		// Unregistering at this point keeps a late finish broadcast from reaching this screen
		// while it closes.
		if(finishReceiver != null) {
			try {
				unregisterReceiver(finishReceiver);
			} catch (Exception e) {
			}
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// A screen the system destroys without finish(), e.g. on rotation, releases its receiver
		// here; after finish() it is already released and the exception is swallowed.
		try {
			unregisterReceiver(finishReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	protected final void setTextById(int id, String text) {
		View view = findViewById(id);
		// A missing id or a view that is not a TextView leaves the screen unchanged.
		if(view instanceof TextView) {
			((TextView)view).setText(text);
		}
		else if(view instanceof EditText) {
			((EditText)view).setText(text);
		}
	}
	
	protected static void setTextInView(View view, int id, String text) {
		View textView = view.findViewById(id);
		if(textView instanceof TextView) {
			((TextView)textView).setText(text);
		}
		else if(textView instanceof EditText) {
			((EditText)textView).setText(text);
		}
	}
	
	protected final String getTextById(int id) {
		View view = findViewById(id);
		if(view instanceof TextView) {
			return ((TextView)view).getText().toString();
		}
		else if(view instanceof EditText) {
			return ((EditText)view).getText().toString();
		}
		// Returns an empty string when the id is absent or does not belong to a text view.
		return "";
	}
	
	protected final void setViewVisible(int id, boolean visible) {
		View view = findViewById(id);
		// GONE removes the view from layout entirely. The id must exist, because a null view
		// throws here.
		int visibility = visible ? View.VISIBLE : View.GONE;
		view.clearAnimation();
		view.setVisibility(visibility);
	}
	
	protected final void setCheckedById(int id, boolean checked) {
		// The cast throws if the id belongs to a different view type; a missing id is simply
		// skipped.
		CompoundButton button = (CompoundButton) findViewById(id);
		if(button != null) {
			button.setChecked(checked);
		}
	}

	protected final boolean isCheckedById(int id) {
		CompoundButton button = (CompoundButton) findViewById(id);
		return button != null ? button.isChecked() : false;
	}

	/**
	 * Walks the tree depth-first and returns false at the first child subtree that fails,
	 * selecting and focusing that child if it is an EditText. Only FormEditText leaves are tested,
	 * and every other leaf passes.
	 */
	protected final boolean validateViews(View view) {
		if(view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for(int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				if(!validateViews(child)) {
					if(child instanceof EditText) {
						((EditText)child).selectAll();
						
						final View focusTarget = child;
						child.setFocusable(true);
						child.setFocusableInTouchMode(true);
						// Focus is requested in a posted runnable so that it takes effect after
						// the current event pass, once the view has been made focusable.
						child.post(new Runnable() {

							@Override
							public final void run() {
								focusTarget.requestFocus();
								focusTarget.requestFocusFromTouch();
							}
						});
					}
					return false;
				}
			}
		}
		else {
			if(view instanceof FormEditText) {
				return ((FormEditText)view).testValidity();
			}
		}
		return true;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getTimeStamp(){
		// Produces twelve digits from year down to minute, in the device's default time zone.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
		return sDateFormat.format(new java.util.Date());
	}

	private static long lastClickTime;
	private static int clickIntervalMillis = 700;

	/**
	 * The state is static, so it is shared by every screen. Only accepted calls move
	 * lastClickTime. For example, calls at 0, 500 and 900 ms return false, true, false, because
	 * 500 is within 700 of 0 while 900 is not. A call in the same millisecond gives an interval of
	 * 0 and counts as not rapid.
	 */
	public static boolean isRapidClick() {
		long timeInterval = System.currentTimeMillis() - lastClickTime;
		if(0 < timeInterval && timeInterval <= clickIntervalMillis) {
			return true;
		}
		else {
			lastClickTime = System.currentTimeMillis();
		}
		return false;
	}

	public class FinishCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			BaseActivity.this.finish();
		}
	}
}
