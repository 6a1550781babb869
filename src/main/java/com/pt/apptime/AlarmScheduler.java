/*
 * Schedules or cancels a daily alarm that opens BaseInitAcitvity with the AlarmReceiver extra set,
 * at the time stored in p_alarm_time_setting.
 */
package com.pt.apptime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pt.baseui.BaseInitAcitvity;
import com.utils.PrefsHelper;

import java.util.Calendar;

/**
 * 每日提醒：到设定时间打开启动页（带 AlarmReceiver 标记，启动页据此上报 local_tip）
 */
public final class AlarmScheduler {

	/** The daily reminder time, "HH:mm": the setting p_alarm_time_setting, 20:00 until one is set. */
	public static String getAlarmTime() {
		String time = PrefsHelper.getString("p_alarm_time_setting");
		return "".equals(time) ? "20:00" : time;
	}

	/** Sets the daily alarm at getAlarmTime(), or cancels it when enabled is false. */
	public static void schedule(Context context, boolean enabled) {
		Intent intent = new Intent(context, BaseInitAcitvity.class);
		intent.putExtra("AlarmReceiver", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and the same intent give the same PendingIntent on every call, so a new
		// schedule replaces the old alarm and cancel finds it.
		PendingIntent operation = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (!enabled) {
			alarmManager.cancel(operation);
			return;
		}
		// The setting must have the form "HH:mm"; the hour and the minute are parsed from either
		// side of the colon.
		String[] time = getAlarmTime().split(":");
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
		next.set(Calendar.MINUTE, Integer.parseInt(time[1]));
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// A time that has already passed today moves to tomorrow. For example, at 21:30 with 20:00
		// set, the first alarm fires tomorrow at 20:00 and then every day after.
		if (next.getTimeInMillis() <= System.currentTimeMillis()) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, operation);
	}
}
