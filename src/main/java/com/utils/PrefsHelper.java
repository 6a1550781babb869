/*
 * Wraps one private SharedPreferences file named "settings", opened on first use from
 * ShareApplication.instance. Any call can come first, because every read and write goes through
 * prefs(), which opens the file if needed. put picks the typed setter from the value's runtime
 * class and commits immediately.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pt.app.ShareApplication;

/**
 * 应用设置：一个 SharedPreferences 文件，可在任意线程读写
 */
public final class PrefsHelper {

	public static final String SCREEN_WIDTH = "screen_width";
	public static final String SCREEN_HEIGHT = "screen_height";
	/** "day" or "night". The three names are one setting. */
	public static final String DAY_NIGHT_MODE = "p_mode_setting";
	/**
	 * MODE_KEY and themeKey are the same key string, so writing under either one changes
	 * DAY_NIGHT_MODE.
	 */
	public static final String MODE_KEY = DAY_NIGHT_MODE;
	public static final String themeKey = DAY_NIGHT_MODE;

	private static SharedPreferences prefs;

	/** Opens the store once; later calls return at once. */
	public static synchronized void init() {
		if (prefs == null) {
			prefs = ShareApplication.instance.getSharedPreferences("settings", Context.MODE_PRIVATE);
		}
	}

	private static SharedPreferences prefs() {
		init();
		return prefs;
	}

	/** The stored value as text, "" when the key is missing. */
	public static String get(String key) {
		// Reading through getAll turns any stored type into text. For example, an int stored as 5
		// reads back as "5", and a boolean reads back as "true".
		Object value = prefs().getAll().get(key);
		return value == null ? "" : String.valueOf(value);
	}

	public static String getString(String key) {
		return get(key);
	}

	/** Stores ints, longs, floats and booleans as such, anything else as text. */
	public static void put(String key, Object value) {
		SharedPreferences.Editor editor = prefs().edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			// A null value goes to putString with null, which SharedPreferences treats as removing
			// the key, so a later get returns "".
			editor.putString(key, value == null ? null : String.valueOf(value));
		}
		// commit writes synchronously before returning.
		editor.commit();
	}

	public static void putString(String key, String value) {
		put(key, value);
	}

	public static void save(String key, String value) {
		put(key, value);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		put(key, value);
	}

	/** 0 when the key is missing. */
	public static int getInt(String key) {
		// Only values stored as ints, such as those written by putInt or by put with an Integer,
		// read back here.
		return prefs().getInt(key, 0);
	}

	public static void putInt(String key, int value) {
		put(key, value);
	}
}
