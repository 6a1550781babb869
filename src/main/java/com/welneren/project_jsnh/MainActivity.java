/*
 * Hosts the app's five-tab main screen: radio buttons pick a page, and changePart shows it by
 * detaching the current fragment and attaching a cached one or adding a new one tagged with the
 * button id. onCreate starts the chat manager, optionally logs in again in the background from
 * stored credentials, and starts three background tasks. These tasks check for a newer version,
 * refresh the stored section list, and load contacts into the shared contacts field and the
 * contacts page. When ChatManager reports initialization through onInitialized, the restored
 * user's role decides which tabs stay visible.
 */
package com.welneren.project_jsnh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneren.app.ChatManager;
import com.welneren.app.ContactUtils;
import com.welneren.app.TextFailureJsonHandler;
import com.welneren.chat.ChatFragment;
import com.welneren.chat.util.PushUtil;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.project_jsnh.fragment.ContactsPageFragment;
import com.welneren.project_jsnh.fragment.FeedbackFragment;
import com.welneren.project_jsnh.fragment.MoreFragment;
import com.welneren.project_jsnh.fragment.ZX_PartFragment;
import com.welneren.project_jsnh.receiver.PushMessageReceiver;
import com.welneren.project_jsnh.view.BadgeView;
import com.welneren.util.ApiUrls;
import com.welneren.util.ApkDownloader;
import com.welneren.util.NetworkUtil;
import com.pt.entity.part;
import com.pt.loadimage.ToastUtil;
import com.pt.net.DatabaseHelper;
import com.utils.PrefsHelper;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MainActivity extends BaseActivity implements ChatManager.InitCallback {
	/**
	 * Created lazily on the first visit to tab 1 and kept, so its unread listener and state
	 * survive tab switches.
	 */
	ChatFragment chatFragment;
	private ContactsPageFragment contactsFragment;
	Fragment moreFragment;
	/**
	 * The fragment now attached in the content area; changePart detaches it before showing another
	 * tab.
	 */
	private Fragment currentFragment;
	AlertDialog dialog;
	Handler handler = new Handler();
	RadioButton part1Button;
	RadioButton part2Button;
	RadioButton part3Button;
	RadioButton part4Button;
	RadioButton part5Button;
	/**
	 * Last non-null contact list from ContactsLoadTask, used to fill a contacts page created after
	 * loading finished.
	 */
	List<ContactEntity> contacts;
	BadgeView badgeView;
	/**
	 * True from onPreExecute to onPostExecute of ContactsLoadTask.
	 */
	boolean loading = false;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
		// Announces the finish with the finishAction broadcast after the activity itself finishes.
		sendBroadcast(new Intent(finishAction));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		setRootClickListener();
		part1Button = (RadioButton) findViewById(R.id.main_part_1);
		part2Button = (RadioButton) findViewById(R.id.main_part_2);
		part3Button = (RadioButton) findViewById(R.id.main_part_3);
		part4Button = (RadioButton) findViewById(R.id.main_part_4);
		part5Button = (RadioButton) findViewById(R.id.main_part_5);
		part1Button.setOnCheckedChangeListener(checkedListener);
		part2Button.setOnCheckedChangeListener(checkedListener);
		part3Button.setOnCheckedChangeListener(checkedListener);
		part4Button.setOnCheckedChangeListener(checkedListener);
		part5Button.setOnCheckedChangeListener(checkedListener);

		// Checking tab 1 fires checkedListener, which builds and shows the chat page before the
		// badge is attached to that button.
		part1Button.setChecked(true);

		badgeView = new BadgeView(this, part1Button);
		// Passes this activity as the InitCallback, so onInitialized runs once ChatManager is
		// ready.
		ChatManager.getInstance().init(this, this);
		ChatManager.setReady(true);

		// The background login runs only when the launching intent asks for an automatic re-login.
		if (getIntent().getBooleanExtra("extra_key_auto_relogin", false)) {
			PushUtil.startPush(getApplicationContext());
			
			if (!NetworkUtil.isNetworkAvailable(this)) {
				ToastUtil.show("当前网络不可用！");
			} else {
				final String pwdMd5 = PrefsHelper.getString("current_user_pwd_md5_key");
				final String name = PrefsHelper.getString("current_user_name_key");
				// Both the stored user name and password hash must be present; otherwise no
				// request is sent and no message is shown.
				if (!TextUtils.isEmpty(pwdMd5) && !TextUtils.isEmpty(name)) {
					final RequestParams params = new RequestParams();
					params.put("username", name);
					// The password field carries a signature built from the name, the stored hash
					// and a timestamp rather than the hash itself.
					params.put("password",
							LoginActivity.buildSignature(name, pwdMd5, getTimeStamp()));
					params.put("timestamp", LoginActivity.currentTimestamp());
					params.put("buserId", PushMessageReceiver.getBindUserId());
					params.put("channel_Id",
							PushMessageReceiver.getBindChannelId());
					params.put("client", "android");
					ChatManager
							.getHttpClient()
							.post(
									ApiUrls.userApiUrl + "Login",
									params,
									new TextFailureJsonHandler() {
										@Override
										public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
											try {
												int result = response
														.getInt("result");
												// A result of 0 means success and the response is
												// stored. A result of 1 is ignored without a
												// message. Any other value is routed to the text
												// onFailure with the server message.
												if (result == 0) {
													PrefsHelper
															.putString(
																	"current_user_detail_key",
																	response.toString());
													PrefsHelper.putString(
															"companyphone",
															response.optString("companyphone"));
													JSONArray usersJsonArray = response
															.getJSONArray("users");
													// With one user the id is taken from it; with
													// several, the stored user becomes the one whose id
													// matches the current chat user, and the stored user
													// is left unchanged when none matches.
													if (usersJsonArray.length() == 1) {
														PrefsHelper
																.putString(
																		"current_user_key",
																		usersJsonArray
																				.getJSONObject(0)
																				.toString());
														PrefsHelper
																.putString(
																		"current_user_id_key",
																		UserInfo.GetUserInfo(
																				usersJsonArray
																						.getJSONObject(
																								0)
																						.toString()).id);
													} else {
														for (int index = 0; index < usersJsonArray
																.length(); index++) {
															JSONObject userJsonObject = usersJsonArray
																	.getJSONObject(index);
															if (userJsonObject
																	.optString(
																			"id")
																	.equals(ChatManager
																			.getCurrentUser().id)) {
																PrefsHelper
																		.putString(
																				"current_user_key",
																				userJsonObject
																						.toString());
																break;
															}
														}
													}
													// Only a successful restore refreshes the chat
													// window and the "more" page with the new user data.
													if (ChatManager.restoreUser()) {
														// 刷新已显示的聊天窗口
														if (chatFragment != null) {
															chatFragment.reloadIfVisible();
														}

														// 刷新我的界面
														if (moreFragment != null) {
															moreFragment
																	.onResume();
														}
													}
												} else if (1 != result) {
													onFailure(statusCode, headers,
															response.optString("message"),
															new InvalidParameterException(
																	""));
												}
											} catch (JSONException e) {
												e.printStackTrace();
												// A malformed response is reported like a failed
												// request, using the parse error text.
												onFailure(statusCode, headers, e.getMessage(), e);
											}
										}

										@Override
										public void onFailure(int statusCode, Header[] headers, Throwable error,
												JSONObject errorResponse) {
											// Turns a JSON error body into its message, with an
											// empty message mapped to null, and hands off to the
											// text onFailure.
											String msgString = errorResponse != null ? errorResponse
													.optString("message")
													: null;
											onFailure(statusCode, headers,
													TextUtils
															.isEmpty(msgString) ? null
															: msgString,
													error);
										}

										@Override
										public void onFailure(int statusCode, Header[] headers,
												String content, Throwable error) {
											String msg = content;
											// a refused connection shows no message
											if (null == error
													|| !(error instanceof ConnectException)) {
												if (null != error
														&& error instanceof SocketTimeoutException) {
													msg = "自动登录超时!";
												} else if (TextUtils
														.isEmpty(msg)) {
													msg = "自动登录失败!";
												}
												ToastUtil.show(msg);
											}
										}
									});
				}
			}
		}

		// The three tasks run independently; none waits for the re-login above to finish.
		new VersionCheckTask().execute(new String[0]);
		new PartListTask().execute(new String[0]);
		new ContactsLoadTask().execute(new String[0]);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only intents carrying the switch flag restart ChatManager and reload sections and
		// contacts; no version check is repeated.
		if (intent.getBooleanExtra("switch_key", false)) {
			ChatManager.destroy();
			ChatManager.getInstance().init(this, this);
			new PartListTask().execute(new String[0]);
			new ContactsLoadTask().execute(new String[0]);
		}
	}

	@Override
	protected void onPause() {
		if (chatFragment != null) {
			chatFragment.startReceiving();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (chatFragment != null) {
			chatFragment.stopReceiving();
		}
		super.onResume();
	}

	/**
	 * Builds a custom update dialog: the download button starts ApkDownloader with the given url
	 * and closes the dialog, the cancel button only closes it, and the info text is added as a
	 * white 15sp line.
	 */
	public final void showUpdateDialog(final String url, String info) {
		final Dialog updateDialog = new Dialog(MainActivity.this,
				R.style.part_dialog);
		updateDialog.setCancelable(true);
		updateDialog.setCanceledOnTouchOutside(true);
		updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
		View layout = inflater
				.inflate(R.layout.updatedialoglayout, null, false);
		TextView titleTextView = (TextView) layout
				.findViewById(R.id.dialoglayout_title);
		titleTextView.setText("检测到新版本");

		LinearLayout layout_view = (LinearLayout) layout
				.findViewById(R.id.dialdialoglayout_ll);

		TextView confirmTextView = (TextView) layout
				.findViewById(R.id.dialdialoglayout_downloadbutton);
		confirmTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new ApkDownloader(MainActivity.this, url).start();
				updateDialog.cancel();
				updateDialog.dismiss();
			}
		});
		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialdialoglayout_cancelbutton);
		cancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateDialog.cancel();
				updateDialog.dismiss();
			}
		});
		TextView tv = new TextView(MainActivity.this);
		tv.setText(info);
		tv.setTextColor(android.graphics.Color.WHITE);
		tv.setTextSize(15);
		layout_view.addView(tv);
		updateDialog.setContentView(layout);
		Window dialogWindow = updateDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Dialog width is the screen width minus 100 pixels, e.g. a 1080-pixel-wide screen gives
		// 980.
		lp.width = MainActivity.this.getResources().getDisplayMetrics().widthPixels - 100;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		updateDialog.show();
	}

	/**
	 * Keeps the five radio buttons acting as one group even though each has its own listener.
	 */
	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton btn, boolean value) {
			// Clears all buttons first. If this call reports a button turning on, its page is
			// shown and the button is checked again, so at most one tab stays checked. Calls with
			// value false only clear the buttons and hide the keyboard.
			part1Button.setChecked(false);
			part2Button.setChecked(false);
			part3Button.setChecked(false);
			part4Button.setChecked(false);
			part5Button.setChecked(false);

			if (value) {
				switch (btn.getId()) {
				case R.id.main_part_1:
					changePart(part1Button);
					part1Button.setChecked(true);
					break;
				case R.id.main_part_2:
					changePart(part2Button);
					part2Button.setChecked(true);
					break;
				case R.id.main_part_3:
					changePart(part3Button);
					part3Button.setChecked(true);
					break;
				case R.id.main_part_4:
					changePart(part4Button);
					part4Button.setChecked(true);
					break;
				case R.id.main_part_5:
					changePart(part5Button);
					part5Button.setChecked(true);
					break;
				default:
					break;
				}
			}

			ChatManager.hideKeyboard(btn, MainActivity.this);
		}
	};

	public void changePart(View v) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		// Fragments are tagged with the button id as a string, so each tab has at most one
		// instance in the manager, and later visits reuse it.
		Fragment f = manager.findFragmentByTag(v.getId() + "");
		if (currentFragment != null) {
			// The previous page is detached rather than removed, keeping it in the manager for
			// reattachment by tag.
			transaction.detach(currentFragment);
		}
		if (f != null) {
			transaction.attach(f);
			currentFragment = f;
			transaction.commitAllowingStateLoss();
			if (currentFragment instanceof ZX_PartFragment) {
				// Reattaching the section page sends this broadcast, while its first creation does
				// not.
				sendBroadcast(new Intent("2biyaoqiudianjishuaxin"));
			}
		} else {
			switch (v.getId()) {
			case R.id.main_part_1:
				if (chatFragment == null) {
					chatFragment = new ChatFragment();
				}
				// The listener is set again on every creation path and toggles the badge on tab 1
				// with fade animations, acting only when the visible state actually changes.
				chatFragment.setListener(new ChatFragment.ListenerCallback() {
					@Override
					public void onUnreadChanged(boolean value) {
						if (value) {
							if (!badgeView.isShown()) {
								badgeView.show(AnimationUtils.loadAnimation(
										MainActivity.this,
										android.R.anim.fade_in));
							}
						} else {
							if (badgeView.isShown()) {
								badgeView.hide(AnimationUtils.loadAnimation(
										MainActivity.this,
										android.R.anim.fade_out));
							}
						}
					}
				});
				currentFragment = chatFragment;
				break;
			case R.id.main_part_2:
				// A fresh contacts page is filled right away from the last loaded list when one
				// exists, because ContactsLoadTask may already have finished.
				contactsFragment = new ContactsPageFragment();

				if (contacts != null) {
					contactsFragment.displayedContacts.clear();
					contactsFragment.displayedContacts.addAll(contacts);
					ContactsPageFragment.cachedContacts.clear();
					ContactsPageFragment.cachedContacts.addAll(contacts);
					if (contactsFragment.contactAdapter != null) {
						contactsFragment.contactAdapter.notifyDataSetChanged();
					}
				}
				currentFragment = contactsFragment;
				break;
			case R.id.main_part_3:
				currentFragment = ZX_PartFragment.newInstance("zx");
				break;
			case R.id.main_part_4:
				currentFragment = new FeedbackFragment();
				break;
			case R.id.main_part_5:
				moreFragment = new MoreFragment();
				currentFragment = moreFragment;
				break;
			default:
				break;
			}
			// The new page is added under the tab's tag; commitAllowingStateLoss lets this run
			// even after the activity state has been saved.
			if (currentFragment != null) {
				transaction.add(R.id.content, currentFragment, v.getId() + "");
				transaction.commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void things(View v) {
		switch (v.getId()) {
		// Opens the section activity and waits for a result with request code 1000.
		case R.id.dingyue_btn: {
			Intent intent = new Intent();
			intent.setClass(this, ZX_PartActivity.class);
			startActivityForResult(intent, 1000);
		}
			break;
		case R.id.fabu_btn: {
			// Lists the stored sections by name in a single-choice dialog with the first entry
			// preselected; picking one opens the release screen with that section's id and closes
			// the dialog.
			final List<part> parts = queryPartList();
			// An empty section table gives an empty item array, so the dialog shows no choices.
			String[] items = new String[parts.size()];
			for (int i = 0; i < parts.size(); i++) {
				items[i] = parts.get(i).part_name;
			}
			dialog = new AlertDialog.Builder(MainActivity.this)
					.setSingleChoiceItems(items, 0,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									Intent intent = new Intent();
									intent.setClass(MainActivity.this,
											ZX_ReleaseActivity.class);
									intent.putExtra("choise_part",
											parts.get(which).part_sa);
									startActivity(intent);
									MainActivity.this.dialog.dismiss();

									MainActivity.this.dialog = null;

								}
							}).show();
		}
			break;
		}
	}

	/**
	 * Reads the stored sections of type zx, passing 0 and 100 to the query; any database error is
	 * printed and an empty list is returned.
	 */
	private static List<part> queryPartList() {
		List<part> part_list = new ArrayList();
		try {
			part_list = DatabaseHelper.getInstance().query("part_list",
					part.class, "part_type='zx'", 0, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return part_list;
	}

	/**
	 * Refreshes the stored section list in the background and returns nothing to the UI thread.
	 */
	public final class PartListTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return fetchPartSections();
		}

		private String fetchPartSections() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			try {
				String response = ApiUrls.postSignedForm(ApiUrls.infoApiUrl
						+ "InformationSection", params);

				// Parsing comes before the delete, so a bad or error response throws first and the
				// previously stored sections are kept.
				List<part> part_list = MainActivity.parsePartList(response);
				DatabaseHelper.getInstance().delete("part_list",
						"part_type=?", new String[] { "zx" });
				DatabaseHelper.getInstance().save(part_list, "part_list",
						part.class);
				// The raw response is also kept in preferences under ZX_JSON after the table is
				// rewritten.
				PrefsHelper.putString("ZX_JSON", response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Compares the server version code with the installed one in the background and posts the
	 * update dialog to the UI thread only when the server's is higher.
	 */
	public final class VersionCheckTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return checkVersion();
		}

		private String checkVersion() {
			try {
				String response = ApiUrls.postAndroidType(ApiUrls.versionUrl);
				JSONObject json = new JSONObject(response);
				if (json.getInt("result") == 0) {
					final String explain = json.getString("explain");
					final String url = json.getString("url");
					int code = getPackageManager().getPackageInfo(
							getPackageName(), 0).versionCode;
					if (json.getInt("versioncode") > code) {
						// The handler was created with the activity on the UI thread, so the
						// dialog is built there rather than on the worker thread.
						handler.post(new Runnable() {

							@Override
							public void run() {
								showUpdateDialog(url, explain);
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Turns a section response into part rows of type zx. A result of 1 throws with the server
	 * message, and a missing result field is allowed.
	 */
	public static List<part> parsePartList(String response) throws Exception {
		JSONObject responsejson = new JSONObject(response);
		if (responsejson.has("result")) {
			if (responsejson.getInt("result") == 1) { // 结果为1，返回的信息是error msg
				throw new RuntimeException(responsejson.getString("msg"));
			}
		}
		List<part> part_list = new ArrayList<part>();
		JSONArray jsonArray = responsejson.getJSONArray("sections");
		int jsonLen = jsonArray.length();

		for (int i = 0; i < jsonLen; i++) {
			part item = new part();
			JSONObject tmpJsonObject = jsonArray.getJSONObject(i);
			item.part_sa = tmpJsonObject.getString("id");
			item.part_name = tmpJsonObject.getString("name");

			// The subscription flag is stored as a string, "1" when subscribed and "0" otherwise.
			if (tmpJsonObject.getBoolean("issubscribe"))
				item.part_choise = "1";
			else
				item.part_choise = "0";

			item.part_type = "zx";
			part_list.add(item);

		}
		return part_list;
	}

	/**
	 * Fetches the member list for the stored user's role, saves each contact, and hands a sorted
	 * list to onPostExecute, or null when the request or parsing fails.
	 */
	public final class ContactsLoadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			return loadContacts();
		}

		/**
		 * Returns null on a request error, an empty response, a non-zero result or bad JSON, and
		 * returns the sorted list only on success.
		 */
		private synchronized List<ContactEntity> loadContacts() {
			List<ContactEntity> lists = null;
			List<ContactEntity> finalCs = new ArrayList<ContactEntity>();
			String role = null;
			try {
				String userJsonString = PrefsHelper
						.getString("current_user_key");
				JSONObject userJsonObject = new JSONObject(userJsonString);
				// If the stored user cannot be parsed, role stays null and is still sent with the
				// request.
				role = userJsonObject.optString("role");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("role", role));
			// A lastid of "0" asks for the list from its start.
			params.add(new BasicNameValuePair("lastid", "0"));
			String response = null;
			try {
				response = ApiUrls.postSignedForm(ApiUrls.contactsApiUrl
						+ "MembersList", params);
			} catch (Exception e) {
				return lists;
			}
			if (TextUtils.isEmpty(response)) {
				return lists;
			}

			try {
				JSONObject json = new JSONObject(response);
				if (json.getInt("result") == 0) {
					JSONArray arr = json.getJSONArray("contacts");
					int jsonLen = arr.length();
					for (int index = 0; index < jsonLen; index++) {

						JSONObject tmpjsonobject = arr.getJSONObject(index);
						ContactEntity en = new ContactEntity();
						en.set_id(tmpjsonobject.optString("id"));

						en.setName(tmpjsonobject.optString("username"));

						en.setNumber(tmpjsonobject.optString("phone"));

						en.setPhotoFileId(tmpjsonobject
								.optString("headpicture"));
						en.setbrithDay(tmpjsonobject.optString("birthday"));
						// The boolean fields use getBoolean, so an entry missing one of them
						// throws and ends the whole load; contacts saved before it stay in the
						// database.
						en.setTeacher(tmpjsonobject.getBoolean("isTeacher"));

						en.setisSchool(tmpjsonobject
								.getBoolean("isresidented"));
						en.setisSMSonline(tmpjsonobject
								.getBoolean("issmsonline"));
						en.setisWebonline(tmpjsonobject
								.getBoolean("iswebonline"));
						en.setisClientonline(tmpjsonobject
								.getBoolean("isclientonline"));
						en.setLetter(tmpjsonobject.optString("letter"));

						en.setPosition(tmpjsonobject.optString("position"));

						en.setEmail(tmpjsonobject.optString("email"));

						en.setIcCard(tmpjsonobject.optString("iccard"));

						en.setSex(tmpjsonobject.optString("sex"));

						en.setStuNum(tmpjsonobject.optString("stunum"));

						en.setLandline(tmpjsonobject.optString("landline"));

						en.setGroups(tmpjsonobject.optString("groups"));

						en.setFamily_contacts(tmpjsonobject
								.optString("family_contacts"));

						// Each contact is saved as soon as it is parsed, before sorting and before
						// the list is returned.
						en.saveInDB();

						finalCs.add(en);
					}
					ContactUtils.sortContacts(finalCs);
					return finalCs;
				}
			} catch (JSONException e) {
				e.printStackTrace();

				// This runs on the worker thread, so the loading view and the error toast are
				// posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						if (null != contactsFragment) {
							if (null != contactsFragment.loadingLayout) {
								contactsFragment.loadingLayout
										.setVisibility(View.GONE);
							}
						}
						ToastUtil.show("通讯录获取失败！");
					}
				});
			}
			return lists;
		}

		@Override
		protected void onPostExecute(Object result) {
			@SuppressWarnings("unchecked")
			List<ContactEntity> mContactsList = (List<ContactEntity>) result;
			super.onPostExecute(result);
			// A null result keeps the previous contacts. A non-null but empty list replaces the
			// contacts field but leaves the page's displayed list unchanged.
			if (null != mContactsList) {
				contacts = mContactsList;
			}
			if (contactsFragment != null) {

				if (null != contactsFragment.loadingLayout) {
					contactsFragment.loadingLayout.setVisibility(View.GONE);
				}

				if (null != mContactsList && mContactsList.size() != 0) {
					contactsFragment.displayedContacts.clear();
					contactsFragment.displayedContacts.addAll(mContactsList);
					ContactsPageFragment.cachedContacts.clear();
					ContactsPageFragment.cachedContacts.addAll(mContactsList);

					if (contactsFragment.contactAdapter != null) {
						contactsFragment.contactAdapter.notifyDataSetChanged();
					}
				}

				// Whether or not loading succeeded, the pull-to-refresh view is closed and stamped
				// with the current time in yyyy-MM-dd HH:mm, which is also saved for later
				// display.
				contactsFragment.contactListView.onRefreshComplete();
				String dateString = dateFormat.format(new Date());
				PrefsHelper.putString(
						"pull_update_timecontacts",
						dateString);
				contactsFragment.contactListView.setLastUpdateTime(dateString);
			}
			loading = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties both the page's list and the shared cached list so no contacts remain in memory
		// after the activity goes away.
		if (contactsFragment != null) {
			contactsFragment.displayedContacts.clear();
			ContactsPageFragment.cachedContacts.clear();
			if (contactsFragment.contactAdapter != null) {
				contactsFragment.contactAdapter.notifyDataSetChanged();
			}
		}
		ChatManager.destroy();
		ImageLoader.getInstance().stop();
		// Marks ChatManager as not ready after it is destroyed, undoing the setReady(true) from
		// onCreate.
		ChatManager.setReady(false);
		System.gc();
	}

	@Override
	public void onInitialized() {
		if (ChatManager.restoreUser()) {
			ChatManager.getChatController().setReady(false);

			// 刷新已显示的聊天窗口
			if (chatFragment != null) {
				chatFragment.reloadIfVisible();
			}

			// 刷新我的界面
			if (moreFragment != null) {
				moreFragment.onResume();
			}

			if (ChatManager.getCurrentUser() != null) {
				// Head teachers lose the chat and contacts tabs together with the container of the
				// chat button; other users get all of them back.
				if (!ChatManager.getCurrentUser().isHeadTeacher()) { // 不是班主任显示通讯录和消息
					part1Button.setVisibility(View.VISIBLE);
					((View) part1Button.getParent())
							.setVisibility(View.VISIBLE);
					part2Button.setVisibility(View.VISIBLE);
				} else { // 是班主任隐藏通讯录和消息
					part1Button.setVisibility(View.GONE);
					part2Button.setVisibility(View.GONE);
					((View) part1Button.getParent()).setVisibility(View.GONE);
					// If a hidden tab was selected, selection moves to tab 5 so that a visible
					// page is shown.
					if (part1Button.isChecked() || part2Button.isChecked()) {
						part5Button.setChecked(true);
					}
				}
			}
		}
	}

}
