/*
 * Robolectric tests of the main screen's tabs, unread badge and version check, the More tab's
 * role-dependent panels and the screens they open, settings, feedback and HomeActivity. Screens
 * are started through the Screens rule, so closeAll can shut them when a test switches accounts.
 * startMain stores a login for a phone number and waits until ChatManager's current user has that
 * id, so later assertions see the intended role. Tests that change School users or the server
 * version put the old values back in finally blocks, because that state is shared with the other
 * tests.
 */
package com.welneren.project_jsnh;

import static com.welneren.project_jsnh.AppTestSupport.awaitToast;
import static com.welneren.project_jsnh.AppTestSupport.idle;
import static com.welneren.project_jsnh.AppTestSupport.idleUntil;
import static com.welneren.project_jsnh.AppTestSupport.pastRapidClick;
import static com.welneren.project_jsnh.AppTestSupport.post;
import static com.welneren.project_jsnh.AppTestSupport.school;
import static com.welneren.project_jsnh.AppTestSupport.signIn;
import static com.welneren.project_jsnh.AppTestSupport.storeLogin;
import static com.welneren.project_jsnh.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pt.net.DatabaseHelper;
import com.welneren.app.ChatManager;
import com.welneren.app.LoginPrefs;
import com.welneren.chat.util.StoragePaths;
import com.welneren.chat.ChatFragment;
import com.welneren.project_jsnh.fragment.ContactsPageFragment;
import com.welneren.project_jsnh.fragment.FeedbackFragment;
import com.welneren.project_jsnh.fragment.MoreFragment;
import com.welneren.project_jsnh.fragment.ZX_PartFragment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.School;

