/*
 * Home screen base. On create it saves the alarm time and schedules the alarm when the
 * is_time_statistics flag is set, then runs the version check. The back key opens a confirm
 * dialog. OK broadcasts finishAction so every registered BaseActivity closes, then stops the time
 * statistics service; Cancel does nothing.
 */
package com.pt.baseui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.pt.res.R;
import com.pt.apptime.AlarmScheduler;
import com.pt.apptime.AppTimeStatisticsService;
import com.pt.net.StartupTasks;
import com.utils.PrefsHelper;

/**
 * 首页
 */
public abstract class BaseHomeActivity extends BaseActivity {
	/**
	 * Declared abstract again, so concrete home screens must implement it.
	 */
	@Override
	public abstract void things(View view);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isTimeStatistics = getResources().getBoolean(R.bool.is_time_statistics);
		if (isTimeStatistics) {
			// The alarm time is saved before the alarm is scheduled.
			PrefsHelper.put("p_alarm_time_setting", AlarmScheduler.getAlarmTime());
			AlarmScheduler.schedule(this, true);
		}
		StartupTasks.checkVersion(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			new AlertDialog.Builder(this)
					.setTitle(R.string.exit_title)
					.setMessage(getString(R.string.exit_message, new String[] { getString(R.string.app_name) }))
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent broadCast = new Intent(
											BaseActivity.finishAction);
									// This activity registered the same receiver in BaseActivity,
									// so it closes along with the others.
									sendBroadcast(broadCast);
									stopService(new Intent(
											BaseHomeActivity.this,
											AppTimeStatisticsService.class));
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			// Consuming the key stops the default back handling from closing the screen before the
			// user answers.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
