/*
 * Holds process-wide chat state in one lazily made instance: the application context, a shared
 * HTTP client, a main-thread handler and the chat controller. init must run first. It creates the
 * controller on the main looper after it returns and then fires the callback, so the static
 * getters give null until that task has run. The posting helpers read the current user from the
 * controller and add its credentials to each request, and destroy tears all of this state down.
 */
package com.welneren.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneren.chat.callback.ChatController;
import com.welneren.chat.callback.ChatMsgService;
import com.welneren.chat.util.PushUtil;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.util.ApiUrls;
import com.utils.PrefsHelper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatManager {

	public static interface InitCallback {

		public void onInitialized();
	}

	
	/**
	 * This flag is static and is changed only by setReady, so init and destroy leave it as it was.
	 */
	private static boolean			ready			= false;
	private boolean					debugMode;

	private AsyncHttpClient			httpClient		= new AsyncHttpClient();

	private Handler					mainHandler		= new Handler(Looper.getMainLooper());

	private ChatController			chatController;

	private Context					appContext;

	private static ChatManager		instance;

	private ChatManager.InitCallback	callback;


	/**
	 * After destroy(), the next call builds a fresh instance whose controller stays null until
	 * init runs again.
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

		// Only the application context is kept in the field; the posted task hands the context
		// exactly as passed to the controller's start.
		appContext = context.getApplicationContext();
		debugMode = PushUtil.isDebuggable(appContext);

		this.callback = callback;

		mainHandler.post(new Runnable() {

			@Override
			public final void run() {

				chatController = new ChatMsgService();
				chatController.start(context); // Init Chat Controller

				// The callback field is read when the task runs, so a later init or destroy
				// decides which callback fires.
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


	public static AsyncHttpClient getHttpClient() {

		return getInstance().httpClient;
	}


	public static boolean postAuthenticated(String url, RequestParams nvps, ResponseHandlerInterface responseHander) {

		if (getCurrentUser() != null) {

			// One timestamp feeds both the password hash and the timestamp field, so the two
			// always match. The caller's params are changed in place; with no current user,
			// nothing is sent and false is returned.
			String timeStamp = getCurrentUser().getTimeStamp();
			nvps.put("username", getCurrentUser().getLoginUserName());
			nvps.put("password", getCurrentUser().getMd5Password(timeStamp));
			nvps.put("timestamp", timeStamp);
			nvps.put("userid", getCurrentUser().id);

			if (getInstance().debugMode)
				Log.d("CommonUtils", "Post url:" + url);
			getInstance().httpClient.post(url, nvps, responseHander);
			return true;
		}
		return false;
	}


	public static String buildAuthenticatedUrl(String url, RequestParams nvps) {

		if (getCurrentUser() != null) {

			String timeStamp = getCurrentUser().getTimeStamp();
			nvps.put("username", getCurrentUser().getLoginUserName());
			nvps.put("password", getCurrentUser().getMd5Password(timeStamp));
			nvps.put("timestamp", timeStamp);
			nvps.put("userid", getCurrentUser().id);

			if (getInstance().debugMode)
				Log.d("CommonUtils", "Post url:" + url);
			// Adds the same credential fields as postAuthenticated, but appends them as a query
			// string instead of sending; returns null when no user is set.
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

		// The controller is destroyed only if a context is also held; the client's connections are
		// then shut down and the client is dropped.
		if (appContext != null && chatController != null) {
			chatController.destroy();
			chatController = null;
		}

		if (httpClient != null) {
			httpClient.getHttpClient().getConnectionManager().shutdown();
			httpClient = null;
		}

		this.callback = null;
		this.appContext = null;
	}


	public static void clearCaches() {

		if (getChatController() != null)
			getChatController().clearCaches();

		// The image loader caches are cleared even when no controller exists.
		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().clearMemoryCache();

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

			// A user is set only when a controller exists and all three stored values are
			// non-empty; otherwise false is returned.
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(md5) && !TextUtils.isEmpty(sessionDetal)) {

				UserInfo user = UserInfo.GetUserInfo(key, sessionDetal, md5);
				getChatController().setCurrentUser(user);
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
			// A null view passes a null window token.
			imm.hideSoftInputFromWindow(v != null ? v.getWindowToken() : null, 0);
		}
	}


	public static void requestUserDetail() {

		// Nothing is sent when no user is set. A reply with result 0 is applied to the current
		// user, and JSON errors are only printed.
		ChatManager.postAuthenticated(ApiUrls.userApiUrl + "Detail", new RequestParams(),
				new JsonHttpResponseHandler() {

					@Override
					public final void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {

						try {
							int result = jsonObject.getInt("result");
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
