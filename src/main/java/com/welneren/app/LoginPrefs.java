/*
 * Reads and writes two boolean preferences, auto login and reply alerts, and empties two database
 * tables of cached pages.
 */
package com.welneren.app;

import com.pt.net.DatabaseHelper;
import com.utils.PrefsHelper;

public final class LoginPrefs {

	private static String	autoLoginKey	= "auto_login_key";
	private static String	alertReplyKey	= "alert_message_reply_key";


	public static boolean isAutoLogin() {

		// Both flags read as true until a value has been stored.
		return PrefsHelper.getBoolean(autoLoginKey, true);
	}


	public static void setAutoLogin(boolean autoLogin) {

		PrefsHelper.putBoolean(autoLoginKey, autoLogin);
	}


	public static boolean isAlertMessageReply() {

		return PrefsHelper.getBoolean(alertReplyKey, true);
	}


	public static void setAlertMessageReply(boolean alert) {

		PrefsHelper.putBoolean(alertReplyKey, alert);
	}


	public static void clearInfoPages() {
		// The news pages kept: list page caches and offline article copies.
		DatabaseHelper.getInstance().delete("listinfo", null, null);
		DatabaseHelper.getInstance().delete("readitem", null, null);
	}


	public static void releaseHooks() {
	}
}
