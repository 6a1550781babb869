package com.welneren.project_jsnh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.pt.net.DatabaseHelper;
import com.utils.PrefsHelper;
import com.welneren.app.ChatManager;
import com.welneren.chat.entity.UserChatMsg;
import com.welneren.chat.util.PushUtil;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.LoginUsersKeeper;
import com.welneren.project_jsnh.receiver.PushMessageReceiver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.School;

/** Issue 4: auto-login, login screen, identities, registration, password reset, push, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/** The chat layer is a process-wide singleton: each test starts and ends without one. */
	@Before
	@After
	public void noChatManager() {
		ChatManager.destroy();
	}

	@Test
	public void splashAutoLoginRefreshesStoredUser() throws Exception {
		storeLogin("13800000001", "123456");
		PrefsHelper.put("current_user_pwd_md5_key", "");
		PrefsHelper.put("current_user_pwd_key", "123456");
		PrefsHelper.put("current_user_key", "");
		PrefsHelper.put("current_user_detail_key", "");
		PrefsHelper.put("companyphone", "");

		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("extra_key_auto_relogin", false));
		assertEquals(School.passwordHash("123456"), PrefsHelper.get("current_user_pwd_md5_key"));
		assertEquals("", PrefsHelper.get("current_user_pwd_key"));

		Robolectric.buildActivity(MainActivity.class, next).setup();
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null, 8000);
		assertEquals("101", ChatManager.getCurrentUser().id);
		assertEquals("101", new JSONObject(PrefsHelper.get("current_user_key")).getString("id"));
		assertEquals("13800000001", new JSONObject(PrefsHelper.get("current_user_detail_key")).getString("phone"));
		synchronized (AppTestSupport.server().state()) {
			assertEquals(AppTestSupport.server().state().companyphone, PrefsHelper.get("companyphone"));
		}
	}

	@Test
	public void loginScreenNameHistoryAndNoNetwork() {
		PrefsHelper.put("login_user_names", "");
		LoginUsersKeeper.addLoginUser("13800000002");
		LoginUsersKeeper.addLoginUser("13800000001");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText name = login.findViewById(R.id.login_name_text);
		EditText pwd = login.findViewById(R.id.login_pwd_text);
		assertEquals("13800000001", name.getText().toString());

		pwd.setText("123456");
		name.setText("1380000000");
		assertEquals("", pwd.getText().toString());

		rowOfDropdown(login, 1).findViewById(R.id.item_text).performClick();
		assertEquals("13800000002", name.getText().toString());
		rowOfDropdown(login, 1).findViewById(R.id.delImage).performClick();
		assertEquals("", name.getText().toString());
		assertEquals(List.of("13800000001"), LoginUsersKeeper.getLoginUsers());

		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		StartAndLoginTest.enter(login, "13800000001", "123456");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("网络不可用，请检查网络后再试!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void severalIdentitiesChooseAndSwitch() throws Exception {
		Intent next = StartAndLoginTest.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13800000007", "123456");
		assertEquals(ChoiseActivity.class.getName(), next.getComponent().getClassName());
		ContactEntity stale = new ContactEntity();
		stale.set_id("999");
		stale.saveInDB();

		ChoiseActivity choise = Robolectric.buildActivity(ChoiseActivity.class, next).setup().get();
		ViewGroup rows = choise.findViewById(R.id.content);
		JSONArray users = new JSONArray(next.getStringExtra("users_key"));
		assertEquals(2, rows.getChildCount());
		assertEquals(users.getJSONObject(1).getString("team"), rowText(rows.getChildAt(1)));
		rows.getChildAt(1).performClick();
		assertEquals("108", PrefsHelper.get("current_user_id_key"));
		assertEquals(0, DatabaseHelper.getInstance().count("allcontacts", null));
		next = shadowOf(choise).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null, 8000);
		main.get().findViewById(R.id.main_part_5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.get().findViewById(R.id.morelayout_tab3).findViewById(R.id.morelayout_tab1_nav2).performClick();
		Intent switchIntent = shadowOf(main.get()).getNextStartedActivity();
		assertTrue(switchIntent.getBooleanExtra("switch_key", false));

		choise = Robolectric.buildActivity(ChoiseActivity.class, switchIntent).setup().get();
		rows = choise.findViewById(R.id.content);
		assertEquals(R.drawable.right_choise, shownImage(rows.getChildAt(1), R.id.ivChoise));
		assertEquals(R.drawable.transplant, shownImage(rows.getChildAt(0), R.id.ivChoise));
		rows.getChildAt(0).performClick();
		main.newIntent(shadowOf(choise).getNextStartedActivity());
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null && "107".equals(ChatManager.getCurrentUser().id), 8000);
	}

	@Test
	public void singleIdentityCannotSwitch() throws Exception {
		MainActivity main = startMain("13800000001");
		main.findViewById(R.id.morelayout_tab2).findViewById(R.id.morelayout_tab2_nav2).performClick();
		assertEquals("单一身份，无法切换！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void registrationWithCodeAndPassword() throws Exception {
		PushMessageReceiver.setBound(false);
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		regist.findViewById(R.id.check_text).performClick();
		ClauseActivity clause = Robolectric.buildActivity(ClauseActivity.class, shadowOf(regist).getNextStartedActivity()).setup().get();
		TextView terms = clause.findViewById(R.id.context_content);
		AppTestSupport.idleUntil(() -> terms.getText().length() > 0, 5000);

		((EditText) regist.findViewById(R.id.login_name_text)).setText("13800000008");
		((CheckBox) regist.findViewById(R.id.regist_checkbox)).setChecked(false);
		regist.findViewById(R.id.send_btn).performClick();
		assertEquals("请参阅《金色年华用户协议》", ShadowToast.getTextOfLatestToast());
		((CheckBox) regist.findViewById(R.id.regist_checkbox)).setChecked(true);
		regist.findViewById(R.id.send_btn).performClick();
		AppTestSupport.idleUntil(() -> regist.findViewById(R.id.send_chekc_btn) != null, 5000);
		TextView countdown = regist.findViewById(R.id.check_current_time);
		AppTestSupport.idleUntil(() -> countdown.getText().toString().equals("29秒后 可以重新获取验证码"), 5000);

		String code;
		synchronized (AppTestSupport.server().state()) {
			code = AppTestSupport.server().state().codes.get("13800000008");
		}
		EditText codeEdit = regist.findViewById(R.id.login_name_text);
		codeEdit.setText(code.equals("000000") ? "111111" : "000000");
		regist.findViewById(R.id.send_chekc_btn).performClick();
		assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast());
		codeEdit.setText(code);
		regist.findViewById(R.id.send_chekc_btn).performClick();
		Intent next = shadowOf(regist).getNextStartedActivity();
		assertEquals(RegistPwdActivity.class.getName(), next.getComponent().getClassName());

		RegistPwdActivity pwdPage = Robolectric.buildActivity(RegistPwdActivity.class, next).setup().get();
		AppTestSupport.idleUntil(PushMessageReceiver::isBound, 8000);
		EditText pwd = pwdPage.findViewById(R.id.login_name_text);
		EditText again = pwdPage.findViewById(R.id.login_pwd_text);
		pwd.setText("abc");
		assertEquals(R.drawable.security_level_1, shownImage(pwdPage.getWindow().getDecorView(), R.id.pwd_level));
		pwd.setText("Abc123");
		assertEquals(R.drawable.security_level_3, shownImage(pwdPage.getWindow().getDecorView(), R.id.pwd_level));
		again.setText("Abc124");
		pwdPage.findViewById(R.id.send_btn).performClick();
		assertEquals("您两次输入的密码不同！", ShadowToast.getTextOfLatestToast());
		again.setText("Abc123");
		pwdPage.findViewById(R.id.send_btn).performClick();
		AppTestSupport.idleUntil(() -> shadowOf(pwdPage).peekNextStartedActivity() != null, 8000);
		assertEquals(MainActivity.class.getName(), shadowOf(pwdPage).getNextStartedActivity().getComponent().getClassName());
		assertEquals("109", PrefsHelper.get("current_user_id_key"));
		synchronized (AppTestSupport.server().state()) {
			School.Account a = AppTestSupport.server().state().accounts.get("13800000008");
			assertEquals(School.passwordHash("Abc123"), a.p);
			assertFalse(a.pushUserId.isEmpty());
			assertEquals(PushMessageReceiver.getBindUserId(), a.pushUserId);
		}
	}

	@Test
	public void resendOnPasswordPageGoesBackToPhoneStep() {
		RegistPwdActivity pwdPage = Robolectric.buildActivity(RegistPwdActivity.class).setup().get();
		pwdPage.findViewById(R.id.send_rechekc_btn).performClick();
		assertEquals(RegistActivity.class.getName(), shadowOf(pwdPage).getNextStartedActivity().getComponent().getClassName());
		assertTrue(pwdPage.isFinishing());
	}

	@Test
	public void passwordResetByMail() {
		RePwdActivity page = Robolectric.buildActivity(RePwdActivity.class).setup().get();
		EditText input = page.findViewById(R.id.login_name_text);
		TextView email = page.findViewById(R.id.email);
		page.findViewById(R.id.send_btn).performClick();
		assertEquals("请正确输入信息", ShadowToast.getTextOfLatestToast());
		input.setText("13800000009");
		page.findViewById(R.id.send_btn).performClick();
		assertEquals(View.VISIBLE, email.getVisibility());

		input.setText("other@example.com");
		page.findViewById(R.id.send_btn).performClick();
		AppTestSupport.idleUntil(() -> "用户名与邮箱不匹配".equals(ShadowToast.getTextOfLatestToast()), 5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		input.setText("hemin@example.com");
		page.findViewById(R.id.send_btn).performClick();
		AppTestSupport.idleUntil(() -> email.getText().toString().contains("找回方式"), 5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		synchronized (AppTestSupport.server().state()) {
			School s = AppTestSupport.server().state();
			assertEquals("hemin@example.com", s.mails.get(s.mails.size() - 1).to);
		}
	}

	@Test
	public void pushBindsAndDeliversMessageToChat() throws Exception {
		storeLogin("13800000003", "123456");
		PushMessageReceiver.setBound(false);
		Application app = RuntimeEnvironment.getApplication();
		PushUtil.startPush(app);
		AppTestSupport.idleUntil(PushMessageReceiver::isBound, 8000);
		assertNotEquals("", PushMessageReceiver.getBindUserId());
		synchronized (AppTestSupport.server().state()) {
			School.Account a = AppTestSupport.server().state().accounts.get("13800000003");
			assertEquals(PushMessageReceiver.getBindUserId(), a.pushUserId);
			assertEquals(PushMessageReceiver.getBindChannelId(), a.pushChannelId);
		}

		String ts = LoginActivity.currentTimestamp();
		JSONObject sent = post("/APIMessage/Write", "username", "13800000002", "password",
				School.sign("13800000002", ts, School.passwordHash("123456")), "timestamp", ts, "userid", "102",
				"content", "明天家长会", "receiversid", "103", "fileid", "");
		String messageId = sent.getJSONArray("messages").getJSONObject(0).getString("id");
		assertTrue(PushManager.deliverMessage(app, "{\"messageId\":\"" + messageId + "\"}", null));
		AppTestSupport.idleUntil(() -> stored("103", "102").contains(messageId), 8000);
	}

	@Test
	public void logoutFromMoreTab() throws Exception {
		MainActivity main = startMain("13800000001");
		View logout = main.findViewById(R.id.morelayout_tab2).findViewById(R.id.morelayout_tab2_nav7);
		School s = AppTestSupport.server().state();
		String p;
		synchronized (s) {
			p = s.accounts.get("13800000001").p;
			s.accounts.get("13800000001").p = School.passwordHash("changed");
		}
		try {
			logout.performClick();
			AppTestSupport.idleUntil(() -> "退出失败！".equals(ShadowToast.getTextOfLatestToast()), 5000);
		} finally {
			synchronized (s) {
				s.accounts.get("13800000001").p = p;
			}
		}
		long failedAt = System.currentTimeMillis();
		AppTestSupport.idleUntil(() -> System.currentTimeMillis() - failedAt > 700, 3000);
		logout.performClick();
		AppTestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		for (String key : new String[] {"current_user_pwd_md5_key", "current_user_name_key", "current_user_id_key", "current_user_key", "current_user_detail_key"}) {
			assertEquals(key, "", PrefsHelper.get(key));
		}
		synchronized (s) {
			assertFalse(s.accounts.get("13800000001").online);
		}
	}

	/** Stores a single-identity login as the login screen does after the server's reply. */
	private static void storeLogin(String name, String plain) throws Exception {
		String ts = LoginActivity.currentTimestamp();
		String md5 = School.passwordHash(plain);
		JSONObject reply = post("/user/Login", "username", name, "password", School.sign(name, ts, md5), "timestamp", ts);
		JSONObject user = reply.getJSONArray("users").getJSONObject(0);
		PrefsHelper.put("current_user_detail_key", reply.toString());
		PrefsHelper.put("current_user_key", user.toString());
		PrefsHelper.put("current_user_name_key", name);
		PrefsHelper.put("current_user_pwd_md5_key", md5);
		PrefsHelper.put("current_user_id_key", user.getString("id"));
	}

	/** MainActivity for a stored login, on its More tab. */
	private static MainActivity startMain(String name) throws Exception {
		storeLogin(name, "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null, 8000);
		main.findViewById(R.id.main_part_5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static List<String> stored(String userId, String chatId) {
		List<String> ids = new ArrayList<>();
		if (ChatManager.getChatController() != null && ChatManager.getCurrentUser() != null) {
			List<UserChatMsg> msgs = new ArrayList<>();
			ChatManager.getChatController().loadMessages(userId, chatId, msgs, 0, 10);
			for (UserChatMsg m : msgs) {
				ids.add(m.getMsgId());
			}
		}
		return ids;
	}

	private static View rowOfDropdown(LoginActivity login, int index) {
		shadowOf(login).setCurrentFocus(login.getWindow().getDecorView().findFocus());
		login.findViewById(R.id.login_name_down).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = popup.getContentView().findViewById(R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, list.getMeasuredHeight());
		return list.getChildAt(index);
	}

	private static String rowText(View row) {
		return ((TextView) row.findViewById(R.id.login_name_text)).getText().toString();
	}

	private static int shownImage(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A plain form post to the stand-in server, as another client would send it. */
	private static JSONObject post(String path, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(AppTestSupport.server().url() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return new JSONObject(bytes.toString("UTF-8"));
		}
	}
}