/** Main tabs, version check, the More tab and its screens (my info, edit, e-mail auth, settings), feedback, HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainAndMoreTest {
	/**
	 * The rule starts screens and keeps them so that closeAll can shut them. start opens a screen
	 * with no intent.
	 */
	@Rule
	public final AppTestSupport.Screens screens = new AppTestSupport.Screens();

	private <T extends Activity> T start(Class<T> cls) {
		return screens.start(cls, null).get();
	}

	private MainActivity startMain(String phone) throws Exception {
		// Open screens are closed first, so nothing from the previous account keeps running
		// alongside the new login.
		screens.closeAll();
		String id = storeLogin(phone);
		MainActivity main = start(MainActivity.class);
		// The id check matters when switching accounts, because a non-null user alone could still
		// be the previous one.
		idleUntil(() -> ChatManager.getCurrentUser() != null && id.equals(ChatManager.getCurrentUser().id));
		return main;
	}

	/** The next screen the app started (an activity's or the application's). */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static Dialog updateDialog() {
		// Among the dialogs still showing, the update dialog is the one with the
		// dialoglayout_title view.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.dialoglayout_title) != null)
				return d;
		return null;
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** Taps a tab of the main screen; answers the page it shows. */
	private static Fragment tab(MainActivity main, View button) {
		button.performClick();
		// Idling after the click lets the fragment transaction run before the content fragment is
		// read.
		idle();
		return shown(main);
	}

	@Test
	public void mainTabsSwapPagesBadgeShowsUnreadAndPrincipalLandsOnMore() throws Exception {
		// A message from the parent to user 102 is written before the teacher signs in, so the
		// badge has an unread message to show.
		post("/APIMessage/Write", "13800000001", "101", "content", "老师好", "receiversid", "102", "fileid", "");
		MainActivity main = startMain("13800000002");
		idle();
		assertTrue(shown(main) instanceof ChatFragment);
		idleUntil(() -> main.badgeView.isShown());

		assertTrue(tab(main, main.part2Button) instanceof ContactsPageFragment);
		assertTrue(tab(main, main.part3Button) instanceof ZX_PartFragment);
		assertTrue(tab(main, main.part4Button) instanceof FeedbackFragment);
		assertTrue(tab(main, main.part5Button) instanceof MoreFragment);
		// Returning to the first tab checks that its button is checked again and the last one is
		// cleared.
		assertTrue(tab(main, main.part1Button) instanceof ChatFragment);
		assertTrue(main.part1Button.isChecked());
		assertFalse(main.part5Button.isChecked());

		// The principal's account hides the chat and contacts tabs and opens on the More tab.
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
		idleUntil(() -> !same.loading);
		idle();
		// With equal versions, no update dialog appears.
		assertNull(updateDialog());

		// Raising the server's version to 2 makes the next login find a newer build. The finally
		// block sets it back to 1 for the other tests.
		AppTestSupport.server().setVersion(2, "2.0");
		try {
			MainActivity main = startMain("13800000002");
			idleUntil(() -> updateDialog() != null);
			Dialog dialog = updateDialog();
			assertEquals("检测到新版本", text(dialog.getWindow().getDecorView(), R.id.dialoglayout_title));
			TextView explain = (TextView) ((android.view.ViewGroup) dialog.findViewById(R.id.dialdialoglayout_ll)).getChildAt(0);
			assertEquals(school().versionExplain, explain.getText().toString());

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the SD card
			// Tapping download closes the dialog and saves the APK in the public Downloads folder,
			// with the version number in its file name. It then hands the file to the installer as
			// an ACTION_VIEW intent with the APK MIME type.
			dialog.findViewById(R.id.dialdialoglayout_downloadbutton).performClick();
			assertFalse(dialog.isShowing());
			Intent[] install = new Intent[1];
			// The one-element array lets the lambda store the intent it found, because a local
			// captured by a lambda must be effectively final.
			idleUntil(() -> (install[0] = next(main)) != null);
			assertEquals(Intent.ACTION_VIEW, install[0].getAction());
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "jsnh_2.apk");
			assertEquals(apk.getAbsolutePath(), install[0].getData().getPath());
			assertTrue(apk.length() > 0);

			// Calling showUpdateDialog directly opens a fresh dialog for checking the cancel
			// button.
			main.showUpdateDialog("http://127.0.0.1/none.apk", "说明");
			Dialog second = updateDialog();
			second.findViewById(R.id.dialdialoglayout_cancelbutton).performClick();
			assertFalse(second.isShowing());
		} finally {
			AppTestSupport.server().setVersion(1, "1.0");
		}
	}

	private static void opens(MainActivity main, View panel, int item, Class<?> screen) {
		// The helper clicks the item and checks the class of the next started activity. Each call
		// consumes that intent, so the next call reads its own.
		panel.findViewById(item).performClick();
		Intent started = next(main);
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	@Test
	public void moreTabShowsHeaderAndEachRolesMenuOpensItsScreens() throws Exception {
		MainActivity main = startMain("13800000002");
		View more = tab(main, main.part5Button).getView();
		assertTrue(text(more, R.id.morelayout_content).startsWith("张伟 ("));
		// The teacher's header shows points, while a parent's header shows days left.
		assertEquals("我的积分：500分", text(more, R.id.morelayout_score));
		assertEquals("版本：1.0", text(more, R.id.tvVersion));
		android.widget.ImageView head = (android.widget.ImageView) more.findViewById(R.id.morelayout_image);
		// the served head picture (file 5, 96 px) replaces the 48 px placeholder
		idleUntil(() -> head.getDrawable().getIntrinsicWidth() == 96);
		View tab1 = more.findViewById(R.id.morelayout_tab1);
		assertEquals(View.VISIBLE, tab1.getVisibility());
		opens(main, tab1, R.id.morelayout_tab1_nav1, More_MyInfoActivity.class);
		opens(main, tab1, R.id.morelayout_tab1_nav3, More_AttendanceActivity.class);
		opens(main, tab1, R.id.morelayout_tab1_nav4, More_GiftActivity.class);
		opens(main, tab1, R.id.morelayout_tab1_nav5, More_SettingActivity.class);

		// a parent whose service is paid: days left, panel 2
		main = startMain("13800000001");
		more = tab(main, main.part5Button).getView();
		// Days left are whole days, truncated by integer division of the remaining milliseconds by
		// 86400000, one day. For example, 36 hours left shows 1.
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
		more = tab(main, main.part5Button).getView();
		assertEquals(View.VISIBLE, more.findViewById(R.id.morelayout_tab3).getVisibility());
		// A subject teacher's score line is INVISIBLE, so it keeps its space but shows nothing.
		assertEquals(View.INVISIBLE, more.findViewById(R.id.morelayout_score).getVisibility());
		// Panel 3 reuses panel 1's nav3 id for attendance.
		opens(main, more.findViewById(R.id.morelayout_tab3), R.id.morelayout_tab1_nav3, More_AttendanceActivity.class);
		main = startMain("13800000006");
		more = tab(main, main.part5Button).getView();
		View tab4 = more.findViewById(R.id.morelayout_tab4);
		assertEquals(View.VISIBLE, tab4.getVisibility());
		// The OA panel reaches settings through the nav5 id defined for panel 2.
		opens(main, tab4, R.id.morelayout_tab2_nav5, More_SettingActivity.class);
	}

	@Test
	public void expiredPaidServiceShowsExpired() throws Exception {
		School.User parent = school().users.get(101);
		String expiration = parent.expiration;
		// Yesterday as an ISO date makes the parent's service read as expired. The finally block
		// restores the shared value.
		parent.expiration = java.time.LocalDate.now().minusDays(1).toString();
		try {
			MainActivity main = startMain("13800000001");
			assertEquals("使用倒计时:  已过期", text(tab(main, main.part5Button).getView(), R.id.morelayout_score));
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
		// The expiration is shown exactly as School stores it.
		assertEquals(school().users.get(101).expiration, text(info, R.id.tvExpiration));
		assertEquals("李明", text(info, R.id.tvStudentName));
		assertEquals("住读", text(info, R.id.tvStudentIsResidented));
		assertEquals("已认证", text(info, R.id.tvStudentEmailAuthInfo));
		assertEquals(View.GONE, info.findViewById(R.id.btnStudentEmailAuth).getVisibility());
		info.findViewById(R.id.btnRecharge).performClick();
		assertEquals(More_RechargeActivity.class.getName(), next(info).getComponent().getClassName());
		// Opening recharge from my info also finishes my info.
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
			More_MyInfoEditActivity editor = screens.start(More_MyInfoEditActivity.class, edit).get();
			assertEquals("陈静", text(editor, R.id.etMyInfoName));
			assertEquals(head.landline, text(editor, R.id.etMyInfoLandline));

			// an empty name is refused before anything is sent
			((EditText) editor.findViewById(R.id.etMyInfoName)).setText(" ");
			// A name of only whitespace counts as empty. The field gets an error and the editor
			// stays open.
			editor.findViewById(R.id.btnSaveMyInfo).performClick();
			assertNotNull(((EditText) editor.findViewById(R.id.etMyInfoName)).getError());
			assertFalse(editor.isFinishing());

			// Enough time passes that the second save tap is not ignored as too soon after the
			// first.
			pastRapidClick();
			((EditText) editor.findViewById(R.id.etMyInfoName)).setText("陈静");
			((EditText) editor.findViewById(R.id.etMyInfoLandline)).setText("0571-12345678");
			((EditText) editor.findViewById(R.id.etMyInfoPosition)).setText("年级主任");
			editor.findViewById(R.id.btnSaveMyInfo).performClick();
			// The editor finishes once the server accepts the save. After that, School holds the
			// new landline and position, the cached user is refreshed, and my info is opened
			// again.
			idleUntil(editor::isFinishing);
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
		// The number of mails before the screen opens. Opening it must send exactly one
		// verification mail to the user's address.
		int mails = school().mails.size();
		More_EmailAuthActivity auth = start(More_EmailAuthActivity.class);
		String success = auth.getString(R.string.more_info_email_auth_success);
		idleUntil(() -> success.equals(text(auth, R.id.tvEmailAuthResult)));
		assertEquals(mails + 1, school().mails.size());
		assertEquals("zhaoguoqiang@example.com", school().mails.get(mails).to);
		auth.findViewById(R.id.btnResend).performClick();
		// Resend sends a second mail, so the count rises by 2 in all.
		idleUntil(() -> school().mails.size() == mails + 2);
		auth.findViewById(R.id.btnBackToMyInfo).performClick();
		assertEquals(More_MyInfoActivity.class.getName(), next(auth).getComponent().getClassName());
		assertTrue(auth.isFinishing());

		// an address already verified: the server refuses and the screen says it failed
		signIn("13800000001");
		More_EmailAuthActivity refused = start(More_EmailAuthActivity.class);
		String failed = refused.getString(R.string.more_info_email_auth_failed);
		idleUntil(() -> failed.equals(text(refused, R.id.tvEmailAuthResult)));
	}

	@Test
	public void settingsSwitchesPersistCleanCacheAndLongPressExportsDatabases() throws Exception {
		post("/APIMessage/Write", "13800000001", "101", "content", "您好", "receiversid", "102", "fileid", "");
		signIn("13800000002");
		ChatManager.getChatController().setReady(false); // one poll, as the main screen does
		idleUntil(() -> ChatManager.getChatController().hasUnreadUsers());
		// A received file and a temp file are created so that the cleanup can be seen deleting
		// them.
		File received = new File(StoragePaths.getFileReceivePath("102"), "a.txt");
		File temp = new File(StoragePaths.getTempPath(), "b.tmp");
		assertTrue(received.createNewFile() && temp.createNewFile());

		More_SettingActivity settings = start(More_SettingActivity.class);
		assertTrue(((CheckBox) settings.findViewById(R.id.cbAutoLogin)).isChecked());
		// Each switch is written to LoginPrefs on the click itself. A fresh settings screen reads
		// the stored state back, and clicking again turns auto-login on once more.
		settings.findViewById(R.id.cbAutoLogin).performClick();
		settings.findViewById(R.id.cbAlertMessageReply).performClick();
		assertFalse(LoginPrefs.isAutoLogin());
		assertFalse(LoginPrefs.isAlertMessageReply());
		More_SettingActivity again = start(More_SettingActivity.class);
		assertFalse(((CheckBox) again.findViewById(R.id.cbAutoLogin)).isChecked());
		again.findViewById(R.id.cbAutoLogin).performClick();
		assertTrue(LoginPrefs.isAutoLogin());

		settings.findViewById(R.id.btnCleanCache).performClick();
		// The clean-cache button flips the settings screen to page 1, where the kinds of data to
		// clean are chosen.
		assertEquals(1, ((android.widget.ViewFlipper) settings.findViewById(R.id.vfSetting)).getDisplayedChild());
		((CheckBox) settings.findViewById(R.id.cbCleanMessage)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.cbCleanOfflineFiles)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.cbCleanInfoPages)).setChecked(true);
		DatabaseHelper.getInstance().insertRecord("1", "{}", "1"); // a news list page and an offline article
		ContentValues article = new ContentValues();
		article.put("n_mark", "1");
		DatabaseHelper.getInstance().insert("readitem", article);
		settings.findViewById(R.id.btnDoCleanCache).performClick();
		idleUntil(() -> !received.exists() && !temp.exists());
		// Cleaning finishes asynchronously, so both the files and the listinfo and readitem rows
		// are waited for. Clearing messages must also leave no unread users.
		idleUntil(() -> DatabaseHelper.getInstance().count("listinfo", null) + DatabaseHelper.getInstance().count("readitem", null) == 0);
		assertFalse(ChatManager.getChatController().hasUnreadUsers());

		// A long press on the messages row exports the databases as .db files into the export
		// folder, and a toast reports completion.
		settings.findViewById(R.id.tvMessage).performLongClick();
		File export = new File(StoragePaths.getDbExportPath());
		awaitToast("消息数据库导出完成！");
		String[] dbs = export.list((dir, name) -> name.endsWith(".db"));
		assertTrue(dbs.length > 0);
	}

	@Test
	public void feedbackListsRepliesSubmitsAndRefusesEmptyOrLongText() throws Exception {
		MainActivity main = startMain("13800000001");
		FeedbackFragment feedback = (FeedbackFragment) tab(main, main.part4Button);
		// The list is read only after the loading layout has gone.
		idleUntil(() -> feedback.getView().findViewById(R.id.loadinglayout).getVisibility() == View.GONE);
		android.widget.ListAdapter rows = ((android.widget.ListView) feedback.getView().findViewById(R.id.feedbacklist)).getAdapter();
		boolean replied = false;
		// Rows are scanned for the seeded opinion rather than read at a fixed position.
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
		// Text of only spaces is refused with a toast and nothing is sent.
		assertEquals("反馈信息不能为空！", ShadowToast.getTextOfLatestToast());
		edit.setText("请增加体育活动时间。");
		int count = rows.getCount();
		submit.performClick();
		// A new opinion is added at the top of the list, row 0. The edit field is cleared after
		// submitting.
		idleUntil(() -> rows.getCount() == count + 1);
		assertEquals(before + 1, school().opinions.size());
		assertEquals("请增加体育活动时间。", text(rows.getView(0, null, null), R.id.chatcontent));
		assertEquals("", edit.getText().toString());

		// 101 characters are set, but the field keeps 100 and shows the over-limit toast, so the
		// limit is 100.
		edit.setText(new String(new char[101]).replace('\0', '字'));
		assertEquals(100, edit.getText().length());
		assertEquals("字数超限", ShadowToast.getTextOfLatestToast());

		// The call button opens a dialog whose company entry dials the School's company phone
		// through ACTION_DIAL.
		feedback.getView().findViewById(R.id.feedbackcall).performClick();
		Dialog call = ShadowDialog.getLatestDialog();
		TextView company = (TextView) call.findViewById(R.id.addgrouplayout_button1);
		assertEquals("公司电话:" + school().companyphone, company.getText().toString());
		company.performClick();
		Intent dial = next(main);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + school().companyphone, dial.getDataString());

		// the main screen closes while a submission runs
		edit.setText("请增加午休时间。");
		submit.performClick();
		// closeAll destroys the main screen while the submission is still in flight, and the
		// success toast must still appear.
		screens.closeAll();
		awaitToast("反馈信息提交成功！");
	}

	@Test
	public void homeActivityRadioTabsSwitchItsPages() throws Exception {
		signIn("13800000002");
		HomeActivity home = start(HomeActivity.class);
		FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
		// The tab host opens on chatspage.
		assertEquals("chatspage", tabs.getCurrentTabTag());
		home.findViewById(R.id.tab_info).performClick();
		idle();
		assertEquals("infospage", tabs.getCurrentTabTag());
		// The infos tab's page is a bare TextView whose text names the page.
		assertEquals("infos3", ((TextView) home.getSupportFragmentManager().findFragmentByTag("infospage").getView()).getText().toString());
		home.findViewById(R.id.tab_more).performClick();
		idle();
		assertEquals("morepage", tabs.getCurrentTabTag());
		home.findViewById(R.id.tab_contact).performClick();
		idle();
		// The contacts tab reuses the same ContactsPageFragment as the main screen.
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("contactspage") instanceof ContactsPageFragment);
	}
}
