/*
 * Top-level container screen whose behaviour depends on the is_single resource. When it is false,
 * onCreate schedules the alarm if time statistics are enabled and runs the version check.
 * onDestroy kills the process. The back key asks for confirmation, and OK finishes and stops the
 * statistics service. When is_single is true, none of that setup or process kill happens, and back
 * closes the screen at once.
 */
package com.pt.baseui;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.pt.res.R;
import com.pt.apptime.AlarmScheduler;
import com.pt.apptime.AppTimeStatisticsService;
import com.pt.net.StartupTasks;
import com.utils.PrefsHelper;

/**
 * 该类继承ActivityGroup
 *
 */
public class BaseMainActivity extends ActivityGroup {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		boolean isSingle = this.getResources().getBoolean(R.bool.is_single);
		if (!isSingle) {
			boolean isTimeStatistics = this.getResources().getBoolean(
					R.bool.is_time_statistics);
			if (isTimeStatistics) {
				// The alarm time is saved before scheduling, as in the home screen.
				PrefsHelper.put("p_alarm_time_setting",
						AlarmScheduler.getAlarmTime());
				AlarmScheduler.schedule(this, true);
			}
			StartupTasks.checkVersion(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		boolean isSingle = this.getResources().getBoolean(R.bool.is_single);
		if (!isSingle) {
			// Ends the whole app process, including any other activities and services running in
			// it.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean isSingle = getResources().getBoolean(R.bool.is_single);
			if (!isSingle) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.exit_title)
						.setMessage(
								getString(R.string.exit_message,
										new String[] { getString(R.string.app_name) }))
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
                                                        int whichButton) {
										// finish only schedules destruction, so stopService below
										// still runs before onDestroy kills the process.
										BaseMainActivity.this.finish();
										stopService(new Intent(
												BaseMainActivity.this,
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

			} else {
				BaseMainActivity.this.finish();
			}
			// The back key is consumed in both modes; in multi mode the screen stays open until
			// the dialog is answered.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
