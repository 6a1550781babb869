package com.welneren.project_jsnh;

/**
 * The app under Robolectric tests (Robolectric uses Test + the manifest's application class
 * when it is on the class path): points the app at the tests' stand-in server before it starts.
 */
public class TestApplication extends Application {
	@Override
	public void onCreate() {
		AppTestSupport.writeServerUrl();
		super.onCreate();
	}
}
