/*
 * Exercises the contacts tab, contact detail and edit screens, the group list, group membership
 * editing and the image picker. Each test logs in through the real login screen, so MainActivity
 * loads and stores the contacts from the SchoolServer. Tests read and change the server's School
 * object directly, always inside synchronized (school()), to set online flags or groups and to
 * check what the app sent. Because the server lives for the whole JVM, every change a test makes
 * to its data is undone in a finally block. The static contacts list on ContactsPageFragment is
 * cleared before each test so rows from another test never show.
 */
package com.welneren.project_jsnh;

import static com.welneren.project_jsnh.AppTestSupport.awaitToast;
import static com.welneren.project_jsnh.AppTestSupport.idle;
import static com.welneren.project_jsnh.AppTestSupport.idleUntil;
import static com.welneren.project_jsnh.AppTestSupport.logInAs;
import static com.welneren.project_jsnh.AppTestSupport.mediaImages;
import static com.welneren.project_jsnh.AppTestSupport.openNext;
import static com.welneren.project_jsnh.AppTestSupport.school;
import static com.welneren.project_jsnh.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welneren.app.ChatManager;
import com.welneren.chat.ChatDialogActivity;
import com.welneren.project_jsnh.adapter.SideBar;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.ContactGroupEntity;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.project_jsnh.fragment.ContactsPageFragment;
import com.pt.baseview.XListView;
import com.utils.PrefsHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.School;

