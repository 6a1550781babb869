/*
 * Resets process-wide state before the app starts. It writes the server address, nulls the named
 * static fields by reflection (a long field gets 0), tears down ChatManager and marks it not
 * ready. Only then does it hand over to the app's normal onCreate.
 */
package com.welneren.project_jsnh;

import com.pt.net.DatabaseHelper;
import com.welneren.app.ChatManager;
import com.utils.PrefsHelper;

/**
 * The app under Robolectric tests (Robolectric uses Test + the manifest's application class
 * when it is on the class path): points the app at the tests' stand-in server before it starts,
 * and lets the app's settings, database and chat singletons and the rapid-click guard start afresh with
 * this test's own files, as they do once per process on a device (a sandbox keeps static fields from one test to the next).
 */
public class TestApplication extends Application {
	@Override
	public void onCreate() {
		AppTestSupport.writeServerUrl();
		forget(PrefsHelper.class, "prefs");
		forget(DatabaseHelper.class, "instance");
		forget(BaseActivity.class, "lastClickTime");
		ChatManager.destroy();
		ChatManager.setReady(false);
		// This runs last, so the app's own start already sees the server address and the cleared
		// statics.
		super.onCreate();
	}

	private static void forget(Class<?> owner, String staticField) {
		try {
			java.lang.reflect.Field field = owner.getDeclaredField(staticField);
			field.setAccessible(true);
			// A long field cannot hold null, so it gets 0L. A field of any other primitive type
			// would make set throw IllegalArgumentException.
			field.set(null, field.getType() == long.class ? (Object) 0L : null);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field stops the test run here, so no stale value can carry over
			// unnoticed.
			throw new IllegalStateException(e);
		}
	}
}
