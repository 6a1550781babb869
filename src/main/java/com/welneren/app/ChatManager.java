package com.welneren.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.c.a.a.a_2;
import com.c.a.a.c;
import com.c.a.a.f;
import com.c.a.a.g;
import com.d.a.b.d_2;
import com.welneren.chat.callback.ChatController;
import com.welneren.chat.callback.ChatMsgService;
import com.welneren.chat.util.PushUtil;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.util.ApiUrls;
import com.utils.PrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatManager {

	public static interface InitCallback {

		public void onInitialized();
	}

	
	/**
	 * Static, so it survives destroy() and is independent of any instance.
	 */
	private static boolean			ready			= false;
	private boolean					debugMode;

	private a_2						httpClient		= new a_2();

	private Handler					mainHandler		= new Handler(Looper.getMainLooper());

	private ChatController			chatController;

	private Context					appContext;

	private static ChatManager		instance;

	private ChatManager.InitCallback	callback;


	/**
	 * Every static accessor goes through here. After destroy() a call creates a fresh instance
	 * with no controller.
	 */
	public static ChatManager getInstance() {

		if (instance == null) {
			instance = new ChatManager();
		}
		return instance;
	}


	private ChatManager() {
	}


	public final void init(final Context context, InitCallback callback) {

		// Only the application context is kept as a field.
		appContext = context.getApplicationContext();
		debugMode = PushUtil.isDebuggable(appContext);

		this.callback = callback;

		// The controller is created later on the main looper. Until this runs, getChatController()
		// returns null, even when init is called on the main thread.
		mainHandler.post(new Runnable() {

			@Override
			public final void run() {

				chatController = new ChatMsgService();
				chatController.start(context); // Init Chat Controller

				if (ChatManager.this.callback != null)
					ChatManager.this.callback.onInitialized();
			}
		});
	}


	public static ChatController getChatController() {

		return getInstance().chatController != null ? getInstance().chatController : null;
	}


	public static UserInfo getCurrentUser() {

		return getChatController() != null ? getChatController().getCurrentUser() : null;
	}


	public static a_2 getHttpClient() {

		return getInstance().httpClient;
	}


	public static boolean postAuthenticated(String url, g nvps, c responseHander) {

		if (getCurrentUser() != null) {

			// The timestamp is read once, so the hashed password and the timestamp field use the
			// same value.
			String timeStamp = getCurrentUser().getTimeStamp();
			// Mutates the caller's nvps. Nothing is sent and false is returned when there is no
			// current user.
			nvps.a("username", getCurrentUser().getLoginUserName());
			nvps.a("password", getCurrentUser().getMd5Password(timeStamp));
			nvps.a("timestamp", timeStamp);
			nvps.a("userid", getCurrentUser().id);

			if (getInstance().debugMode)
				Log.d("CommonUtils", "Post url:" + url);
			getInstance().httpClient.a(url, nvps, responseHander);
			return true;
		}
		return false;
	}


	public static String buildAuthenticatedUrl(String url, g nvps) {

		if (getCurrentUser() != null) {

			String timeStamp = getCurrentUser().getTimeStamp();
			nvps.a("username", getCurrentUser().getLoginUserName());
			nvps.a("password", getCurrentUser().getMd5Password(timeStamp));
			nvps.a("timestamp", timeStamp);
			nvps.a("userid", getCurrentUser().id);

			if (getInstance().debugMode)
				Log.d("CommonUtils", "Post url:" + url);
			// Same credentials as postAuthenticated, appended as a query string. Returns null
			// without a current user.
			return url + "?" + nvps.toString();
		}
		return null;
	}


	public static void destroy() {

		if (instance != null) {
			instance.destroyChatManager();
		}
		instance = null;
	}


	private void destroyChatManager() {

		// The controller is destroyed only if init() had set appContext.
		if (appContext != null && chatController != null) {
			chatController.destroy();
			chatController = null;
		}

		if (httpClient != null) {
			httpClient.a().getConnectionManager().shutdown();
			httpClient = null;
		}

		this.callback = null;
		this.appContext = null;
	}


	public static void clearCaches() {

		if (getChatController() != null)
			getChatController().disconnect();

		d_2.a().c();
		d_2.a().b();

	}


	public static void pauseChat() {

		if (getChatController() != null)
			getChatController().clearHistory();
	}


	public static boolean restoreUser() {

		boolean isRestored = false;

		if (getChatController() != null) {

			String key = PrefsHelper.getString("current_user_key");

			String md5 = PrefsHelper.getString("current_user_pwd_md5_key");

			String sessionDetal = PrefsHelper.getString("current_user_detail_key");

			// All three stored values must be non-empty, or nothing is restored.
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(md5) && !TextUtils.isEmpty(sessionDetal)) {

				UserInfo user = UserInfo.GetUserInfo(key, sessionDetal, md5);
				getChatController().getUserUnreadCount(user);
				isRestored = true;
			}
		}

		return isRestored;
	}


	public static boolean isReady() {

		return ready;
	}


	public static void setReady(boolean ready) {

		ChatManager.ready = ready;
	}


	public static void hideKeyboard(View v, Activity activity) {

		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v != null ? v.getWindowToken() : null, 0);
		}
	}


	public static void requestUserDetail() {

		ChatManager.postAuthenticated(ApiUrls.userApiUrl + "Detail", new g(),
				new f() {

					@Override
					public final void a(JSONObject jsonObject) {

						try {
							int result = jsonObject.getInt("result");
							// Only result 0 applies the changes; other values are ignored.
							if (result == 0) {
								ChatManager.getCurrentUser().applyChanged(jsonObject);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
	}
}
