/*
 * Drives the app's account flows end to end under Robolectric: splash auto-login, the login
 * screen, choosing and switching identities, registration, password reset by mail, push binding
 * and delivery, and logout. Each test seeds state through AppTestSupport helpers and PrefsHelper,
 * then builds activities. It follows the Intent each activity starts into the next one. It waits
 * with idleUntil before asserting on preferences, ChatManager's current user and the object
 * returned by school(). That object is read and changed only while holding its monitor.
 */
package com.welneren.project_jsnh;

import static com.welneren.project_jsnh.AppTestSupport.awaitToast;
import static com.welneren.project_jsnh.AppTestSupport.enter;
import static com.welneren.project_jsnh.AppTestSupport.idle;
import static com.welneren.project_jsnh.AppTestSupport.idleUntil;
import static com.welneren.project_jsnh.AppTestSupport.logIn;
import static com.welneren.project_jsnh.AppTestSupport.openNext;
import static com.welneren.project_jsnh.AppTestSupport.pastRapidClick;
import static com.welneren.project_jsnh.AppTestSupport.post;
import static com.welneren.project_jsnh.AppTestSupport.school;
import static com.welneren.project_jsnh.AppTestSupport.storeLogin;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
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

	@Test
	public void splashAutoLoginRefreshesStoredUser() throws Exception {
		storeLogin("13800000001");
		// The plaintext password is set and every derived key is blanked, so the later assertions
		// pass only if the auto-login path rewrote them.
		PrefsHelper.put("current_user_pwd_md5_key", "");
		PrefsHelper.put("current_user_pwd_key", "123456");
		PrefsHelper.put("current_user_key", "");
		PrefsHelper.put("current_user_detail_key", "");
		PrefsHelper.put("companyphone", "");

		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// Once LogoActivity is set up, the md5 key must already hold School.passwordHash of the
		// plaintext password, and the plaintext key must be empty.
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("extra_key_auto_relogin", false));
		assertEquals(School.passwordHash("123456"), PrefsHelper.get("current_user_pwd_md5_key"));
		assertEquals("", PrefsHelper.get("current_user_pwd_key"));

		Robolectric.buildActivity(MainActivity.class, next).setup();
		// Setup alone does not guarantee the relogin has finished, so the test polls until
		// ChatManager reports a current user before reading it.
		idleUntil(() -> ChatManager.getCurrentUser() != null);
		assertEquals("101", ChatManager.getCurrentUser().id);
		assertEquals("101", new JSONObject(PrefsHelper.get("current_user_key")).getString("id"));
		assertEquals("13800000001", new JSONObject(PrefsHelper.get("current_user_detail_key")).getString("phone"));
		// The companyphone field is read under the school() monitor, so the read is consistent
		// with any other code that locks the same object.
		synchronized (school()) {
			assertEquals(school().companyphone, PrefsHelper.get("companyphone"));
		}
	}

	@Test
	public void loginScreenNameHistoryAndNoNetwork() {
		// The name added last fills the name field and is listed first in the dropdown, so row 1
		// holds the other name.
		LoginUsersKeeper.addLoginUser("13800000002");
		LoginUsersKeeper.addLoginUser("13800000001");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText name = login.findViewById(R.id.login_name_text);
		EditText pwd = login.findViewById(R.id.login_pwd_text);
		assertEquals("13800000001", name.getText().toString());

		pwd.setText("123456");
		// Editing the name clears the password field.
		name.setText("1380000000");
		assertEquals("", pwd.getText().toString());

		rowOfDropdown(login, 1).findViewById(R.id.item_text).performClick();
		assertEquals("13800000002", name.getText().toString());
		// Deleting row 1 removes that name from LoginUsersKeeper and also empties the name field,
		// leaving one stored name.
		rowOfDropdown(login, 1).findViewById(R.id.delImage).performClick();
		assertEquals("", name.getText().toString());
		assertEquals(List.of("13800000001"), LoginUsersKeeper.getLoginUsers());

		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network info makes the login button stop with the no-network toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		enter(login, "13800000001", "123456");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("网络不可用，请检查网络后再试!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void severalIdentitiesChooseAndSwitch() throws Exception {
		// This account has two identities, so login leads to ChoiseActivity instead of
		// MainActivity. A contact with id 999 is saved first so the test can check that choosing
		// an identity empties allcontacts.
		Intent next = logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13800000007", "123456");
		assertEquals(ChoiseActivity.class.getName(), next.getComponent().getClassName());
		ContactEntity stale = new ContactEntity();
		stale.set_id("999");
		stale.saveInDB();

		ChoiseActivity choise = Robolectric.buildActivity(ChoiseActivity.class, next).setup().get();
		ViewGroup rows = choise.findViewById(R.id.content);
		// Rows follow the order of the users_key JSON array in the Intent, so row 1 shows the team
		// of array element 1.
		JSONArray users = new JSONArray(next.getStringExtra("users_key"));
		assertEquals(2, rows.getChildCount());
		assertEquals(users.getJSONObject(1).getString("team"), rowText(rows.getChildAt(1)));
		rows.getChildAt(1).performClick();
		// Choosing row 1 stores 108 as the current user id and leaves allcontacts empty before
		// MainActivity is started.
		assertEquals("108", PrefsHelper.get("current_user_id_key"));
		assertEquals(0, DatabaseHelper.getInstance().count("allcontacts", null));
		next = shadowOf(choise).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		idleUntil(() -> ChatManager.getCurrentUser() != null);
		// Opens the More tab, then the switch entry inside morelayout_tab3, whose Intent must
		// carry switch_key.
		main.get().findViewById(R.id.main_part_5).performClick();
		idle();
		main.get().findViewById(R.id.morelayout_tab3).findViewById(R.id.morelayout_tab1_nav2).performClick();
		Intent switchIntent = shadowOf(main.get()).getNextStartedActivity();
		assertTrue(switchIntent.getBooleanExtra("switch_key", false));

		choise = Robolectric.buildActivity(ChoiseActivity.class, switchIntent).setup().get();
		rows = choise.findViewById(R.id.content);
		// In switch mode the current identity's row, row 1, shows right_choise and the other row
		// shows transplant.
		assertEquals(R.drawable.right_choise, shownImage(rows.getChildAt(1), R.id.ivChoise));
		assertEquals(R.drawable.transplant, shownImage(rows.getChildAt(0), R.id.ivChoise));
		rows.getChildAt(0).performClick();
		// The next Intent goes to the existing MainActivity through newIntent rather than a new
		// activity, so the current user must change to 107 within that same instance.
		main.newIntent(shadowOf(choise).getNextStartedActivity());
		idleUntil(() -> ChatManager.getCurrentUser() != null && "107".equals(ChatManager.getCurrentUser().id));
	}

	@Test
	public void singleIdentityCannotSwitch() throws Exception {
		MainActivity main = startMain("13800000001");
		// For a single-identity account the switch entry sits in morelayout_tab2; clicking it only
		// toasts and starts nothing.
		main.findViewById(R.id.morelayout_tab2).findViewById(R.id.morelayout_tab2_nav2).performClick();
		assertEquals("单一身份，无法切换！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void registrationWithCodeAndPassword() throws Exception {
		// The push bound flag is cleared first, so the later wait on isBound shows that the
		// registration flow did the binding.
		PushMessageReceiver.setBound(false);
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		// Terms text arrives after ClauseActivity opens, hence the poll for non-empty content.
		regist.findViewById(R.id.check_text).performClick();
		ClauseActivity clause = openNext(regist, ClauseActivity.class);
		TextView terms = clause.findViewById(R.id.context_content);
		idleUntil(() -> terms.getText().length() > 0);

		((EditText) regist.findViewById(R.id.login_name_text)).setText("13800000008");
		((CheckBox) regist.findViewById(R.id.regist_checkbox)).setChecked(false);
		// With the agreement box unchecked, the send button refuses with a toast.
		regist.findViewById(R.id.send_btn).performClick();
		assertEquals("请参阅《金色年华用户协议》", ShadowToast.getTextOfLatestToast());
		((CheckBox) regist.findViewById(R.id.regist_checkbox)).setChecked(true);
		regist.findViewById(R.id.send_btn).performClick();
		// After a code is requested the page shows its code step, detected by send_chekc_btn
		// appearing; the test then waits until the countdown reads 29 seconds.
		idleUntil(() -> regist.findViewById(R.id.send_chekc_btn) != null);
		TextView countdown = regist.findViewById(R.id.check_current_time);
		idleUntil(() -> countdown.getText().toString().equals("29秒后 可以重新获取验证码"));

		String code;
		synchronized (school()) {
			code = school().codes.get("13800000008");
		}
		// The code step reuses the login_name_text id for its input. The wrong code is whichever
		// of two fixed strings differs from the issued one, so the first try always fails; if the
		// issued code is 000000, the test types 111111.
		EditText codeEdit = regist.findViewById(R.id.login_name_text);
		codeEdit.setText(code.equals("000000") ? "111111" : "000000");
		regist.findViewById(R.id.send_chekc_btn).performClick();
		assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast());
		codeEdit.setText(code);
		regist.findViewById(R.id.send_chekc_btn).performClick();

		RegistPwdActivity pwdPage = openNext(regist, RegistPwdActivity.class);
		// The test waits for push to bind before finishing, so that the new account can record the
		// bind user id.
		idleUntil(PushMessageReceiver::isBound);
		EditText pwd = pwdPage.findViewById(R.id.login_name_text);
		EditText again = pwdPage.findViewById(R.id.login_pwd_text);
		// A short lowercase-only password shows security_level_1, while mixed case with digits
		// shows security_level_3.
		pwd.setText("abc");
		assertEquals(R.drawable.security_level_1, shownImage(pwdPage.getWindow().getDecorView(), R.id.pwd_level));
		pwd.setText("Abc123");
		assertEquals(R.drawable.security_level_3, shownImage(pwdPage.getWindow().getDecorView(), R.id.pwd_level));
		// A mismatched confirmation is rejected with a toast. Matching values register the
		// account, store 109 as the user id and start MainActivity.
		again.setText("Abc124");
		pwdPage.findViewById(R.id.send_btn).performClick();
		assertEquals("您两次输入的密码不同！", ShadowToast.getTextOfLatestToast());
		again.setText("Abc123");
		pwdPage.findViewById(R.id.send_btn).performClick();
		idleUntil(() -> shadowOf(pwdPage).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(pwdPage).getNextStartedActivity().getComponent().getClassName());
		assertEquals("109", PrefsHelper.get("current_user_id_key"));
		synchronized (school()) {
			// The new School account must hold the hash of the chosen password and the same push
			// user id that the receiver bound.
			School.Account a = school().accounts.get("13800000008");
			assertEquals(School.passwordHash("Abc123"), a.p);
			assertFalse(a.pushUserId.isEmpty());
			assertEquals(PushMessageReceiver.getBindUserId(), a.pushUserId);
		}
	}

	@Test
	public void resendOnPasswordPageGoesBackToPhoneStep() {
		// The resend button on the password page starts RegistActivity and finishes itself, so no
		// password page is left underneath.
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
		// Empty input is rejected; a user name alone makes the email field visible.
		page.findViewById(R.id.send_btn).performClick();
		assertEquals("请正确输入信息", ShadowToast.getTextOfLatestToast());
		input.setText("13800000009");
		page.findViewById(R.id.send_btn).performClick();
		assertEquals(View.VISIBLE, email.getVisibility());

		// An address that does not match the account gives a toast, and the progress dialog must
		// be closed afterwards.
		input.setText("other@example.com");
		page.findViewById(R.id.send_btn).performClick();
		awaitToast("用户名与邮箱不匹配");
		// An extra idle runs pending main-looper work so the dialog's state is final before it is
		// checked.
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		input.setText("hemin@example.com");
		page.findViewById(R.id.send_btn).performClick();
		// The matching address fills the email view with the recovery-method text once the request
		// completes.
		idleUntil(() -> email.getText().toString().contains("找回方式"));
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		synchronized (school()) {
			School s = school();
			// The last entry in mails is the one just sent, so its recipient must be the address
			// that was typed.
			assertEquals("hemin@example.com", s.mails.get(s.mails.size() - 1).to);
		}
	}

	@Test
	public void pushBindsAndDeliversMessageToChat() throws Exception {
		// Push starts for a stored login; after binding, School must have recorded both the bind
		// user id and the channel id on that account.
		storeLogin("13800000003");
		PushMessageReceiver.setBound(false);
		Application app = RuntimeEnvironment.getApplication();
		PushUtil.startPush(app);
		idleUntil(PushMessageReceiver::isBound);
		assertNotEquals("", PushMessageReceiver.getBindUserId());
		synchronized (school()) {
			School.Account a = school().accounts.get("13800000003");
			assertEquals(PushMessageReceiver.getBindUserId(), a.pushUserId);
			assertEquals(PushMessageReceiver.getBindChannelId(), a.pushChannelId);
		}

		// A message from user 102 to user 103 is posted through the message API. PushManager then
		// receives a payload carrying only its id, and the test waits until that id appears among
		// the chats stored for 103 with 102.
		JSONObject sent = new JSONObject(post("/APIMessage/Write", "13800000002", "102", "content", "明天家长会", "receiversid", "103", "fileid", ""));
		String messageId = sent.getJSONArray("messages").getJSONObject(0).getString("id");
		assertTrue(PushManager.deliverMessage(app, "{\"messageId\":\"" + messageId + "\"}", null));
		idleUntil(() -> stored("103", "102").contains(messageId));
	}

	@Test
	public void logoutFromMoreTab() throws Exception {
		MainActivity main = startMain("13800000001");
		View logout = main.findViewById(R.id.morelayout_tab2).findViewById(R.id.morelayout_tab2_nav7);
		// The account's hash is replaced so the first logout fails with a toast. The finally block
		// restores the original even if that wait throws, so the later steps see the real
		// password.
		School s = school();
		String p;
		synchronized (s) {
			p = s.accounts.get("13800000001").p;
			s.accounts.get("13800000001").p = School.passwordHash("changed");
		}
		try {
			logout.performClick();
			awaitToast("退出失败！");
		} finally {
			synchronized (s) {
				s.accounts.get("13800000001").p = p;
			}
		}
		// pastRapidClick runs between the two logout clicks, which would otherwise follow each
		// other at once.
		pastRapidClick();
		logout.performClick();
		// A successful logout starts LoginActivity, finishes MainActivity, blanks every listed
		// preference key and marks the account offline in School.
		idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		for (String key : new String[] {"current_user_pwd_md5_key", "current_user_name_key", "current_user_id_key", "current_user_key", "current_user_detail_key"}) {
			assertEquals(key, "", PrefsHelper.get(key));
		}
		synchronized (s) {
			assertFalse(s.accounts.get("13800000001").online);
		}
	}

	/** MainActivity for a stored login, on its More tab. */
	private static MainActivity startMain(String name) throws Exception {
		// The login is stored before MainActivity is built, so it starts already logged in;
		// waiting for the current user means later clicks act on a logged-in screen.
		storeLogin(name);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> ChatManager.getCurrentUser() != null);
		main.findViewById(R.id.main_part_5).performClick();
		idle();
		return main;
	}

	/**
	 * Returns the ids of up to 10 messages loaded from offset 0 for the given user and chat. It
	 * returns an empty list while ChatManager has no controller or no current user, so idleUntil
	 * can poll this without null errors.
	 */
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
		// Sets the current focus, taps the dropdown arrow and advances the main looper 300 ms so
		// the popup is showing. The ListView is then measured at 480 wide and up to 800 high and
		// laid out, since without that pass it has no child rows and getChildAt returns null.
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
		// Reads the login_name_text label inside one ChoiseActivity row.
		return ((TextView) row.findViewById(R.id.login_name_text)).getText().toString();
	}

	private static int shownImage(View parent, int id) {
		// Returns the resource id the ImageView's drawable was created from, read through the
		// Robolectric drawable shadow, so tests compare images by resource id.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
