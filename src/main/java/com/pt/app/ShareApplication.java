/*
 * An Application subclass that stores itself in the static instance and holds state that the whole
 * app shares: the debug flag, the image workers and the article items by page id. onCreate sets
 * debug from the manifest's debuggable flag and then initialises PrefsHelper.
 */
package com.pt.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.pt.entity.Listitem;
import com.pt.loadimage.ImageWorker;
import com.utils.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用基类：保存应用实例和全局共享的对象
 */
public class ShareApplication extends Application {

	public static ShareApplication instance;

	/** true for a debuggable build; turns on the request and cache logging. */
	public static boolean debug = false;

	public static boolean enabled = true;

	/** Built by the first BaseActivity that starts, then shared. */
	public static ImageWorker imageWorker;

	public static ImageWorker imageLoader;

	/** Article list items by page (resource) id. */
	public static Map<Integer, Listitem> itemMap = new HashMap<Integer, Listitem>();

	@Override
	public void onCreate() {
		// Set before anything else, so code that runs during startup can already reach the
		// instance.
		instance = this;
		super.onCreate();
		debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		PrefsHelper.init();
	}

	/** versionName from the manifest, or "" when it can't be read. */
	public static String getVersionName() {
		try {
			String name = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			// Any failure to read the package info gives "" instead of an exception.
			return "";
		}
	}
}
