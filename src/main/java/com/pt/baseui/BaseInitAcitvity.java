/*
 * Splash screen that prepares app state and then opens the main screen. onCreate sets full screen,
 * initializes preferences and the database, stores the screen size and runs AppInit. A background
 * thread then chooses a path. If p_user_setting is empty or "11111111", it registers the device,
 * loads parts and writes default settings, then posts 1001, after 4 s when the value is
 * "11111111". Otherwise it waits 4 s and posts 1001. The handler turns 1004 into a failure toast
 * and close; any other message starts the main activity.
 */
package com.pt.baseui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pt.res.R;
import com.pt.apptime.AppTimeStatisticsService;
import com.pt.net.DatabaseHelper;
import com.pt.net.StartupTasks;
import com.pt.entity.part;
import com.pt.loadimage.ToastUtil;
import com.utils.AppInit;
import com.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class BaseInitAcitvity extends BaseActivity {

	public Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// Every message other than 1004 leads to startMainActivity.
			if (msg.what == 1004) {
				finish();
				ToastUtil.show(R.string.init_failed);
			} else {
				startMainActivity();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window flags are set before super.onCreate and before any content is attached.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getApplicationContext();
		// Initialized before any PrefsHelper read or write below.
		PrefsHelper.init();
		DatabaseHelper.getInstance();

		boolean isAlarmReceiver = getIntent().getBooleanExtra("AlarmReceiver",
				false);
		// Only an intent carrying the extra "AlarmReceiver" set to true sends the local tip.
		if (isAlarmReceiver) {
			StartupTasks.sendLocalTip();
		}
		PrefsHelper
				.put(PrefsHelper.SCREEN_WIDTH, getResources().getDisplayMetrics().widthPixels);
		PrefsHelper.put(PrefsHelper.SCREEN_HEIGHT,
				getResources().getDisplayMetrics().heightPixels);
		AppInit.init();

		new Thread(new Runnable(){
			public final void run(){
				if("".equals(PrefsHelper.getString("p_user_setting")) || "11111111".equals(PrefsHelper.getString("p_user_setting"))){
					try {
						StartupTasks.registerDevice();
						loadParts();
						PrefsHelper
								.put("p_push_setting", true);
						PrefsHelper
								.put("p_text_setting", "m");
						PrefsHelper
								.put(PrefsHelper.DAY_NIGHT_MODE, "day");
						// When the setting is "11111111", the splash stays for 4 s; when it was
						// empty, the main screen opens at once.
						if("11111111".equals(PrefsHelper.getString("p_user_setting")))
							handler.sendEmptyMessageDelayed(1001, 4000);
						else{
							handler.sendEmptyMessage(1001);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// On failure 1004 closes the screen with its message.
						handler.sendEmptyMessage(1004);
						return;
					}
				}else{
					try {
						// On the normal launch path the splash is simply held for 4 s.
						Thread.sleep(4000);
                          handler.sendEmptyMessage(1001);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				noOp();
			}
		}).start();

	}

	@Override
	public void things(View sender) {

	}

	public final void startMainActivity() {
		// The statistics service starts before the main screen opens.
		this.startService(new Intent(this, AppTimeStatisticsService.class));
		Intent intent = new Intent();
		// The target is chosen only by an action string taken from resources, depending on
		// is_single.
		boolean isSingle = getResources().getBoolean(R.bool.is_single);
		if (isSingle) {
			intent.setAction(getResources().getString(R.string.single_action));
		} else {
			intent.setAction(getResources().getString(R.string.main_action));
		}
		startActivity(intent);
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
		// Closing the splash keeps back navigation from returning to it.
		finish();
	}

	/**
	 * Each string in part_list holds entries split by ";" with fields split by ",", in the order
	 * name, type, sa. For example, "News,1,a;Sport,2,b" inserts two parts with indexes 0 and 1,
	 * and the index restarts at 0 for each string. An entry with fewer than three fields throws,
	 * and the caller turns that into message 1004.
	 */
	public final void loadParts() throws Exception {
		DatabaseHelper dh = DatabaseHelper.getInstance();
		String[] partLists = getResources().getStringArray(R.array.part_list);
		for (String menu : partLists) {
			String[] entries = menu.split(";");
			List<part> partList = new ArrayList<>();
			int i = 0;
			for (String entry : entries) {
				part newPart = new part();
				String[] fields = entry.split(",");
				newPart.part_name = fields[0];
				newPart.part_index = i;
				i++;
				newPart.part_sa = fields[2];
				newPart.part_type = fields[1];
				partList.add(newPart);
			}
			dh.insertList(partList, "part_list", part.class);
		}
	}

	public static void noOp(){

	}
}
