/*
 * Robolectric tests of chat between users of the seeded school. Messages are written on the server
 * with write and dated with at. They then reach the app either through its start-up poll or
 * through push. The tests check the conversation list, the conversation screen, notifications and
 * what the server stored. Each test logs in through AppTestSupport.logInAs and waits for
 * ChatManager to have a current user before reading the chat database. setUp marks every inbox
 * delivered, so only messages a test writes itself reach the app. The helpers at the end read the
 * chat controller's stored data and change the shared School state only while holding its lock.
 */
package com.welneren.chat;

import static com.welneren.project_jsnh.AppTestSupport.click;
import static com.welneren.project_jsnh.AppTestSupport.logInAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushManager;
import com.welneren.app.ChatManager;
import com.welneren.app.LoginPrefs;
import com.welneren.chat.adapter.ChatMsgAdapter;
import com.welneren.chat.entity.ChatMsgUserInfo;
import com.welneren.chat.entity.UserChatMsg;
import com.welneren.chat.util.PushUtil;
import com.welneren.chat.util.StoragePaths;
import com.welneren.chat.util.TaskExecutor;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.IContactBase;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.project_jsnh.AppTestSupport;
import com.welneren.project_jsnh.MainActivity;
import com.welneren.project_jsnh.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.School;

/** Issue 7: chat between two users of the seeded school, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	@Before
	public void setUp() {
		// messages other tests left undelivered are not this test's
		School s = AppTestSupport.server().state();
		// Like every helper here, this changes the School state only while holding its monitor.
		synchronized (s) {
			for (List<School.Delivery> inbox : s.inboxes.values())
				for (School.Delivery d : inbox)
					d.delivered = true;
		}
	}

	@Test
	public void startUpPollStoresEveryMessageCountsUnreadAndBroadcasts() {
		// Twenty messages from 103 to 101 and one to 201, dated minutes 1 to 21 so they sort the
		// same every run.
		for (int i = 1; i <= 20; i++)
			at(write("13800000003", "103", "101", "第" + i + "条"), i);
		at(write("13800000003", "103", "201", "给李明的家长"), 21);
		MainActivity main = logInAs("13800000001").get();
		ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		// The message to 201 is counted in 103's conversation too, so the unread count is 20 + 1 =
		// 21.
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null && unread(103) == 21, 10000);
		assertEquals("101", ChatManager.getCurrentUser().id);
		// The chat database is named after the current user's id.
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("101.db").exists());
		AppTestSupport.idleUntil(() -> chat.adapter.getCount() == 1, 5000);
		assertEquals("刘洋", chat.adapter.getUserInfo(0).getUserName());
		int broadcasts = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.welneren.NEW_MSG".equals(i.getAction()) && i.hasExtra("extra_key_msg_content"))
				broadcasts++;
		// One NEW_MSG broadcast with content per stored message gives 21.
		assertEquals(21, broadcasts);
	}

	@Test
	public void conversationListNewestFirstWithUnreadDotSearchAndLongPressDelete() {
		// Minutes 1 and 2 make 104's message the newer one.
		at(write("13800000003", "103", "101", "老消息"), 1);
		at(write("13800000004", "104", "101", "新消息"), 2);
		MainActivity main = logInAs("13800000001").get();
		ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null && unread(103) == 1 && unread(104) == 1, 10000);
		click(main.findViewById(R.id.ivChatMsgListSearch));
		// The newest conversation comes first, so 104 is row 0.
		AppTestSupport.idleUntil(() -> chat.adapter.getCount() == 2 && "13800000004".equals(chat.adapter.getUserInfo(0).getPhone()), 5000);
		assertEquals("[陈静, 刘洋]", rowNames(chat).toString());
		ListView list = (ListView) main.findViewById(R.id.lvChatMsgList);
		// Row 0 shows its unread mark.
		assertEquals(View.VISIBLE, chat.adapter.getView(0, null, list).findViewById(R.id.tvNewMessage).getVisibility());

		((EditText) main.findViewById(R.id.etChatMsgListSearch)).setText("13800000003");
		click(main.findViewById(R.id.ivChatMsgListSearch));
		// Searching by phone leaves only the matching conversation.
		AppTestSupport.idleUntil(() -> chat.adapter.getCount() == 1, 5000);
		assertEquals("刘洋", chat.adapter.getUserInfo(0).getUserName());

		((EditText) main.findViewById(R.id.etChatMsgListSearch)).setText("");
		click(main.findViewById(R.id.ivChatMsgListSearch));
		AppTestSupport.idleUntil(() -> chat.adapter.getCount() == 2, 5000);
		// Long-pressing row 0 (104) opens a dialog whose negative button deletes it; with no row
		// left for 104, unread returns -1.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppTestSupport.idleUntil(() -> chat.adapter.getCount() == 1, 5000);
		assertEquals("[刘洋]", rowNames(chat).toString());
		assertEquals(-1, unread(104));
	}

	@Test
	public void chatListThatFinishesLoadingAfterTheMainScreenClosedIsKeptQuietly() {
		at(write("13800000003", "103", "101", "你好"), 1);
		ActivityController<MainActivity> main = logInAs("13800000001");
		ChatFragment chat = (ChatFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content);
		AppTestSupport.idleUntil(() -> chat.adapter.getCount() == 1, 10000);
		// the chat pool's three threads wait until the screen has closed
		CountDownLatch hold = new CountDownLatch(1);
		for (int i = 0; i < 3; i++)
			TaskExecutor.execute(() -> {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			});
		// The reload is queued behind the blocked tasks, and the screen is destroyed before they
		// are released.
		chat.reloadIfVisible();
		main.pause().stop().destroy();
		boolean[] shown = { false };
		// Registered after destroy: the late reload must still reach the adapter and notify it.
		chat.adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				shown[0] = true;
			}
		});
		hold.countDown();
		AppTestSupport.idleUntil(() -> shown[0], 5000);
	}

	@Test
	public void pickRecipientsFromContactsAndAGroupsMembersThenConfirmOpensTheConversation() {
		logInAs("13800000003");
		// Waits until contact 104 is loaded, so the selector has contacts to list.
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null && ContactEntity.getContactById("104") != null, 10000);
		Intent open = new Intent().putExtra("extra_key_chat_with_type", 1);
		ChatWithSelectorActivity pick = Robolectric.buildActivity(ChatWithSelectorActivity.class, open).setup().get();
		AppTestSupport.idleUntil(() -> pick.contactAdapter.getCount() > 0, 5000);
		TextView selected = pick.findViewById(R.id.tvSelectdInfo);
		// Taken before Select all: the label must then show the whole count.
		String all = "已选接收人(" + pick.contactAdapter.getCount() + ")";
		click(pick.findViewById(R.id.btnSelectAllContact));
		AppTestSupport.idleUntil(() -> all.equals(selected.getText().toString()), 5000);
		// Clearing and then searching leaves one contact, which is added on its own.
		click(pick.findViewById(R.id.btnEmptySelected));
		((EditText) pick.findViewById(R.id.etContactSearch)).setText("陈");
		click(pick.findViewById(R.id.btnContactSearch));
		AppTestSupport.idleUntil(() -> pick.contactAdapter.getCount() == 1, 5000);
		ListView list = pick.contactListView;
		pick.contactAdapter.getView(0, null, list).findViewById(R.id.groupeditlistitemlayout_add2group).performClick();
		assertEquals("已选接收人(1)", ((TextView) pick.findViewById(R.id.tvSelectdInfo)).getText().toString());

		pick.findViewById(R.id.rbContactGroup).performClick();
		AppTestSupport.idleUntil(() -> pick.groupAdapter.getCount() > 0, 5000);
		// The group's index is found by name, since its position follows the server's order.
		int teachers = -1;
		for (int i = 0; i < pick.groupAdapter.getCount(); i++)
			if ("全体教师".equals(pick.groupAdapter.getGroup(i).getGroupName()))
				teachers = i;
		// A group click opens the member selector. The test builds that selector itself, confirms
		// the preselected members, and hands the result back.
		list.getOnItemClickListener().onItemClick(list, null, teachers, teachers);
		Intent members = shadowOf(pick).getNextStartedActivity();
		assertEquals(ChatWithGroupMemberSelectorActivity.class.getName(), members.getComponent().getClassName());
		ChatWithGroupMemberSelectorActivity member = Robolectric.buildActivity(ChatWithGroupMemberSelectorActivity.class, members).setup().get();
		AppTestSupport.idleUntil(() -> ((TextView) member.findViewById(R.id.tvSelectdInfo)).getText().toString().matches(".*\\([1-9].*"), 5000);
		click(member.findViewById(R.id.btnAffirmChatWith));
		shadowOf(pick).receiveResult(members, Activity.RESULT_OK, shadowOf(member).getResultIntent());
		// The group row's add button then adds the group itself as a receiver.
		pick.groupAdapter.getView(teachers, null, list).findViewById(R.id.contactgrouplistchildlayout_add2group).performClick();

		click(pick.findViewById(R.id.btnAffirmChatWith));
		Intent chat = shadowOf(pick).getNextStartedActivity();
		assertEquals(ChatDialogActivity.class.getName(), chat.getComponent().getClassName());
		// Confirming leaves two receivers in PushUtil's list, one contact and one group, and
		// closes the selector.
		assertEquals(2, PushUtil.getContactList().size());
		assertTrue(pick.isFinishing());
		ChatDialogActivity dialog = Robolectric.buildActivity(ChatDialogActivity.class, chat).setup().get();
		assertTrue(((TextView) dialog.findViewById(R.id.tvChatReceivers)).getText().toString().startsWith("接收人：陈静、全体教师"));
		// The conversation screen takes the list and clears it, so it is null afterwards.
		assertNull(PushUtil.getContactList());
	}

	@Test
	public void conversationScreenShowsTheNewestPageAndLoadsEarlierPages() {
		for (int i = 1; i <= 25; i++)
			at(write("13800000003", "103", "101", "消息" + i), i);
		logInAs("13800000001");
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null && unread(103) == 25, 10000);
		ChatDialogActivity dialog = openChat("103");
		ChatMsgAdapter adapter = adapter(dialog);
		// The newest 10 of 25 are shown. Each press of the header loads up to 10 more (10, 20,
		// 25), and then the header hides.
		AppTestSupport.idleUntil(() -> adapter.getCount() == 10, 5000);
		TextView earlier = earlierView(dialog);
		assertEquals(View.VISIBLE, earlier.getVisibility());
		// Opening the conversation marks all of its messages read.
		assertEquals(0, unread(103));
		earlier.performClick();
		AppTestSupport.idleUntil(() -> adapter.getCount() == 20, 5000);
		earlier.performClick();
		AppTestSupport.idleUntil(() -> adapter.getCount() == 25, 5000);
		assertEquals(View.GONE, earlier.getVisibility());
		Set<String> contents = new HashSet<String>();
		for (int i = 0; i < 25; i++)
			contents.add(adapter.getMessage(i).getContent());
		// 25 distinct contents: no page was loaded twice.
		assertEquals(25, contents.size());
		// Position 0 is a received bubble.
		assertEquals(View.VISIBLE, bubble(dialog, 0).findViewById(R.id.rlReceiveFromUser).getVisibility());
		List<UserChatMsg> page = new ArrayList<UserChatMsg>();
		// Skips the newest five (25 to 21), so the first message loaded is number 20.
		ChatManager.getChatController().loadMessages("101", "103", page, 5, 5);
		assertEquals(5, page.size());
		assertEquals("消息20", page.get(0).getContent());
	}

	@Test
	public void sendTextAndAPictureAndAFileStoresThemOnTheServerAndMarksThemSent() throws Exception {
		logInAs("13800000003");
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null, 10000);
		ChatDialogActivity dialog = openChat("101");
		ChatMsgAdapter adapter = adapter(dialog);
		((EditText) dialog.findViewById(R.id.etChatContent)).setText("明天开家长会");
		dialog.findViewById(R.id.btnChatSend).performClick();
		// A sent text is marked read once the server has taken it, and the input is cleared.
		AppTestSupport.idleUntil(() -> adapter.getCount() == 1 && adapter.getMessage(0).getMsgFlag() == UserChatMsg.MSG_FLAG_READ, 5000);
		assertEquals("", ((EditText) dialog.findViewById(R.id.etChatContent)).getText().toString());

		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 40×30 PNG in the cache dir is returned as the image picker's result, mapped from
			// its path to its path.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		dialog.findViewById(R.id.btnChatImage).performClick();
		HashMap<String, String> items = new HashMap<String, String>();
		items.put(png.getPath(), png.getPath());
		shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivity(), 1, new Intent().putExtra("items", items));
		File doc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "作业.txt");
		Files.write(doc.toPath(), "第一题".getBytes(StandardCharsets.UTF_8));
		dialog.findViewById(R.id.btnChatFile).performClick();
		shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		// Waits for at least three messages stored for 101; the last three are keyed by type: 0
		// text, 1 image, 3 file.
		AppTestSupport.idleUntil(() -> sent("101").size() >= 3
				&& adapter.getCount() == 3 && adapter.getMessage(0).getMsgFlag() == UserChatMsg.MSG_FLAG_READ
				&& adapter.getMessage(1).getMsgFlag() == UserChatMsg.MSG_FLAG_READ, 10000);
		List<JSONObject> got = sent("101");
		Map<String, JSONObject> byType = new HashMap<String, JSONObject>();
		for (JSONObject m : got.subList(got.size() - 3, got.size()))
			byType.put(m.getString("type"), m);
		JSONObject image = byType.get("1"), file = byType.get("3");
		assertEquals("明天开家长会", byType.get("0").getString("content"));
		assertEquals("作业.txt", file.getString("content"));
		synchronized (AppTestSupport.server().state()) {
			// The uploaded bytes are read under the state's lock: the text file keeps its content,
			// and the image is non-empty.
			assertEquals("第一题", new String(AppTestSupport.server().state().files.get(file.getIntValue("fileid")).bytes, StandardCharsets.UTF_8));
			assertTrue(AppTestSupport.server().state().files.get(image.getIntValue("fileid")).bytes.length > 0);
		}
	}

	@Test
	public void aFailedSendIsMarkedAndResentFromTheBubble() {
		logInAs("13800000003");
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null, 10000);
		// 9999 is no known user, so the send fails and the bubble shows its failed mark.
		ChatDialogActivity dialog = openChat("9999");
		ChatMsgAdapter adapter = adapter(dialog);
		((EditText) dialog.findViewById(R.id.etChatContent)).setText("在吗");
		dialog.findViewById(R.id.btnChatSend).performClick();
		AppTestSupport.idleUntil(() -> adapter.getCount() == 1 && adapter.getMessage(0).getMsgFlag() == UserChatMsg.MSG_FLAG_SEND_FAILED, 5000);
		View failed = bubble(dialog, 0).findViewById(R.id.ivChatMsgSendFailed);
		assertEquals(View.VISIBLE, failed.getVisibility());
		School s = AppTestSupport.server().state();
		synchronized (s) {
			// Mapping 9999 to user 101's record lets the resend succeed; finally removes it again
			// for the other tests.
			s.users.put(9999, s.users.get(101));
		}
		try {
			failed.performClick();
			AppTestSupport.idleUntil(() -> adapter.getMessage(0).getMsgFlag() == UserChatMsg.MSG_FLAG_READ, 5000);
		} finally {
			synchronized (s) {
				s.users.remove(9999);
			}
		}
		// After a successful resend the mark is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, bubble(dialog, 0).findViewById(R.id.ivChatMsgSendFailed).getVisibility());
	}

	@Test
	public void aGroupSendKeepsOnePseudoUserWhenTheReceiversChange() {
		logInAs("13800000003");
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null && ContactEntity.getContactById("105") != null, 10000);
		// Two receivers in PushUtil's list make a group send, with the count in the title.
		PushUtil.setContactList(new ArrayList<IContactBase>(Arrays.asList(ContactEntity.getContactById("104"), ContactEntity.getContactById("102"))));
		ChatDialogActivity dialog = Robolectric.buildActivity(ChatDialogActivity.class).setup().get();
		assertEquals("群发(2人)", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
		((EditText) dialog.findViewById(R.id.etChatContent)).setText("开会");
		dialog.findViewById(R.id.btnChatSend).performClick();
		AppTestSupport.idleUntil(() -> adapter(dialog).getMessage(0).getMsgFlag() == UserChatMsg.MSG_FLAG_READ, 5000);
		// Tapping the receiver line opens the picker; adding 105 and returning OK changes the
		// receivers.
		dialog.findViewById(R.id.tvChatReceivers).performClick();
		PushUtil.getContactList().add(ContactEntity.getContactById("105"));
		shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		((EditText) dialog.findViewById(R.id.etChatContent)).setText("改到三点");
		dialog.findViewById(R.id.btnChatSend).performClick();
		AppTestSupport.idleUntil(() -> adapter(dialog).getCount() == 2 && adapter(dialog).getMessage(0).getMsgFlag() == UserChatMsg.MSG_FLAG_READ
				&& adapter(dialog).getMessage(1).getMsgFlag() == UserChatMsg.MSG_FLAG_READ, 5000);
		List<ChatMsgUserInfo> users = new ArrayList<ChatMsgUserInfo>();
		ChatManager.getChatController().queryChatUsers(null, users);
		// Both sends stay in one conversation row with user id -1, named after all three
		// receivers.
		assertEquals(1, users.size());
		assertEquals(-1, users.get(0).getUserId());
		assertEquals("陈静、张伟、赵国强", users.get(0).getUserName());
		// The second send reaches the added receiver 105.
		assertEquals("改到三点", last(sent("105")).getString("content"));
	}

	@Test
	public void aPushedFileMessageShowsInTheOpenConversationAndDownloadsWithItsExtension() throws Exception {
		at(write("13800000003", "103", "101", "先打个招呼"), 1);
		logInAs("13800000001");
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null && unread(103) == 1, 10000);
		ChatDialogActivity dialog = openChat("103");
		ChatMsgAdapter adapter = adapter(dialog);
		AppTestSupport.idleUntil(() -> adapter.getCount() == 1, 5000);
		// A file message with empty content and the stored file's id; the name shown comes from
		// the file record.
		JSONObject written = write("13800000003", "103", "101", "", "fileid", String.valueOf(storedFile("成绩单.pdf", "3")));
		at(written, 2);
		push(written);
		// Pushed while the conversation is open, the message appears there and is downloaded into
		// the receive folder keeping its .pdf extension.
		AppTestSupport.idleUntil(() -> adapter.getCount() == 2 && adapter.getMessage(0).getFilePath() != null, 10000);
		UserChatMsg file = adapter.getMessage(0);
		assertEquals("成绩单.pdf", file.getContent());
		assertTrue(file.getFilePath().endsWith(".pdf"));
		assertTrue(new File(StoragePaths.getFileReceivePath("101"), file.getFilePath()).length() > 0);
		// Seen in the open conversation, the message leaves nothing unread.
		assertEquals(0, unread(103));
	}

	@Test
	public void twoAttachmentsHandedOnTogetherBothDownload() {
		logInAs("13800000001");
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null, 10000);
		// as a poll's receive tasks hand them on: the second comes while the first still downloads
		List<UserChatMsg> files = new ArrayList<UserChatMsg>();
		for (int i = 1; i <= 2; i++) {
			UserChatMsg m = new UserChatMsg(UserChatMsg.MSG_TYPE_FILE);
			m.setId(i);
			m.setSenderId(103);
			m.setReceiverId(101);
			m.setContent("附件" + i + ".pdf");
			m.setFileId(storedFile("附件" + i + ".pdf", "3"));
			files.add(m);
			// Both downloads start back to back without waiting; each message must end up with its
			// file path set.
			ChatManager.getChatController().downloadAttachment(m);
		}
		AppTestSupport.idleUntil(() -> files.get(0).getFilePath() != null && files.get(1).getFilePath() != null, 10000);
	}

	@Test
	public void aMessageWhileTheAppIsPausedRaisesANotificationUnlessReplyAlertsAreOff() {
		ActivityController<MainActivity> main = logInAs("13800000001");
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null, 10000);
		// With the main screen paused, a pushed message raises a notification.
		main.pause();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		push(write("13800000003", "103", "101", "请回电话"));
		AppTestSupport.idleUntil(() -> shadowOf(nm).size() == 1, 10000);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("刘洋：请回电话", n.tickerText.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatDialogActivity.class.getName(), open.getComponent().getClassName());
		// The notification opens the conversation with the sender as its contact.
		assertEquals("103", ((List<ContactEntity>) open.getSerializableExtra("extra_key_contacts")).get(0).get_id());

		nm.cancelAll();
		// With reply alerts off, the next message is still stored (unread 2), but after idling the
		// looper no notification appears.
		LoginPrefs.setAlertMessageReply(false);
		push(write("13800000003", "103", "101", "收到请回复"));
		AppTestSupport.idleUntil(() -> unread(103) == 2, 10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void aMessageToAnotherIdentityOfTheLoginNotifiesAsThatIdentity() {
		AppTestSupport.storeLogin("13800000007"); // signed in as the parent, 107; 108 is the same login's teacher
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null, 10000);
		main.pause();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Addressed to 108, the login's other identity. The ticker names that identity's role, and
		// the conversation opens as 108.
		push(write("13800000003", "103", "108", "英语组三点开会"));
		AppTestSupport.idleUntil(() -> shadowOf(nm).size() == 1, 10000);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("刘洋(科任老师身份)：英语组三点开会", n.tickerText.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatDialogActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("108", ((UserInfo) open.getSerializableExtra("extra_key_sender_user_info")).id);
	}

	@Test
	public void bubbleActionsCopyDeleteOpenFileAndPlayVoice() throws Exception {
		at(write("13800000003", "103", "101", "复制这句"), 1);
		at(write("13800000003", "103", "101", "", "fileid", String.valueOf(storedFile("通知.pdf", "3"))), 2);
		logInAs("13800000001");
		// The file written before login is downloaded by the start-up poll.
		AppTestSupport.idleUntil(() -> ChatManager.getCurrentUser() != null && downloaded("103") == 1, 10000);
		JSONObject voice = write("13800000003", "103", "101", "", "fileid", String.valueOf(storedFile("语音.amr", "2")));
		at(voice, 3);
		// The voice message is pushed after login and downloaded as well.
		push(voice);
		AppTestSupport.idleUntil(() -> downloaded("103") == 2, 10000);
		ChatDialogActivity dialog = openChat("103");
		ChatMsgAdapter adapter = adapter(dialog);
		AppTestSupport.idleUntil(() -> adapter.getCount() == 3, 5000);

		bubble(dialog, 0).findViewById(R.id.flReceiveFromContact).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the bubble menu copies the text; item 1, used below, deletes it.
		shadowOf(menu).clickOnItem(0);
		assertEquals("复制这句", ((ClipboardManager) dialog.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// Tapping a file bubble opens it in a viewer typed from its extension.
		bubble(dialog, 1).findViewById(R.id.flReceiveFromContact).performClick();
		Intent view = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getData().getPath().endsWith(".pdf"));

		String voicePath = StoragePaths.getVoicePath("101") + adapter.getMessage(0).getFilePath();
		// Registers a 2000 ms duration for that path, so the shadow player can play the file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voicePath), new ShadowMediaPlayer.MediaInfo(2000, 0));
		bubble(dialog, 2).findViewById(R.id.flReceiveFromContact).performClick();
		assertTrue(adapter.getMessage(0).voicePlaying);

		bubble(dialog, 0).findViewById(R.id.flReceiveFromContact).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// Deleting removes the message from the adapter and the database: 3 becomes 2.
		assertEquals(2, adapter.getCount());
		List<UserChatMsg> stored = new ArrayList<UserChatMsg>();
		ChatManager.getChatController().loadMessages("101", "103", stored, 0, 10);
		assertEquals(2, stored.size());

		// a message arriving while the voice plays sorts in front of it; the voice's flag still clears when it ends
		UserChatMsg playing = adapter.getMessage(0), newer = new UserChatMsg(UserChatMsg.MSG_TYPE_NORMAL);
		newer.setId(99);
		dialog.onMessageReceived(newer);
		// With the 2000 ms duration, playback completes while idleUntil idles the looper, and the
		// flag clears.
		AppTestSupport.idleUntil(() -> !playing.voicePlaying, 5000);
	}

	// ------------------------------------------------------------------ helpers

	/** How many attachments of the conversation are stored with a local file. */
	static int downloaded(String chatId) {
		// Reads up to 10 stored messages; a type above 0 is an attachment and counts once it has a
		// local path.
		List<UserChatMsg> stored = new ArrayList<UserChatMsg>();
		ChatManager.getChatController().loadMessages(ChatManager.getCurrentUser().id, chatId, stored, 0, 10);
		int n = 0;
		for (UserChatMsg m : stored)
			if (m.getType() > 0 && m.getFilePath() != null)
				n++;
		return n;
	}

	static ChatDialogActivity openChat(String contactId) {
		ContactEntity contact = ContactEntity.getContactById(contactId);
		// An id with no contact gets a bare contact, so a conversation can still be opened, as for
		// 9999 above.
		if (contact == null) {
			contact = new ContactEntity();
			contact.set_id(contactId);
			contact.setName("无名");
		}
		ArrayList<ContactEntity> contacts = new ArrayList<ContactEntity>();
		contacts.add(contact);
		Intent open = new Intent().putExtra("extra_key_contacts", contacts);
		return Robolectric.buildActivity(ChatDialogActivity.class, open).setup().get();
	}

	static ChatMsgAdapter adapter(ChatDialogActivity dialog) {
		ListView list = (ListView) dialog.findViewById(R.id.lvChatDialog);
		// The ListView wraps the message adapter because of its header.
		return (ChatMsgAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static TextView earlierView(ChatDialogActivity dialog) {
		ListView list = (ListView) dialog.findViewById(R.id.lvChatDialog);
		// The header's first child is the text that loads earlier messages.
		return (TextView) ((ViewGroup) ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list)).getChildAt(0);
	}

	/** The row the conversation draws at that position (0 = the oldest). */
	static View bubble(ChatDialogActivity dialog, int pos) {
		return adapter(dialog).getView(pos, null, (ListView) dialog.findViewById(R.id.lvChatDialog));
	}

	static List<String> rowNames(ChatFragment chat) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < chat.adapter.getCount(); i++)
			names.add(chat.adapter.getUserInfo(i).getUserName());
		return names;
	}

	/** What the server holds for that identity (its fastjson is the JVM's own, so read through the text). */
	static List<JSONObject> sent(String userId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object o : (List<?>) AppTestSupport.server().messagesFor(userId))
			list.add(JSON.parseObject(String.valueOf(o)));
		return list;
	}

	static JSONObject last(List<JSONObject> list) {
		return list.get(list.size() - 1);
	}

	/** A file another user uploaded (type 2 voice, 3 file), stored on the server; answers its id. */
	static int storedFile(String name, String type) {
		School s = AppTestSupport.server().state();
		synchronized (s) {
			School.FileRec f = new School.FileRec();
			// One above the highest id never collides. The content is taken from the record with
			// id 10, and owner 103 makes 103 the sender.
			f.id = Collections.max(s.files.keySet()) + 1;
			f.owner = 103;
			f.name = name;
			f.type = type;
			f.length = 2;
			f.bytes = s.files.get(10).bytes;
			s.files.put(f.id, f);
			return f.id;
		}
	}

	/** Dates a written message at that minute of a fixed hour, so messages sort the same every run. */
	static void at(JSONObject written, int minute) {
		School s = AppTestSupport.server().state();
		synchronized (s) {
			// The id comes from the reply's first message; the minute is zero-padded, so 5 gives
			// 10:05:00 in the time part.
			s.messages.get(written.getJSONArray("messages").getJSONObject(0).getIntValue("id")).time = String.format("2024年05月01日10:%02d:00", minute);
		}
	}

	static void push(JSONObject written) {
		String id = written.getJSONArray("messages").getJSONObject(0).getString("id");
		// The push carries only the message id, and the assertion requires the delivery to be
		// accepted.
		assertTrue(PushManager.deliverMessage(RuntimeEnvironment.getApplication(), "{\"messageId\":\"" + id + "\"}", null));
	}

	static int unread(int userId) {
		List<ChatMsgUserInfo> users = new ArrayList<ChatMsgUserInfo>();
		ChatManager.getChatController().queryChatUsers(null, users);
		// -1 means there is no conversation row for that user, which differs from 0 unread.
		for (ChatMsgUserInfo u : users)
			if (u.getUserId() == userId)
				return u.getUnreadCount();
		return -1;
	}

	static JSONObject write(String login, String userId, String to, String content, String... more) {
		// Name–value pairs. copyOf pads the array to fit the extras, which are then copied in from
		// index 4. For example, more = {"fileid", "12"} gives {receiversid, to, content, value,
		// fileid, 12}.
		String[] kv = Arrays.copyOf(new String[] {"receiversid", to, "content", content}, 4 + more.length);
		System.arraycopy(more, 0, kv, 4, more.length);
		JSONObject reply = JSON.parseObject(AppTestSupport.post("/APIMessage/Write", login, userId, kv));
		// A result of 0 means the server accepted the write.
		assertEquals(0, reply.getIntValue("result"));
		return reply;
	}
}
