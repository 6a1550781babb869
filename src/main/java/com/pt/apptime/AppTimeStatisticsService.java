/*
 * An unbound service that counts its own lifetime: onCreate notes the start, and onDestroy adds
 * the elapsed whole seconds to p_app_time.
 */
package com.pt.apptime;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.utils.PrefsHelper;

/**
 * 应用使用时长统计：从启动到停止的秒数累加到设置 p_app_time
 */
public class AppTimeStatisticsService extends Service {

	private long startTime;

	@Override
	public void onCreate() {
		super.onCreate();
		startTime = System.currentTimeMillis();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// For example, a service alive for 90.5 seconds adds 90, because integer division drops
		// the fraction.
		PrefsHelper.put("p_app_time", PrefsHelper.getInt("p_app_time") + (int) ((System.currentTimeMillis() - startTime) / 1000));
		super.onDestroy();
	}
}
