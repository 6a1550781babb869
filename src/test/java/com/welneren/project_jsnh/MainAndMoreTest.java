package com.welneren.project_jsnh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welneren.app.ChatManager;
import com.welneren.app.LoginPrefs;
import com.welneren.chat.util.StoragePaths;
import com.welneren.chat.ChatFragment;
import com.welneren.project_jsnh.fragment.ContactsPageFragment;
import com.welneren.project_jsnh.fragment.FeedbackFragment;
import com.welneren.project_jsnh.fragment.MoreFragment;
import com.welneren.project_jsnh.project_jsnh.fragment.ZX_PartFragment;
import com.welneren.util.ApiUrls;
import com.utils.PrefsHelper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.School;

/** Main tabs, version check, the More tab and its screens (my info, edit, e-mail auth, settings), feedback, HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainAndMoreTest {
	private final ArrayList<ActivityController<?>> started = new ArrayList<>();

	@After
	public void closeAll() {
		for (ActivityController<?> c : started)
			c.pause().stop().destroy();
		started.clear();
		ChatManager.destroy();
	}

	/** Logs in as LoginActivity does for a one-identity account: the login reply in the prefs. */
	private static JSONObject login(String phone) throws Exception {
		PrefsHelper.putString("current_user_name_key", phone);
		PrefsHelper.putString("current_user_pwd_md5_key", School.passwordHash("123456"));
		String reply = ApiUrls.postSignedForm(ApiUrls.userApiUrl + "Login", new ArrayList<NameValuePair>());
		JSONObject json = new JSONObject(reply);
		PrefsHelper.putString("current_user_detail_key", reply);
		PrefsHelper.putString("companyphone", json.optString("companyphone"));
		PrefsHelper.putString("current_user_key", json.getJSONArray("users").getJSONObject(0).toString());
		return json;
	}

	private <T extends android.app.Activity> T start(Class<T> cls) {
		ActivityController<T> c = Robolectric.buildActivity(cls).setup();
		started.add(c);
		return c.get();
	}

	private MainActivity startMain(String phone) throws Exception {
		closeAll();
		String id = login(phone).getJSONArray("users").getJSONObject(0).getString("id");
		MainActivity main = start(MainActivity.class);
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null && id.equals(ChatManager.getCurrentUser().id), 10000);
		return main;
	}

	/** Signs in without the main screen: the chat controller restores the user from the prefs. */
	private void signIn(String phone) throws Exception {
		closeAll();
		String id = login(phone).getJSONArray("users").getJSONObject(0).getString("id");
		ChatManager.getInstance().init(RuntimeEnvironment.getApplication(), () -> ChatManager.restoreUser());
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null && id.equals(ChatManager.getCurrentUser().id), 10000);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The next screen the app started (an activity's or the application's). */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static Dialog updateDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.dialoglayout_title) != null)
				return d;
		return null;
	}

	private static School school() {
		return AppTestSupport.server().state();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** A signed request to the stand-in as another user (the sender's own app). */
	static String post(String path, String login, String userId, String... kv) throws Exception {
		String ts = LoginActivity.currentTimestamp();
		StringBuilder body = new StringBuilder("username=" + login + "&timestamp=" + ts + "&userid=" + userId
				+ "&password=" + School.sign(login, ts, School.passwordHash("123456")));
		for (int i = 0; i < kv.length; i += 2)
			body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection con = (HttpURLConnection) new URL(AppTestSupport.server().url() + path).openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void mainTabsSwapPagesBadgeShowsUnreadAndPrincipalLandsOnMore() throws Exception {
		post("/APIMessage/Write", "13800000001", "101", "content", "老师好", "receiversid", "102", "fileid", "");
		MainActivity main = startMain("13800000002");
		idle();
		assertTrue(shown(main) instanceof ChatFragment);
		AppTestSupport.idleUntil(() -> main.badgeView.isShown(), 10000);

		main.part2Button.performClick();
		idle();
		assertTrue(shown(main) instanceof ContactsPageFragment);
		main.part3Button.performClick();
		idle();
		assertTrue(shown(main) instanceof ZX_PartFragment);
		main.part4Button.performClick();
		idle();
		assertTrue(shown(main) instanceof FeedbackFragment);
		main.part5Button.performClick();
		idle();
		assertTrue(shown(main) instanceof MoreFragment);
		main.part1Button.performClick();
		idle();
		assertTrue(shown(main) instanceof ChatFragment);
		assertTrue(main.part1Button.isChecked());
		assertFalse(main.part5Button.isChecked());

		MainActivity principal = startMain("13800000005");
		idle();
		assertEquals(View.GONE, principal.part1Button.getVisibility());
		assertEquals(View.GONE, principal.part2Button.getVisibility());
		assertTrue(principal.part5Button.isChecked());
		assertTrue(shown(principal) instanceof MoreFragment);
	}

	@Test
	public void newerVersionShowsUpdateDialogAndDownloadHandsApkToInstaller() throws Exception {
		MainActivity same = startMain("13800000002");
		// the three start-up tasks run one after another: contacts loaded = version checked
		AppTestSupport.idleUntil(() -> !same.loading, 10000);
		idle();
		assertNull(updateDialog());

		AppTestSupport.server().setVersion(2, "2.0");
		try {
			MainActivity main = startMain("13800000002");
			AppTestSupport.idleUntil(() -> updateDialog() != null, 10000);
			Dialog dialog = updateDialog();
			assertEquals("检测到新版本", text(dialog.getWindow().getDecorView(), R.id.dialoglayout_title));
			TextView explain = (TextView) ((android.view.ViewGroup) dialog.findViewById(R.id.dialdialoglayout_ll)).getChildAt(0);
			assertEquals(school().versionExplain, explain.getText().toString());

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the SD card
			dialog.findViewById(R.id.dialdialoglayout_downloadbutton).performClick();
			assertFalse(dialog.isShowing());
			Intent[] install = new Intent[1];
			AppTestSupport.idleUntil(() -> (install[0] = next(main)) != null, 10000);
			assertEquals(Intent.ACTION_VIEW, install[0].getAction());
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "jsnh_2.apk");
			assertEquals(apk.getAbsolutePath(), install[0].getData().getPath());
			assertTrue(apk.length() > 0);

			main.showUpdateDialog("http://127.0.0.1/none.apk", "说明");
			Dialog second = updateDialog();
			second.findViewById(R.id.dialdialoglayout_cancelbutton).performClick();
			assertFalse(second.isShowing());
		} finally {
			AppTestSupport.server().setVersion(1, "1.0");
		}
	}

	private static void opens(MainActivity main, View panel, int item, Class<?> screen) {
		panel.findViewById(item).performClick();
		Intent started = next(main);
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	@Test
	public void moreTabShowsHeaderAndEachRolesMenuOpensItsScreens() throws Exception {
		MainActivity main = startMain("13800000002");
		main.part5Button.performClick();
		idle();
		View more = shown(main).getView();
		assertTrue(text(more, R.id.morelayout_content).startsWith("张伟 ("));
		assertEquals("我的积分：500分", text(more, R.id.morelayout_score));
		assertEquals("版本：1.0", text(more, R.id.tvVersion));
		android.widget.ImageView head = (android.widget.ImageView) more.findViewById(R.id.morelayout_image);
		// the served head picture (file 5, 96 px) replaces the 48 px placeholder
		AppTestSupport.idleUntil(() -> head.getDrawable().getIntrinsicWidth() == 96, 10000);
		View tab1 = more.findViewById(R.id.morelayout_tab1);
		assertEquals(View.VISIBLE, tab1.getVisibility());
		opens(main, tab1, R.id.morelayout_tab1_nav1, More_MyInfoActivity.class);
		opens(main, tab1, R.id.morelayout_tab1_nav3, More_AttendanceActivity.class);
		opens(main, tab1, R.id.morelayout_tab1_nav4, More_GiftActivity.class);
		opens(main, tab1, R.id.morelayout_tab1_nav5, More_SettingActivity.class);

		// a parent whose service is paid: days left, panel 2
		main = startMain("13800000001");
		main.part5Button.performClick();
		idle();
		more = shown(main).getView();
		long days = (ChatManager.getCurrentUser().getExpiration().getTime() - System.currentTimeMillis()) / 86400000L;
		assertEquals("使用倒计时 :  " + days + "天", text(more, R.id.morelayout_score));
		View tab2 = more.findViewById(R.id.morelayout_tab2);
		assertEquals(View.VISIBLE, tab2.getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.morelayout_tab1).getVisibility());
		opens(main, tab2, R.id.morelayout_tab2_nav3, More_AttendanceStudentActivity.class);
		opens(main, tab2, R.id.morelayout_tab2_nav4, More_ResultsActivity.class);
		opens(main, tab2, R.id.morelayout_tab2_nav6, More_RechargeActivity.class);

		// a subject teacher gets panel 3 (no gift shop, no points), an OA user panel 4
		main = startMain("13800000003");
		main.part5Button.performClick();
		idle();
		more = shown(main).getView();
		assertEquals(View.VISIBLE, more.findViewById(R.id.morelayout_tab3).getVisibility());
		assertEquals(View.INVISIBLE, more.findViewById(R.id.morelayout_score).getVisibility());
		opens(main, more.findViewById(R.id.morelayout_tab3), R.id.morelayout_tab1_nav3, More_AttendanceActivity.class);
		main = startMain("13800000006");
		main.part5Button.performClick();
		idle();
		more = shown(main).getView();
		View tab4 = more.findViewById(R.id.morelayout_tab4);
		assertEquals(View.VISIBLE, tab4.getVisibility());
		opens(main, tab4, R.id.morelayout_tab2_nav5, More_SettingActivity.class);
	}

	@Test
	public void expiredPaidServiceShowsExpired() throws Exception {
		School.User parent = school().users.get(101);
		String expiration = parent.expiration;
		parent.expiration = java.time.LocalDate.now().minusDays(1).toString();
		try {
			MainActivity main = startMain("13800000001");
			main.part5Button.performClick();
			idle();
			assertEquals("使用倒计时:  已过期", text(shown(main).getView(), R.id.morelayout_score));
		} finally {
			parent.expiration = expiration;
		}
	}

	@Test
	public void myInfoShowsParentOrTeacherLayoutWithEmailAuthOnlyWhenUnverified() throws Exception {
		signIn("13800000001");
		More_MyInfoActivity info = start(More_MyInfoActivity.class);
		assertEquals(View.VISIBLE, info.findViewById(R.id.llStudentLayout).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.rlTeacherLayout).getVisibility());
		assertEquals("王芳", text(info, R.id.tvStudentParentName));
		assertEquals(school().users.get(101).expiration, text(info, R.id.tvExpiration));
		assertEquals("李明", text(info, R.id.tvStudentName));
		assertEquals("住读", text(info, R.id.tvStudentIsResidented));
		assertEquals("已认证", text(info, R.id.tvStudentEmailAuthInfo));
		assertEquals(View.GONE, info.findViewById(R.id.btnStudentEmailAuth).getVisibility());
		info.findViewById(R.id.btnRecharge).performClick();
		assertEquals(More_RechargeActivity.class.getName(), next(info).getComponent().getClassName());
		assertTrue(info.isFinishing());

		signIn("13800000005");
		info = start(More_MyInfoActivity.class);
		assertEquals(View.VISIBLE, info.findViewById(R.id.rlTeacherLayout).getVisibility());
		assertEquals("赵国强", text(info, R.id.tvTeacherName));
		assertEquals("校长", text(info, R.id.tvTeacherPosition));
		assertEquals("13800000005", text(info, R.id.tvTeacherPhone));
		assertEquals("未认证", text(info, R.id.tvTeacherEmailAuthInfo));
		info.findViewById(R.id.btnTeacherEmailAuth).performClick();
		assertEquals(More_EmailAuthActivity.class.getName(), next(info).getComponent().getClassName());
	}

	@Test
	public void editMyInfoSavesToServerRefreshesUserAndReturnsToMyInfo() throws Exception {
		School.User head = school().users.get(104);
		String landline = head.landline, position = head.position;
		try {
			signIn("13800000004");
			More_MyInfoActivity info = start(More_MyInfoActivity.class);
			info.findViewById(R.id.btnEditMyInfo).performClick();
			Intent edit = next(info);
			ActivityController<More_MyInfoEditActivity> c = Robolectric.buildActivity(More_MyInfoEditActivity.class, edit).setup();
			started.add(c);
			More_MyInfoEditActivity editor = c.get();
			assertEquals("陈静", text(editor, R.id.etMyInfoName));
			assertEquals(head.landline, text(editor, R.id.etMyInfoLandline));

			// an empty name is refused before anything is sent
			((EditText) editor.findViewById(R.id.etMyInfoName)).setText(" ");
			editor.findViewById(R.id.btnSaveMyInfo).performClick();
			assertNotNull(((EditText) editor.findViewById(R.id.etMyInfoName)).getError());
			assertFalse(editor.isFinishing());

			Thread.sleep(750); // the app drops a second tap on save within 700 ms
			((EditText) editor.findViewById(R.id.etMyInfoName)).setText("陈静");
			((EditText) editor.findViewById(R.id.etMyInfoLandline)).setText("0571-12345678");
			((EditText) editor.findViewById(R.id.etMyInfoPosition)).setText("年级主任");
			editor.findViewById(R.id.btnSaveMyInfo).performClick();
			AppTestSupport.idleUntil(editor::isFinishing, 10000);
			assertEquals("0571-12345678", head.landline);
			assertEquals("年级主任", head.position);
			assertEquals("0571-12345678", ChatManager.getCurrentUser().getLandline());
			assertEquals(More_MyInfoActivity.class.getName(), next(editor).getComponent().getClassName());
		} finally {
			head.landline = landline;
			head.position = position;
		}
	}

	@Test
	public void emailAuthSendsMailOnOpenAndResendAndBackOpensMyInfo() throws Exception {
		signIn("13800000005");
		int mails = school().mails.size();
		More_EmailAuthActivity auth = start(More_EmailAuthActivity.class);
		String success = auth.getString(R.string.more_info_email_auth_success);
		AppTestSupport.idleUntil(() -> success.equals(text(auth, R.id.tvEmailAuthResult)), 10000);
		assertEquals(mails + 1, school().mails.size());
		assertEquals("zhaoguoqiang@example.com", school().mails.get(mails).to);
		auth.findViewById(R.id.btnResend).performClick();
		AppTestSupport.idleUntil(() -> school().mails.size() == mails + 2, 10000);
		auth.findViewById(R.id.btnBackToMyInfo).performClick();
		assertEquals(More_MyInfoActivity.class.getName(), next(auth).getComponent().getClassName());
		assertTrue(auth.isFinishing());

		// an address already verified: the server refuses and the screen says it failed
		signIn("13800000001");
		More_EmailAuthActivity refused = start(More_EmailAuthActivity.class);
		String failed = refused.getString(R.string.more_info_email_auth_failed);
		AppTestSupport.idleUntil(() -> failed.equals(text(refused, R.id.tvEmailAuthResult)), 10000);
	}

	@Test
	public void settingsSwitchesPersistCleanCacheAndLongPressExportsDatabases() throws Exception {
		post("/APIMessage/Write", "13800000001", "101", "content", "您好", "receiversid", "102", "fileid", "");
		signIn("13800000002");
		ChatManager.getChatController().setReady(false); // one poll, as the main screen does
		AppTestSupport.idleUntil(() -> ChatManager.getChatController().isLoading(), 10000);
		File received = new File(StoragePaths.getFileReceivePath("102"), "a.txt");
		File temp = new File(StoragePaths.getTempPath(), "b.tmp");
		assertTrue(received.createNewFile() && temp.createNewFile());

		More_SettingActivity settings = start(More_SettingActivity.class);
		assertTrue(((CheckBox) settings.findViewById(R.id.cbAutoLogin)).isChecked());
		settings.findViewById(R.id.cbAutoLogin).performClick();
		settings.findViewById(R.id.cbAlertMessageReply).performClick();
		assertFalse(LoginPrefs.isAutoLogin());
		assertFalse(LoginPrefs.isAlertMessageReply());
		More_SettingActivity again = start(More_SettingActivity.class);
		assertFalse(((CheckBox) again.findViewById(R.id.cbAutoLogin)).isChecked());
		again.findViewById(R.id.cbAutoLogin).performClick();
		assertTrue(LoginPrefs.isAutoLogin());

		settings.findViewById(R.id.btnCleanCache).performClick();
		assertEquals(1, ((android.widget.ViewFlipper) settings.findViewById(R.id.vfSetting)).getDisplayedChild());
		((CheckBox) settings.findViewById(R.id.cbCleanMessage)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.cbCleanOfflineFiles)).setChecked(true);
		settings.findViewById(R.id.btnDoCleanCache).performClick();
		AppTestSupport.idleUntil(() -> !received.exists() && !temp.exists(), 10000);
		assertFalse(ChatManager.getChatController().isLoading());

		settings.findViewById(R.id.tvMessage).performLongClick();
		File export = new File(StoragePaths.getDbExportPath());
		AppTestSupport.idleUntil(() -> "消息数据库导出完成！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		String[] dbs = export.list((dir, name) -> name.endsWith(".db"));
		assertTrue(dbs.length > 0);
	}

	@Test
	public void feedbackListsRepliesSubmitsAndRefusesEmptyOrLongText() throws Exception {
		MainActivity main = startMain("13800000001");
		main.part4Button.performClick();
		idle();
		FeedbackFragment feedback = (FeedbackFragment) shown(main);
		AppTestSupport.idleUntil(() -> feedback.getView().findViewById(R.id.loadinglayout).getVisibility() == View.GONE, 10000);
		android.widget.ListAdapter rows = ((android.widget.ListView) feedback.getView().findViewById(R.id.feedbacklist)).getAdapter();
		boolean replied = false;
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, null);
			if (text(row, R.id.chatcontent).equals("希望学校增加课后托管服务。")) {
				assertEquals("感谢您的建议，学校正在筹备课后托管，下月起试行。", text(row, R.id.chatcontent1));
				replied = true;
			}
		}
		assertTrue(replied);

		int before = school().opinions.size();
		EditText edit = (EditText) feedback.getView().findViewById(R.id.feedbackedit);
		View submit = feedback.getView().findViewById(R.id.submit);
		edit.setText("   ");
		submit.performClick();
		assertEquals("反馈信息不能为空！", ShadowToast.getTextOfLatestToast());
		edit.setText("请增加体育活动时间。");
		int count = rows.getCount();
		submit.performClick();
		AppTestSupport.idleUntil(() -> rows.getCount() == count + 1, 10000);
		assertEquals(before + 1, school().opinions.size());
		assertEquals("请增加体育活动时间。", text(rows.getView(0, null, null), R.id.chatcontent));
		assertEquals("", edit.getText().toString());

		edit.setText(new String(new char[101]).replace('\0', '字'));
		assertEquals(100, edit.getText().length());
		assertEquals("字数超限", ShadowToast.getTextOfLatestToast());

		feedback.getView().findViewById(R.id.feedbackcall).performClick();
		Dialog call = ShadowDialog.getLatestDialog();
		TextView company = (TextView) call.findViewById(R.id.addgrouplayout_button1);
		assertEquals("公司电话:" + school().companyphone, company.getText().toString());
		company.performClick();
		Intent dial = next(main);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + school().companyphone, dial.getDataString());
	}

	@Test
	public void homeActivityRadioTabsSwitchItsPages() throws Exception {
		signIn("13800000002");
		HomeActivity home = start(HomeActivity.class);
		FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
		assertEquals("chatspage", tabs.getCurrentTabTag());
		home.findViewById(R.id.tab_info).performClick();
		idle();
		assertEquals("infospage", tabs.getCurrentTabTag());
		assertEquals("infos3", ((TextView) home.getSupportFragmentManager().findFragmentByTag("infospage").getView()).getText().toString());
		home.findViewById(R.id.tab_more).performClick();
		idle();
		assertEquals("morepage", tabs.getCurrentTabTag());
		home.findViewById(R.id.tab_contact).performClick();
		idle();
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("contactspage") instanceof ContactsPageFragment);
	}
}
