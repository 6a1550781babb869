// Plain stand-in for Baidu Cloud Push's PushManager (the push service is not rebuilt). startWork binds at
// once with ids kept for this install and answers onBind(errorCode 0) on the app's push receiver, as the
// service would; stopWork answers onUnbind. While bound, deliverMessage hands a pass-through message to
// the receiver's onMessage.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;
import java.util.UUID;

public final class PushManager {

	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

	public static final String METHOD_BIND = "bind";
	public static final String METHOD_UNBIND = "unbind";

	private static final String PREFS = "push_stand_in";

	private PushManager() {
	}

	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String userId = prefs.getString("user_id", null);
		String channelId = prefs.getString("channel_id", null);
		if (userId == null || channelId == null) {
			// These ids are random numbers made on the device and kept in prefs. The real service
			// gets user_id and channel_id from Baidu's push server.
			Random random = new Random();
			userId = String.valueOf(random.nextLong() >>> 1);
			channelId = String.valueOf(random.nextLong() >>> 1);
		}
		prefs.edit().putString("user_id", userId).putString("channel_id", channelId)
				.putBoolean("working", true).commit();

		Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
		intent.putExtra("method", METHOD_BIND);
		// The code is always 0 here, whatever loginType and apiKey are. The real service reports a
		// non-zero errorCode when binding fails.
		intent.putExtra("error_code", 0);
		intent.putExtra("app_id", apiKey);
		intent.putExtra("user_id", userId);
		intent.putExtra("channel_id", channelId);
		intent.putExtra("request_id", UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}

	public static void stopWork(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("working", false).commit();

		Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
		intent.putExtra("method", METHOD_UNBIND);
		intent.putExtra("error_code", 0);
		intent.putExtra("request_id", UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}

	/**
	 * Delivers a pass-through message (the app expects {"messageId":"<id>"}) to the receiver's onMessage,
	 * as the service does when the server pushes one. Returns false, delivering nothing, unless push was
	 * started and not stopped.
	 */
	public static boolean deliverMessage(Context context, String message, String customContent) {
		// The SDK's PushManager has no such method. There, messages come only from the push
		// server.
		if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("working", false)) {
			return false;
		}
		Intent intent = new Intent(ACTION_MESSAGE).setPackage(context.getPackageName());
		intent.putExtra("message", message);
		intent.putExtra("custom_content", customContent);
		context.sendBroadcast(intent);
		return true;
	}
}