/** Issue 6: contacts and groups, against the stand-in school (logged in through the login screen). */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

	@Before
	public void setUp() {
		// The fragment's contacts list is static and can outlive a test, so each test starts with
		// it empty.
		ContactsPageFragment.contacts.clear();
	}

	@Test
	public void contactListShowsCachedRowsInPinyinSectionsWithOnlineFramesAndSideBar() {
		// Online flags are set on the server before login, so the contacts MainActivity loads
		// carry them.
		setOnline("13800000003", true);
		setOnline("13800000004", false);
		MainActivity main = mainWithContacts("13800000002");
		// A contact saved only to the local table, not the server, shows that the page lists the
		// table's rows.
		ContactEntity cached = new ContactEntity();
		cached.set_id("999");
		cached.setName("缓存");
		cached.saveInDB();
		ContactsPageFragment page = openContactsTab(main);
		// the table's rows at once: MembersList's (saved by the main screen) and the cached one
		assertEquals("[陈静, 缓存, 李明, 刘洋, 孙丽, 王浩然, 赵国强, 赵小雨, 周强]", names(page.displayedContacts).toString());
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.groupbt).getVisibility());
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.group_addbt).getVisibility());

		// Lets the list lay out its rows before the on-screen children are read.
		idle();
		assertEquals("C", section(row(page, "陈静")));
		assertEquals("H", section(row(page, "缓存")));
		assertEquals("L", section(row(page, "李明")));
		// No header here: this row shares letter L with the row above, so only the first row of a
		// letter shows it.
		assertNull(section(row(page, "刘洋")));
		// The online flag picks the avatar frame: online for one contact set online above, offline
		// for another.
		assertEquals(R.drawable.baseicon_online, frame(row(page, "刘洋")));
		assertEquals(R.drawable.baseicon_offline, frame(row(page, "陈静")));

		SideBar sideBar = (SideBar) page.getView().findViewById(R.id.sidebar);
		// Drawn into an off-screen bitmap so the bar's drawing code runs before the touch, as it
		// would on screen.
		sideBar.draw(new Canvas(Bitmap.createBitmap(sideBar.getWidth(), sideBar.getHeight(), Bitmap.Config.ARGB_8888)));
		// The bar's height is split into 25 equal letter bands.
		float letter = sideBar.getHeight() / 25f;
		// The touch lands mid-band 11 (counting from 0) at 11.5 times the band height; for a 500
		// px bar that is y = 230, the band for L.
		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letter * 11.5f, 0)); // 'L'
		idle();
		XListView list = page.contactListView;
		// The list has jumped so that its first visible row is the first L contact.
		assertEquals("李明", ((ContactEntity) list.getItemAtPosition(list.getFirstVisiblePosition())).getName());
	}

	@Test
	public void searchFiltersAndCancelRestoresThenPullToRefreshReloadsAndSaves() {
		setOnline("13800000004", false);
		MainActivity main = mainWithContacts("13800000002");
		ContactsPageFragment page = openContactsTab(main);
		EditText search = (EditText) page.getView().findViewById(R.id.search_edit);
		search.setText("赵");
		// The keyboard's search action filters like the search button does.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("[赵国强, 赵小雨]", names(page.displayedContacts).toString());
		search.setText("小");
		// The search image filters on the new text, narrowing to one name.
		page.getView().findViewById(R.id.search_image).performClick();
		assertEquals("[赵小雨]", names(page.displayedContacts).toString());
		// Cancel clears the text and restores the full list of 8; no cached extra row exists in
		// this test.
		page.getView().findViewById(R.id.search_cancel).performClick();
		assertEquals("", search.getText().toString());
		assertEquals(8, page.displayedContacts.size());

		// Flipped on the server after the first load, so only a refresh can bring the change.
		setOnline("13800000004", true);
		XListView list = page.contactListView;
		long t = SystemClock.uptimeMillis();
		// a short pull, below the refresh distance, opens no row
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// All events share time t and differ only in y: a 30 px drag here, 390 px below.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 40, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 40, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The short pull neither refreshes nor opens a contact.
		assertNull(shadowOf(main).getNextStartedActivity());
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
		// valueOf turns a missing time into "null", so the comparison below still works when no
		// refresh has happened yet.
		String time = String.valueOf(PrefsHelper.getString("pull_update_timecontacts"));
		// First the stored contact turns online, then the stored refresh time changes, which marks
		// the reload as saved.
		idleUntil(() -> ContactEntity.getContactById("104").getisClientonline());
		idleUntil(() -> !time.equals(String.valueOf(PrefsHelper.getString("pull_update_timecontacts"))));
		// The reloaded list carries the new online flag on its first row.
		assertTrue(page.displayedContacts.get(0).getisClientonline());
		// List child 0 is the pull header, whose first child shows the last refresh time.
		TextView header = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
		assertTrue(header.getText().toString().endsWith("最后更新：" + PrefsHelper.getString("pull_update_timecontacts")));
	}

	@Test
	public void rowCallsAndMessagesByRoleAndNumbers() {
		MainActivity main = mainWithContacts("13800000002");
		ContactsPageFragment page = openContactsTab(main);
		// 李明: two parents -> chooser
		rowOf(page, "李明").findViewById(R.id.contactitem_phone_bt).performClick();
		LinearLayout numbers = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.dialdialoglayout_ll);
		assertEquals(2, numbers.getChildCount());
		assertEquals("王芳 13800000001", ((TextView) numbers.getChildAt(0)).getText().toString());
		// Tapping a number dials it at once.
		numbers.getChildAt(0).performClick();
		assertEquals("tel:13800000001", shadowOf(main).getNextStartedActivity().getDataString());
		// 赵小雨: one parent -> dial; 王浩然: none
		rowOf(page, "赵小雨").findViewById(R.id.contactitem_phone_bt).performClick();
		assertEquals("tel:13800000009", shadowOf(main).getNextStartedActivity().getDataString());
		rowOf(page, "王浩然").findViewById(R.id.contactitem_phone_bt).performClick();
		idle();
		assertEquals("无可拨打号码！", ShadowToast.getTextOfLatestToast());

		rowOf(page, "李明").findViewById(R.id.contactitem_message_bt).performClick();
		// Messaging starts the chat screen with the chosen contacts as a serialized list.
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatDialogActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("201", ((List<ContactEntity>) chat.getSerializableExtra("extra_key_contacts")).get(0).get_id());
		rowOf(page, "赵小雨").findViewById(R.id.contactitem_message_bt).performClick();
		idle();
		// A contact whose account has expired gets a toast and no chat screen.
		assertEquals("该用户已到期，无法发送信息", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void parentsDialTheTeachersNumber() {
		MainActivity main = mainWithContacts("13800000001");
		ContactsPageFragment page = openContactsTab(main);
		// A parent account sees neither group button.
		assertEquals(View.GONE, page.getView().findViewById(R.id.groupbt).getVisibility());
		assertEquals(View.GONE, page.getView().findViewById(R.id.group_addbt).getVisibility());
		// A parent's row for the teacher dials the teacher's number directly.
		rowOf(page, "张伟").findViewById(R.id.contactitem_phone_bt).performClick();
		assertEquals("tel:13800000002", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void contactInfoScreensShowTheContactAndOpenEdit() {
		MainActivity main = mainWithContacts("13800000002");
		ContactsPageFragment page = openContactsTab(main);
		XListView list = page.contactListView;
		int li = page.displayedContacts.indexOf(byName(page.displayedContacts, "李明"));
		// Position li + 1 because XListView puts its header at position 0.
		list.performItemClick(null, li + 1, li + 1);
		ContactStudentInfoActivity student = openNext(main, ContactStudentInfoActivity.class);
		assertEquals("李明", text(student, R.id.tvContactName));
		assertEquals("住校", text(student, R.id.tvContactResident));
		assertEquals("所在群组(2)", text(student, R.id.contactinfolayout_gridtext));
		assertEquals("家长联系方式(2)", text(student, R.id.tvContactFamilyCount));
		student.findViewById(R.id.btnContactChat).performClick();
		assertEquals(ChatDialogActivity.class.getName(), shadowOf(student).getNextStartedActivity().getComponent().getClassName());
		student.findViewById(R.id.btnContactDeleteHistory).performClick();
		// Deleting history first asks for confirmation in an AlertDialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		student.findViewById(R.id.title_edit).performClick();
		Intent edit = shadowOf(student).getNextStartedActivity();
		assertEquals(ContactAddEditStudentActivity.class.getName(), edit.getComponent().getClassName());
		// The edit screen receives the contact under item_key.
		assertEquals("201", ((ContactEntity) edit.getSerializableExtra("item_key")).get_id());

		int liu = page.displayedContacts.indexOf(byName(page.displayedContacts, "刘洋"));
		list.performItemClick(null, liu + 1, liu + 1);
		ContactTeacherInfoActivity teacher = openNext(main, ContactTeacherInfoActivity.class);
		assertEquals("13800000003", text(teacher, R.id.tvContactPhone));
		teacher.findViewById(R.id.btnContactCall).performClick();
		assertEquals("tel:13800000003", shadowOf(teacher).getNextStartedActivity().getDataString());
		teacher.findViewById(R.id.title_edit).performClick();
		assertEquals(ContactsAddEditTeacherActivity.class.getName(),
				shadowOf(teacher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addStudentSavesOnServerStoresContactAndReloadsList() {
		MainActivity main = mainWithContacts("13800000002");
		ContactsPageFragment page = openContactsTab(main);
		page.getView().findViewById(R.id.group_addbt).performClick();
		ContactAddEditStudentActivity add = openNext(main, ContactAddEditStudentActivity.class);
		// Waits for the custom groups to load from the server before the form is filled.
		idleUntil(() -> ((LinearLayout) add.findViewById(R.id.contactaddeditlayout_list)).getChildCount() > 0);
		try {
			((EditText) add.findViewById(R.id.contactaddeditlayout_edit1)).setText("钱多多");
			add.findViewById(R.id.contactaddeditlayout_edit2).performClick();
			// Opens the sex chooser and takes its second button, which the server stores as sex 2.
			ShadowDialog.getLatestDialog().findViewById(R.id.addgrouplayout_button2).performClick();
			add.findViewById(R.id.contactaddeditlayout_date).performClick();
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// Months are 0-based, so 4 is May and the birthday is sent as 2012-5-6 without
			// padding.
			date.updateDate(2012, 4, 6);
			date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			add.findViewById(R.id.contactaddeditlayout_rb1).performClick();
			add.findViewById(R.id.contactaddeditlayout_addpartent).performClick();
			// Two parent rows are added; row 0 gets only a phone and row 1 a name and phone.
			add.findViewById(R.id.contactaddeditlayout_addpartent).performClick();
			View unnamed = ((ViewGroup) add.findViewById(R.id.contactaddeditlayout_contactgroup)).getChildAt(0);
			((EditText) unnamed.findViewById(R.id.phone)).setText("13900000602");
			View parent = ((ViewGroup) add.findViewById(R.id.contactaddeditlayout_contactgroup)).getChildAt(1);
			((EditText) parent.findViewById(R.id.name)).setText("钱父");
			((EditText) parent.findViewById(R.id.phone)).setText("13900000601");
			ViewGroup custom = (ViewGroup) ((LinearLayout) add.findViewById(R.id.contactaddeditlayout_list)).getChildAt(0);
			assertEquals("数学兴趣小组", ((TextView) custom.findViewById(R.id.contactaddeditlayout_listitemlayout_name)).getText().toString());
			// Adds the student to the first custom group, and the group count becomes 1.
			custom.findViewById(R.id.contactaddeditlayout_listitemlayout_addimage).performClick();
			assertEquals("自定义群组(1)", text(add, R.id.contactinfolayout_gridtext));
			add.findViewById(R.id.title_save).performClick();
			// On success the save finishes the activity.
			idleUntil(add::isFinishing);
			// Runs the list reload that follows the save.
			idle();

			School.Student st = studentNamed("钱多多");
			assertEquals(2, st.sex);
			assertEquals("2012-5-6", st.birthday);
			assertTrue(st.residented);
			synchronized (school()) {
				// Group 310 is the first custom group, the one ticked above.
				assertTrue(school().groups.get(310).members.contains(st.id));
				assertEquals("钱父", school().accounts.get("13900000601").name);
				// The parent row saved without a name ends up with the server's default account
				// name.
				assertEquals("家长", school().accounts.get("13900000602").name);
			}
			ContactEntity stored = ContactEntity.getContactById(String.valueOf(st.id));
			assertTrue(stored.getFamily_contacts().contains("13900000601"));
			assertTrue(names(page.displayedContacts).contains("钱多多"));
		} finally {
			// Both removals run even when an assertion failed. The second call no longer finds the
			// student and only drops the second parent's account and its users.
			removeStudent("钱多多", "13900000601");
			removeStudent("钱多多", "13900000602");
		}
	}

	@Test
	public void editingContactsWithNoStoredGroupsSendsTheGroupsAdded() {
		MainActivity main = mainWithContacts("13800000002");
		ContactEntity student = ContactEntity.getContactById("202");
		// An empty string and null both mean no stored groups; saving must still send the group
		// just added.
		student.setGroups("");
		ContactEntity teacher = ContactEntity.getContactById("104");
		teacher.setGroups(null);
		try {
			ContactAddEditStudentActivity edit = Robolectric.buildActivity(ContactAddEditStudentActivity.class,
					new Intent().putExtra("item_key", student)).setup().get();
			idleUntil(() -> ((LinearLayout) edit.findViewById(R.id.contactaddeditlayout_list)).getChildCount() > 0);
			((ViewGroup) edit.findViewById(R.id.contactaddeditlayout_list)).getChildAt(0)
					.findViewById(R.id.contactaddeditlayout_listitemlayout_addimage).performClick();
			edit.findViewById(R.id.title_save).performClick();
			// Success is read from the server's membership, not from the screen.
			idleUntil(() -> school().groups.get(310).members.contains(202));

			ContactsAddEditTeacherActivity editTeacher = Robolectric.buildActivity(ContactsAddEditTeacherActivity.class,
					new Intent().putExtra("item_key", teacher)).setup().get();
			idleUntil(() -> ((LinearLayout) editTeacher.findViewById(R.id.contactaddeditlayout_list)).getChildCount() > 0);
			((ViewGroup) editTeacher.findViewById(R.id.contactaddeditlayout_list)).getChildAt(0)
					.findViewById(R.id.contactaddeditlayout_listitemlayout_addimage).performClick();
			editTeacher.findViewById(R.id.title_save).performClick();
			idleUntil(() -> school().groups.get(311).members.contains(104));
		} finally {
			// Takes both members out again so later tests see the original groups.
			synchronized (school()) {
				school().groups.get(310).members.remove(202);
				school().groups.get(311).members.remove(104);
			}
		}
	}

	@Test
	public void savingANewTeacherEndsTheWait() {
		mainWithContacts("13800000002");
		// Built without an item, the form is for a new teacher and is saved empty.
		ContactsAddEditTeacherActivity add = Robolectric.buildActivity(ContactsAddEditTeacherActivity.class).setup().get();
		idle();
		add.findViewById(R.id.title_save).performClick();
		// Passes once a dialog exists and is no longer showing, i.e. the wait dialog was
		// dismissed.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void studentFormRefusesMissingNameBadOrNoParentPhone() {
		ContactAddEditStudentActivity add = Robolectric.buildActivity(ContactAddEditStudentActivity.class,
				new Intent().putExtra("type_key", 2)).setup().get();
		// Validation runs in order: name, then a parent present, then the parent's phone format.
		add.findViewById(R.id.title_save).performClick();
		idle();
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.contactaddeditlayout_edit1)).setText("钱多多");
		add.findViewById(R.id.title_save).performClick();
		idle();
		assertEquals("家长信息不能为空", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.contactaddeditlayout_addpartent).performClick();
		ViewGroup parents = (ViewGroup) add.findViewById(R.id.contactaddeditlayout_contactgroup);
		((EditText) parents.getChildAt(0).findViewById(R.id.phone)).setText("1390000060");
		add.findViewById(R.id.title_save).performClick();
		idle();
		assertEquals("家长电话号码格式错误", ShadowToast.getTextOfLatestToast());
		// Removing the only parent row leaves none, and the form stays open throughout.
		parents.getChildAt(0).findViewById(R.id.del).performClick();
		assertEquals(0, parents.getChildCount());
		assertFalse(add.isFinishing());
	}

	@Test
	public void teacherGroupEditSendsRemovedGroupAndStoresTheTeacher() {
		MainActivity main = mainWithContacts("13800000002");
		ContactsAddEditTeacherActivity edit = Robolectric.buildActivity(ContactsAddEditTeacherActivity.class,
				new Intent().putExtra("item_key", ContactEntity.getContactById("103"))).setup().get();
		try {
			idleUntil(() -> ((LinearLayout) edit.findViewById(R.id.contactaddeditlayout_list)).getChildCount() > 0);
			ViewGroup grid = (ViewGroup) edit.findViewById(R.id.contactinfolayout_gridlayout);
			assertEquals(2, grid.getChildCount()); // 全体教师 (default) and 初一(1)班任课教师
			// A default group cannot be toggled and only gets a toast.
			grid.getChildAt(0).performClick();
			idle();
			assertEquals("默认群组无法操作", ShadowToast.getTextOfLatestToast());
			// Tapping the custom group takes it out of the teacher's groups.
			grid.getChildAt(1).performClick();
			assertEquals("自定义群组(1)", text(edit, R.id.contactinfolayout_gridtext));
			((TextView) edit.findViewById(R.id.contactaddeditlayout_text3)).setText("1988-3-5");
			((EditText) edit.findViewById(R.id.contactaddeditlayout_edit6)).setText("数学教研组长");
			edit.findViewById(R.id.title_save).performClick();
			// Waits until the stored contact's group text no longer names the removed group, i.e.
			// the save has been stored.
			idleUntil(() -> !ContactEntity.getContactById("103").getGroups().contains("初一(1)班任课教师"));
			ContactEntity stored = ContactEntity.getContactById("103");
			// All fields in one string, so a mismatch shows every stored value at once.
			assertEquals("刘洋 13800000003 0571-88886602 1 1988-3-5 L 数学教研组长 liuyang@example.com", stored.getName() + " "
					+ stored.getNumber() + " " + stored.getLandline() + " " + stored.getSex() + " " + stored.getbrithDay() + " "
					+ stored.getLetter() + " " + stored.getPosition() + " " + stored.getEmail());
			synchronized (school()) {
				assertFalse(school().groups.get(311).members.contains(103));
				// The other teacher in that group stays a member.
				assertTrue(school().groups.get(311).members.contains(108));
			}
		} finally {
			synchronized (school()) {
				// Restores the server's group, birthday and position for later tests.
				school().groups.get(311).members.add(103);
				school().users.get(103).birthday = "1988-02-21";
				school().users.get(103).position = "数学教师";
			}
		}
	}

	@Test
	public void groupListTabsSearchDeleteAndMembers() {
		// The group is added on the server before login so the group list loads it.
		School.Group doomed = new School.Group();
		synchronized (school()) {
			doomed.id = 900;
			doomed.name = "待删小组";
			doomed.type = 2;
			doomed.owner = 102;
			doomed.members.add(202);
			school().groups.put(doomed.id, doomed);
		}
		MainActivity main = mainWithContacts("13800000002");
		ContactsPageFragment page = openContactsTab(main);
		page.getView().findViewById(R.id.groupbt).performClick();
		ContactGroupListActivity groups = openNext(main, ContactGroupListActivity.class);
		idle();
		try {
			assertEquals(View.GONE, groups.findViewById(R.id.contactgrouplayout_teachertext).getVisibility());
			// This account lists the ungrouped entry first, then its class and custom groups.
			assertEquals("[未分组, 初一(1)班, 数学兴趣小组, 待删小组]", groupNames(groups.displayGroups).toString());
			// Online counts read as online/total, and this class group has 3 members.
			assertTrue(groups.displayGroups.get(1).getOnlineNum().endsWith("/3"));
			((EditText) groups.findViewById(R.id.contactgrouplayout_search)).setText("数学");
			groups.findViewById(R.id.contactgrouplayout_searchimage).performClick();
			assertEquals("[数学兴趣小组]", groupNames(groups.displayGroups).toString());
			groups.findViewById(R.id.search_cancel).performClick();
			assertEquals(4, groups.displayGroups.size());

			TextView delete = (TextView) groups.findViewById(R.id.group_delbt);
			delete.performClick();
			// A second tap with nothing ticked deletes nothing and toasts; the third tap starts a
			// fresh selection.
			delete.performClick();
			idle();
			assertEquals("无删除对象", ShadowToast.getTextOfLatestToast());
			delete.performClick();
			idle();
			ListView list = (ListView) groups.findViewById(R.id.contactgrouplist);
			View row = list.getChildAt(3);
			// The class group's tick box stays invisible because a default group cannot be
			// deleted.
			assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.contactgrouplistchildlayout_checkbox).getVisibility());
			// Row 3 is the group created above; ticking it and tapping delete removes it on the
			// server and in the contact's stored groups.
			row.findViewById(R.id.contactgrouplistchildlayout_checkbox).performClick();
			delete.performClick();
			idleUntil(() -> groups.displayGroups.size() == 3);
			synchronized (school()) {
				assertFalse(school().groups.containsKey(900));
			}
			assertFalse(ContactEntity.getContactById("202").getGroups().contains("待删小组"));

			// After the deletion, position 2 is the interest group.
			list.performItemClick(null, 2, 2);
			ContactSubGroupListActivity members = openNext(groups, ContactSubGroupListActivity.class);
			idleUntil(() -> members.contacts.size() == 2);
			assertEquals("数学兴趣小组", text(members, R.id.title_title));
			((EditText) members.findViewById(R.id.search_edit)).setText("王");
			members.findViewById(R.id.search_image).performClick();
			assertEquals("[王浩然]", names(members.contacts).toString());
			members.findViewById(R.id.group_edit).performClick();
			Intent edit = shadowOf(members).getNextStartedActivity();
			assertEquals(GroupEditActivity.class.getName(), edit.getComponent().getClassName());
			// Editing an existing group passes type_key 0.
			assertEquals(0, edit.getIntExtra("type_key", -1));

			list.performItemClick(null, 1, 1);
			ContactSubGroupListActivity classGroup = openNext(groups, ContactSubGroupListActivity.class);
			idleUntil(() -> classGroup.contacts.size() == 3);
			classGroup.findViewById(R.id.group_edit).performClick();
			idle();
			// A default group refuses editing with a toast.
			assertEquals("此群组为默认群组，无法进行编辑", ShadowToast.getTextOfLatestToast());
		} finally {
			synchronized (school()) {
				school().groups.remove(900);
			}
		}
	}

	@Test
	public void groupTicksFollowTheirGroupThroughRowReuseAndEndWithTheList() {
		// Two custom groups with one member each, so each row can be deleted.
		addGroup(900, "待删甲", 202);
		addGroup(901, "待删乙", 203);
		MainActivity main = mainWithContacts("13800000002");
		ContactsPageFragment page = openContactsTab(main);
		page.getView().findViewById(R.id.groupbt).performClick();
		ContactGroupListActivity groups = openNext(main, ContactGroupListActivity.class);
		idle();
		try {
			ListView list = (ListView) groups.findViewById(R.id.contactgrouplist);
			int a = groupNames(groups.displayGroups).indexOf("待删甲"), b = groupNames(groups.displayGroups).indexOf("待删乙");
			TextView delete = (TextView) groups.findViewById(R.id.group_delbt);
			delete.performClick();
			idle();
			View row = list.getChildAt(a);
			row.findViewById(R.id.contactgrouplistchildlayout_checkbox).performClick();
			// the row is reused for the other group, then for 待删甲 again
			list.getAdapter().getView(b, row, list);
			assertEquals("[待删甲]", groupNames(groups.selectedGroups).toString());
			list.getAdapter().getView(a, row, list);
			assertTrue(((CheckBox) row.findViewById(R.id.contactgrouplistchildlayout_checkbox)).isChecked());

			// a search ends the selection with its ticks
			((EditText) groups.findViewById(R.id.contactgrouplayout_search)).setText("待删");
			// Search and cancel end the selection with its ticks, so the new selection ticks only
			// the second group, and delete removes 901 while 900 stays.
			groups.findViewById(R.id.contactgrouplayout_searchimage).performClick();
			groups.findViewById(R.id.search_cancel).performClick();
			delete.performClick();
			idle();
			list.getChildAt(b).findViewById(R.id.contactgrouplistchildlayout_checkbox).performClick();
			delete.performClick();
			idleUntil(() -> !school().groups.containsKey(901));
			assertTrue(school().groups.containsKey(900));
		} finally {
			synchronized (school()) {
				school().groups.remove(900);
				school().groups.remove(901);
			}
		}
	}

	@Test
	public void memberListClosesOnceItsLastMemberIsRemoved() {
		addGroup(900, "待删甲", 202);
		mainWithContacts("13800000002");
		try {
			ActivityController<ContactSubGroupListActivity> members = Robolectric.buildActivity(ContactSubGroupListActivity.class,
					new Intent().putExtra("itemid_key", "900")).setup();
			idleUntil(() -> members.get().contacts.size() == 1);
			members.get().findViewById(R.id.group_edit).performClick();
			// Paused as it would be when the edit screen opens over it.
			members.pause();
			GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class,
					shadowOf(members.get()).getNextStartedActivity()).setup().get();
			idleUntil(() -> edit.shownContacts.size() == 3);
			((GridView) edit.findViewById(R.id.gourpeditlayout_groupentitys)).performItemClick(null, 0, 0);
			edit.findViewById(R.id.title_save).performClick();
			idleUntil(edit::isFinishing);
			members.resume();
			// On resume the list reloads, finds no members and closes itself.
			idleUntil(members.get()::isFinishing);
		} finally {
			synchronized (school()) {
				school().groups.remove(900);
			}
		}
	}

	@Test
	public void groupListStaysUpWhenAContactsGroupsDoNotParse() {
		MainActivity main = mainWithContacts("13800000002");
		ContactEntity bad = ContactEntity.getContactById("202");
		// The stored groups are cut-off JSON; the group list must still open, showing no groups
		// instead of closing.
		bad.setGroups("[{\"id\":");
		bad.saveInDB();
		ContactGroupListActivity groups = Robolectric.buildActivity(ContactGroupListActivity.class).setup().get();
		idle();
		assertFalse(groups.isFinishing());
		assertEquals(0, groups.displayGroups.size());
	}

	@Test
	public void editingAGroupWithNoMembersListsTheContacts() {
		MainActivity main = mainWithContacts("13800000002");
		GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, new Intent().putExtra("type_key", 0)
				.putExtra("item_key", ContactGroupEntity.getContactGroupEntityById(""))).setup().get();
		// The picker lists all three contacts even though the group has no members.
		idleUntil(() -> edit.shownContacts.size() == 3);
	}

	@Test
	public void groupEditCreatesThenRemovesAMemberOnServerAndLocally() {
		MainActivity main = mainWithContacts("13800000002");
		// type_key 2 opens the form for a new group.
		GroupEditActivity create = Robolectric.buildActivity(GroupEditActivity.class, new Intent().putExtra("type_key", 2)).setup().get();
		idleUntil(() -> create.shownContacts.size() == 3);
		int newId = -1;
		try {
			// The second filter lists students outside a class group, and there are none.
			create.findViewById(R.id.groupeditlayout_rb2).performClick();
			assertEquals(0, create.shownContacts.size()); // every student is in its class group
			create.findViewById(R.id.groupeditlayout_rb3).performClick();
			assertEquals(3, create.shownContacts.size());
			create.findViewById(R.id.title_save).performClick();
			idle();
			assertEquals("群组名不能为空！", ShadowToast.getTextOfLatestToast());
			// Without a name, saving and adding members are both refused with their own toasts.
			addMember(create, "李明");
			idle();
			assertEquals("在添加群组成员之前先为群组命名！", ShadowToast.getTextOfLatestToast());
			((EditText) create.findViewById(R.id.gourpeditlayout_nameedit)).setText("朗读小组");
			addMember(create, "李明");
			addMember(create, "赵小雨");
			// Adding a contact twice is refused, so two members remain.
			addMember(create, "李明");
			idle();
			assertEquals("同一联系人不能重复添加！", ShadowToast.getTextOfLatestToast());
			assertEquals(2, create.selectedContacts.size());
			create.findViewById(R.id.title_save).performClick();
			idleUntil(create::isFinishing);
			idle();
			assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
			School.Group made = groupNamed("朗读小组");
			// Kept for the finally block; if the test fails before this, removing -1 does nothing.
			newId = made.id;
			assertEquals("[201, 202]", made.members.toString());
			assertTrue(ContactEntity.getContactById("202").getGroups().contains("朗读小组"));

			GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, new Intent().putExtra("type_key", 0)
					.putExtra("item_key", ContactGroupEntity.getContactGroupEntityById(String.valueOf(newId)))).setup().get();
			idleUntil(() -> edit.shownContacts.size() == 3);
			GridView grid = (GridView) edit.findViewById(R.id.gourpeditlayout_groupentitys);
			// Grid position 1 is the second member; tapping removes it, and the group is renamed
			// in the same save.
			grid.performItemClick(null, 1, 1); // 赵小雨
			((EditText) edit.findViewById(R.id.gourpeditlayout_nameedit)).setText("朗读队");
			edit.findViewById(R.id.title_save).performClick();
			idleUntil(edit::isFinishing);
			// made is the server's own Group object, so it shows the removal without a lookup by
			// the old name.
			assertEquals("[201]", made.members.toString());
			assertFalse(ContactEntity.getContactById("202").getGroups().contains("朗读小组"));
			String kept = ContactEntity.getContactById("201").getGroups();
			// The stored group text must carry the new name and drop the old one; kept is the
			// message on failure.
			assertTrue(kept, kept.contains("朗读队") && !kept.contains("朗读小组"));
		} finally {
			synchronized (school()) {
				school().groups.remove(newId);
			}
		}
	}

	@Test
	public void groupEditShowsTheFailureAndStays() {
		MainActivity main = mainWithContacts("13800000002");
		ContactGroupEntity gone = ContactGroupEntity.getContactGroupEntityById("310");
		// Points the group at an id the server does not hold, so the save fails.
		gone.setGroupId("899");
		GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class,
				new Intent().putExtra("type_key", 0).putExtra("item_key", gone)).setup().get();
		idle();
		edit.findViewById(R.id.title_save).performClick();
		awaitToast("添加群组失败！");
		// After the failure toast the edit screen stays open.
		assertFalse(edit.isFinishing());
	}

	@Test
	public void refreshedDetailNamesANewIdentityByItsOwnId() throws Exception {
		mainWithContacts("13800000002");
		JSONObject detail = new JSONObject(PrefsHelper.getString("current_user_detail_key"));
		JSONArray users = detail.getJSONArray("users");
		// A copy of the first identity with a new id and role is appended to the users array.
		users.put(new JSONObject(users.getJSONObject(0).toString()).put("id", "1985").put("role", "校长"));
		UserInfo me = ChatManager.getCurrentUser();
		// applyChanged with the extended detail must add the new identity, found by its own id.
		me.applyChanged(detail);
		assertEquals("校长", me.pareRole("1985"));
		assertEquals("1985", me.parseRealReceiveId("1985")); // 102's birthday is 1985-09-10
	}

	@Test
	public void imageGridPicksSeveralOrOneAndReturnsThem() {
		// Three images with ids 1, 2 and 3.
		mediaImages("/sdcard/a.png", "/sdcard/b.png", "/sdcard/c.png");
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class,
				new Intent().putExtra(ImageGridActivity.titleExtraKey, "选择图片")).setup().get();
		GridView view = (GridView) grid.findViewById(R.id.imagegrid);
		idleUntil(() -> view.getAdapter() != null);
		assertEquals(5, view.getNumColumns());
		assertEquals("选择图片", text(grid, R.id.title));
		assertEquals(3, view.getAdapter().getCount());
		// Taps 0, 2 and 0 again; the second tap on 0 unticks it, leaving only c.png.
		view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
		view.performItemClick(view.getAdapter().getView(2, null, view), 2, 2);
		view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
		grid.findViewById(R.id.save).performClick();
		// Save returns result code 1 with the picks keyed by path.
		assertEquals(1, shadowOf(grid).getResultCode());
		HashMap<String, String> picked = (HashMap<String, String>) shadowOf(grid).getResultIntent().getSerializableExtra("items");
		assertEquals("[/sdcard/c.png]", picked.keySet().toString());

		// Seeding again replaces the rows, so the single picker sees only two images.
		mediaImages("/sdcard/a.png", "/sdcard/b.png");
		ImageGridActivity single = Robolectric.buildActivity(ImageGridActivity.class,
				new Intent().putExtra(ImageGridActivity.singleSelectExtraKey, true)).setup().get();
		GridView singleView = (GridView) single.findViewById(R.id.imagegrid);
		idleUntil(() -> singleView.getAdapter() != null);
		singleView.performItemClick(singleView.getAdapter().getView(1, null, singleView), 1, 1);
		// In single-select mode one tap returns and finishes.
		assertTrue(single.isFinishing());
		picked = (HashMap<String, String>) shadowOf(single).getResultIntent().getSerializableExtra("items");
		assertEquals("[/sdcard/b.png]", picked.keySet().toString());
	}

	// ------------------------------------------------------------------ helpers

	static void addMember(GroupEditActivity edit, String name) {
		ListView list = (ListView) edit.findViewById(R.id.groupeditlayout_list);
		int i = edit.shownContacts.indexOf(byName(edit.shownContacts, name));
		// Position i + 1 because of the list's header row; the row's add button adds that contact.
		list.getAdapter().getView(i + 1, null, list).findViewById(R.id.groupeditlistitemlayout_add2group).performClick();
	}

	/**
	 * A custom group (type 2) owned by 102 with one member, put into the server's map under the
	 * lock.
	 */
	static void addGroup(int id, String name, int member) {
		School.Group g = new School.Group();
		g.id = id;
		g.name = name;
		g.type = 2;
		g.owner = 102;
		g.members.add(member);
		synchronized (school()) {
			school().groups.put(id, g);
		}
	}

	static void setOnline(String login, boolean online) {
		synchronized (school()) {
			// Throws if the login has no account on the server.
			school().accounts.get(login).online = online;
		}
	}

	/**
	 * Returns the first student with that name, or null.
	 */
	static School.Student studentNamed(String name) {
		synchronized (school()) {
			for (School.Student s : school().students.values())
				if (name.equals(s.name))
					return s;
		}
		return null;
	}

	static School.Group groupNamed(String name) {
		synchronized (school()) {
			for (School.Group g : school().groups.values())
				if (name.equals(g.name))
					return g;
		}
		return null;
	}

	/** Takes a student this class added out of the school again, with the parent account made for it. */
	static void removeStudent(String name, String parentPhone) {
		School.Student st = studentNamed(name);
		synchronized (school()) {
			if (st != null) {
				school().students.remove(st.id);
				for (School.Group g : school().groups.values())
					g.members.remove(st.id);
			}
			// The parent account goes, and with it every user it owns.
			School.Account a = school().accounts.remove(parentPhone);
			if (a != null)
				for (School.User u : a.users)
					school().users.remove(u.id);
		}
	}

	static ContactEntity byName(List<ContactEntity> contacts, String name) {
		for (ContactEntity c : contacts)
			if (name.equals(c.getName()))
				return c;
		// Fails the test at once instead of returning a null that breaks later.
		throw new AssertionError("no contact " + name);
	}

	/** The row the contacts adapter makes for that contact. */
	static View rowOf(ContactsPageFragment page, String name) {
		int i = page.displayedContacts.indexOf(byName(page.displayedContacts, name));
		// A new view from the adapter, so the row need not be on screen.
		return page.contactAdapter.getView(i, null, page.contactListView);
	}

	/** The row on screen that shows that name. */
	static View row(ContactsPageFragment page, String name) {
		ListView list = page.contactListView;
		// Only the rows on screen are searched.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.contactitem_name);
			if (t != null && name.equals(t.getText().toString()))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row on screen for " + name);
	}

	static String section(View row) {
		TextView t = (TextView) row.findViewById(R.id.sectionbg_title);
		// null when the section header is hidden.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	static int frame(View row) {
		// The resource id the avatar background was created from.
		return shadowOf(row.findViewById(R.id.contactitem_image).getBackground()).getCreatedFromResId();
	}

	static List<String> names(List<ContactEntity> contacts) {
		List<String> names = new ArrayList<String>();
		for (ContactEntity c : contacts)
			names.add(c.getName());
		return names;
	}

	static List<String> groupNames(List<ContactGroupEntity> groups) {
		List<String> names = new ArrayList<String>();
		for (ContactGroupEntity g : groups)
			names.add(g.getGroupName());
		return names;
	}

	static ContactsPageFragment openContactsTab(MainActivity main) {
		main.findViewById(R.id.main_part_2).performClick();
		// Runs the tab switch's fragment transaction now, so the fragment is attached before it is
		// looked up.
		main.getSupportFragmentManager().executePendingTransactions();
		return (ContactsPageFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** The main screen after logging in through the login screen, once it holds the contacts. */
	static MainActivity mainWithContacts(String phone) {
		MainActivity main = logInAs(phone).get();
		// Waits until MainActivity has loaded the contacts from the server.
		idleUntil(() -> main.contacts != null);
		return main;
	}
}
