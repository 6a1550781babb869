/*
 * Runs one chat screen. It reads the contacts from the intent or from PushUtil's handoff list and
 * decides between a single and a broadcast chat. It pages stored messages in from ChatController
 * on a background task and sends text, voice, image and file messages through it. As a
 * ChatMsgListener it receives new messages and finished attachment downloads into ChatMsgAdapter,
 * and a delete broadcast clears the list. chatId is the key shared by loading, saving, getChatId
 * and the delete receiver. For a broadcast it is the fsend id, which changes when a send creates a
 * new broadcast user.
 */
package com.welneren.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welneren.app.ChatManager;
import com.welneren.chat.adapter.ChatMsgAdapter;
import com.welneren.chat.callback.ChatController;
import com.welneren.chat.callback.ChatMsgListener;
import com.welneren.chat.entity.UserChatMsg;
import com.welneren.chat.util.PushUtil;
import com.welneren.chat.util.StoragePaths;
import com.welneren.chat.util.TaskExecutor;
import com.welneren.project_jsnh.BaseActivity;
import com.welneren.project_jsnh.ImageGridActivity;
import com.welneren.project_jsnh.MainActivity;
import com.welneren.project_jsnh.R;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.ContactGroupEntity;
import com.welneren.project_jsnh.entity.IContactBase;
import com.welneren.project_jsnh.entity.UserInfo;
import com.pt.loadimage.ToastUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 聊天对话界面。一个联系人时为单聊（聊天编号为对方id）；多个接收人或群组时为群发，
 * 消息记在一个负数编号的群发用户下（createGroupChat）。
 */
public class ChatDialogActivity extends BaseActivity implements ChatMsgListener {

	/**
	 * This is the number of messages read per loadMessages call.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * These are request codes matched in onActivityResult, and they only need to differ from each
	 * other.
	 */
	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int REQUEST_TAKE_PHOTO = 2;
	private static final int REQUEST_PICK_FILE = 3;
	private static final int REQUEST_EDIT_RECEIVERS = 4;

	private List<IContactBase> contacts;
	/** 单聊对象，群发时为null */
	private ContactEntity contact;
	/**
	 * The broadcast user id from the intent, 0 when absent. A value of 0 means no broadcast user
	 * exists yet. A negative value forces the broadcast branch even with a single contact.
	 */
	private long fsendId;
	private String groupName;
	/**
	 * Set when the receivers are edited, so the next send calls createGroupChat again with the new
	 * list.
	 */
	private boolean receiversChanged;
	/**
	 * For a single chat this is the contact's id; otherwise it is the fsend id as text. While it
	 * is "0", loadMessages reads nothing.
	 */
	private String chatId;
	/** 消息所属的本人身份（多身份时为通知中的接收身份） */
	private String whichUser;
	private UserInfo senderUserInfo;

	private ListView listView;
	private TextView loadEarlierView;
	private EditText contentEdit;
	private ChatMsgAdapter adapter;
	private VoiceRecordDialog voiceDialog;
	private boolean loading;
	/**
	 * This is true only while ChatController reports state 1 for the last page read.
	 */
	private boolean hasMore;
	/**
	 * The camera output path is kept in the saved state, because the activity may be recreated
	 * while the camera app is in front.
	 */
	private String photoPath;

	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 联系人详情里删除了与当前对象的聊天记录
			if (TextUtils.equals(chatId, intent.getStringExtra("extra_key_contact_id"))) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 聊天未初始化（如程序退出后点了通知）：交给主界面，聊天列表加载后再转回本界面
		if (ChatManager.getChatController() == null || ChatManager.getCurrentUser() == null) {
			// Copying the intent carries every extra over, and only the target class and action
			// change.
			Intent intent = new Intent(getIntent());
			intent.setClass(this, MainActivity.class);
			intent.setAction("com.welneren.NEW_MSG");
			startActivity(intent);
			finish();
			return;
		}
		Intent intent = getIntent();
		contacts = (List<IContactBase>) intent.getSerializableExtra("extra_key_contacts");
		if (contacts == null) {
			// Without contacts in the intent, they were handed over through PushUtil's static
			// list. It is cleared after reading so a later screen does not pick it up again.
			contacts = PushUtil.getContactList();
			PushUtil.setContactList(null);
		}
		if (contacts == null || contacts.isEmpty()) {
			finish();
			return;
		}
		fsendId = intent.getLongExtra("extra_key_contacts_fsend_id", 0);
		Serializable sender = intent.getSerializableExtra("extra_key_sender_user_info");
		if (sender instanceof UserInfo) {
			senderUserInfo = (UserInfo) sender;
		}
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photo_path");
		}

		setContentView(R.layout.activity_chat_dialog);
		setRootClickListener();
		contentEdit = (EditText) findViewById(R.id.etChatContent);

		UserInfo me = ChatManager.getCurrentUser();
		// Messages are loaded and marked read under the passed-in sender identity when there is
		// one, otherwise under the logged-in user.
		whichUser = senderUserInfo != null ? senderUserInfo.id : me.id;
		adapter = new ChatMsgAdapter(this);
		if (senderUserInfo != null) {
			adapter.setCurrentUser(senderUserInfo);
		}
		int headSize = getResources().getDimensionPixelSize(R.dimen.contact__head_image_size);
		// A single chat needs exactly one plain contact and a non-negative fsend id. Anything
		// else, including one group, is a broadcast.
		if (fsendId >= 0 && contacts.size() == 1 && !contacts.get(0).isGroup()) {
			contact = (ContactEntity) contacts.get(0);
			chatId = contact.get_id();
			String title = contact.getName();
			if (senderUserInfo != null) {
				// The role text from pareRole tells which of the user's identities this chat runs
				// under.
				title += String.format("(%s身份)", me.pareRole(senderUserInfo.id));
			}
			setTextById(R.id.tvTitle, title);
			adapter.setTitle(contact.getName());
			adapter.setReceiverIds(new String[] { chatId });
			String head = contact.getPhotoURL(headSize, headSize);
			adapter.setHeadUrls(me.getFullHeadPicture(headSize), head);
			// With no photo url for the contact, the adapter falls back to its default head image.
			if (TextUtils.isEmpty(head)) {
				adapter.enableDefaultHead(true);
			}
			setViewVisible(R.id.tvChatTip, intent.getBooleanExtra("extra_key_not_exists_in_contacts", false));
		} else {
			// A new broadcast has fsend id 0, so chatId is "0" and no earlier messages are loaded.
			chatId = String.valueOf(fsendId);
			adapter.setHeadUrls(me.getFullHeadPicture(headSize), null);
			showReceivers();
		}

		listView = (ListView) findViewById(R.id.lvChatDialog);
		// 列表顶部的“查看更早的消息”，没有更早的消息时隐藏
		FrameLayout header = new FrameLayout(this);
		loadEarlierView = new TextView(this);
		loadEarlierView.setText("查看更早的消息");
		loadEarlierView.setTextColor(Color.GRAY);
		loadEarlierView.setGravity(Gravity.CENTER);
		loadEarlierView.setPadding(0, 20, 0, 20);
		loadEarlierView.setVisibility(View.GONE);
		loadEarlierView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMessages();
			}
		});
		header.addView(loadEarlierView);
		// The header is added before setAdapter and cannot be selected. It takes list position 0,
		// which the setSelection calls in loadMessages count on.
		listView.addHeaderView(header, null, false);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 下拉到顶部时加载更早的一页
				if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && hasMore) {
					loadMessages();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		ChatManager.getChatController().addListener(this);
		registerReceiver(deleteReceiver, new IntentFilter("com.welneren.DELETE_MESSAGE"));
		// The first read is the newest page, and it also marks the conversation as read.
		loadMessages();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_path", photoPath);
	}

	@Override
	protected void onDestroy() {
		// A non-null adapter shows that onCreate got past its early finish() paths, so the
		// receiver and listener were registered and must be removed.
		if (adapter != null) {
			unregisterReceiver(deleteReceiver);
			if (ChatManager.getChatController() != null) {
				ChatManager.getChatController().removeListener(this);
			}
			// 同时停止正在播放的语音
			adapter.clear();
		}
		super.onDestroy();
	}

	@Override
	public void things(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnChatSend:
			String text = contentEdit.getText().toString();
			// Only the emptiness check uses the trimmed text; the message keeps the text as typed.
			if (TextUtils.isEmpty(text.trim())) {
				ToastUtil.show("不能发送空消息！");
				break;
			}
			UserChatMsg msg = new UserChatMsg(UserChatMsg.MSG_TYPE_NORMAL);
			msg.setContent(text);
			sendMessage(msg);
			contentEdit.setText("");
			break;
		case R.id.btnChatVoice:
			// The dialog and its dismiss listener are made once and reused for every later
			// recording.
			if (voiceDialog == null) {
				voiceDialog = new VoiceRecordDialog(this);
				voiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// 录音框以毫秒计时，1秒以内的录音已被它拒绝；消息里记秒数
						if (voiceDialog.hasRecording()) {
							// Adding 500 before dividing by 1000 rounds milliseconds to the
							// nearest second: 1499 gives 1 and 1500 gives 2.
							sendFile(UserChatMsg.MSG_TYPE_VOICE, voiceDialog.getFilePath(), (voiceDialog.getDuration() + 500) / 1000);
						}
					}
				});
			}
			voiceDialog.show();
			break;
		case R.id.btnChatImage:
			Intent pick = new Intent(this, ImageGridActivity.class);
			pick.putExtra(ImageGridActivity.titleExtraKey, "选择图片");
			startActivityForResult(pick, REQUEST_PICK_IMAGE);
			break;
		case R.id.btnChatCamera:
			// Each shot gets a fresh file name. The camera writes to it, and onActivityResult
			// reads photoPath back.
			photoPath = StoragePaths.createFileName("camera", "jpg");
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
			startActivityForResult(camera, REQUEST_TAKE_PHOTO);
			break;
		case R.id.btnChatFile:
			Intent file = new Intent(Intent.ACTION_GET_CONTENT);
			file.setType("*/*");
			file.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(file, REQUEST_PICK_FILE);
			break;
		case R.id.tvChatReceivers:
			// 修改群发接收人：选择界面带着当前列表打开，确认后经PushUtil返回
			Intent edit = new Intent(this, ChatWithSelectorActivity.class);
			PushUtil.setContactList(new ArrayList<IContactBase>(contacts));
			// The selector type from the intent wins when present. Otherwise isTeacherChat picks 1
			// or 2.
			edit.putExtra("extra_key_chat_with_type", getIntent().getIntExtra("extra_key_chat_with_type", isTeacherChat() ? 1 : 2));
			startActivityForResult(edit, REQUEST_EDIT_RECEIVERS);
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The image picker signals success with result code 1 and returns the chosen paths as the
		// keys of an "items" map. Each path becomes its own image message, in the map's iteration
		// order rather than the pick order.
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == 1 && data != null) {
			HashMap<String, String> items = (HashMap<String, String>) data.getSerializableExtra("items");
			if (items != null) {
				for (String path : items.keySet()) {
					sendFile(UserChatMsg.MSG_TYPE_IMAGE, path, 0);
				}
			}
		} else if (requestCode == REQUEST_TAKE_PHOTO) {
			if (resultCode == RESULT_OK && photoPath != null) {
				sendFile(UserChatMsg.MSG_TYPE_IMAGE, photoPath, 0);
			}
			// photoPath is cleared on any camera result, including a cancel, so a stale path is
			// not sent later.
			photoPath = null;
		} else if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_OK && data != null) {
			String path = getFilePath(data.getData());
			if (TextUtils.isEmpty(path)) {
				ToastUtil.show("无法读取该文件！");
			} else {
				sendFile(UserChatMsg.MSG_TYPE_FILE, path, 0);
			}
		} else if (requestCode == REQUEST_EDIT_RECEIVERS && resultCode == RESULT_OK) {
			// The selector returns its choice through PushUtil's static list rather than the
			// intent, and the list is cleared after reading. A missing or empty list leaves the
			// receivers unchanged.
			List<IContactBase> list = PushUtil.getContactList();
			PushUtil.setContactList(null);
			if (list != null && !list.isEmpty()) {
				contacts = list;
				receiversChanged = true;
				showReceivers();
			}
		}
	}

	@Override
	public void onMessageReceived(UserChatMsg msg) {
		// The view scrolls to the bottom only when addMessage reports that it added the message.
		if (adapter.addMessage(msg, true)) {
			adapter.notifyDataSetChanged();
			listView.setSelection(listView.getCount() - 1);
		}
	}

	/** 附件下载完成 */
	@Override
	public void onAttachmentDownloaded(UserChatMsg msg) {
		adapter.addMessage(msg, true);
		adapter.notifyDataSetChanged();
	}

	@Override
	public String getChatId() {
		return chatId;
	}

	/** 群发：标题显示人数，接收人栏显示名单 */
	private void showReceivers() {
		// Names are joined with "、". A group appears as its group name, while the title count
		// comes from PushUtil.countContacts.
		StringBuilder names = new StringBuilder();
		for (IContactBase item : contacts) {
			if (names.length() > 0) {
				names.append("、");
			}
			names.append(item.isGroup() ? ((ContactGroupEntity) item).getGroupName() : ((ContactEntity) item).getName());
		}
		groupName = names.toString();
		setTextById(R.id.tvTitle, String.format("群发(%d人)", PushUtil.countContacts(contacts)));
		setTextById(R.id.tvChatReceivers, "接收人：" + groupName);
		setViewVisible(R.id.tvChatReceivers, true);
		List<String> ids = getReceiverIds();
		adapter.setReceiverIds(ids.toArray(new String[ids.size()]));
		adapter.setTitle(groupName);
	}

	/** 群组展开为其中选中的成员，去掉重复的人 */
	private List<String> getReceiverIds() {
		List<String> ids = new ArrayList<String>();
		for (IContactBase item : contacts) {
			for (ContactEntity member : getMembers(item)) {
				// Receiver ids keep the order in which they first appear, and a person reached
				// through two groups is listed once.
				if (!ids.contains(member.get_id())) {
					ids.add(member.get_id());
				}
			}
		}
		return ids;
	}

	/**
	 * A group stands for its selected members, and a single contact stands for itself.
	 */
	private static List<ContactEntity> getMembers(IContactBase item) {
		if (item.isGroup()) {
			return ((ContactGroupEntity) item).obtainSelectedContacts();
		}
		List<ContactEntity> members = new ArrayList<ContactEntity>();
		members.add((ContactEntity) item);
		return members;
	}

	/** 接收人是教师时为教师群发（选择界面类型1），否则为学生（类型2） */
	private boolean isTeacherChat() {
		for (IContactBase item : contacts) {
			List<ContactEntity> members = getMembers(item);
			// The first entry with members decides. With no members at all, the chat counts as a
			// teacher chat.
			if (!members.isEmpty()) {
				return members.get(0).isTeacher();
			}
		}
		return true;
	}

	/** 读取一页记录：首次为最新的一页，之后每次向前一页（起始偏移为已显示的条数） */
	private void loadMessages() {
		// 新的群发还没有记录
		if (loading || "0".equals(chatId)) {
			return;
		}
		loading = true;
		// The offset is taken on the UI thread before the task starts, from the rows already in
		// the adapter.
		final int offset = adapter.getCount();
		TaskExecutor.executeTask(new TaskExecutor.MainThreadTask() {
			List<UserChatMsg> list = new ArrayList<UserChatMsg>();
			int state;

			@Override
			public void doInBackground() {
				ChatController controller = ChatManager.getChatController();
				if (controller != null) {
					// A returned state of 1 means older messages remain, and onPostExecute turns
					// it into hasMore.
					state = controller.loadMessages(whichUser, chatId, list, offset, PAGE_SIZE);
					// 打开对话即视为已读
					if (offset == 0) {
						controller.markAllRead(whichUser, chatId);
					}
				}
			}

			@Override
			public void onPostExecute() {
				loading = false;
				// loading is reset even when the activity is finishing, but the views are not
				// touched then.
				if (isFinishing()) {
					return;
				}
				for (UserChatMsg msg : list) {
					adapter.addMessage(msg, false);
				}
				adapter.updateTimeVisibility();
				adapter.notifyDataSetChanged();
				hasMore = state == 1;
				loadEarlierView.setVisibility(hasMore ? View.VISIBLE : View.GONE);
				// The first page scrolls to the newest message. For later pages the selection is
				// list.size(), the position just after that many rows below the header.
				listView.setSelection(offset == 0 ? listView.getCount() - 1 : list.size());
			}
		});
	}

	private void sendFile(int type, String path, int voiceSeconds) {
		File file = new File(path);
		if (!file.exists()) {
			ToastUtil.show("文件不存在！");
			return;
		}
		UserChatMsg msg = new UserChatMsg(type);
		msg.setFilePath(path);
		msg.setFileLen((int) file.length());
		msg.setVoiceDuration(voiceSeconds);
		if (type == UserChatMsg.MSG_TYPE_FILE) {
			// A file message carries the file's name as its text.
			msg.setContent(file.getName());
		}
		sendMessage(msg);
	}

	/** 先存入本地再发送（附件先上传），发送结果经消息的回调刷新到列表 */
	private void sendMessage(UserChatMsg msg) {
		ChatController controller = ChatManager.getChatController();
		if (controller == null) {
			return;
		}
		if (senderUserInfo != null) {
			// The sender id is parsed as an int, so senderUserInfo.id must be numeric here.
			msg.setSenderId(Integer.parseInt(senderUserInfo.id));
		}
		List<String> ids;
		if (contact != null) {
			msg.setReceiverId(Long.parseLong(chatId));
			msg.setReceiverName(contact.getName());
			ids = new ArrayList<String>();
			ids.add(chatId);
		} else {
			// A broadcast user is created on the first send of a new broadcast (fsend id 0) or
			// after the receivers change. chatId follows the new id so later loads and incoming
			// messages match it.
			if (fsendId == 0 || receiversChanged) {
				fsendId = controller.createGroupChat(fsendId, groupName, contacts);
				chatId = String.valueOf(fsendId);
				receiversChanged = false;
			}
			msg.setReceiverId(fsendId);
			msg.setReceiverName(groupName);
			ids = getReceiverIds();
		}
		boolean sent = controller.saveMessage(msg, ids.toArray(new String[ids.size()]));
		// The row is shown whenever saveMessage gave the message a stored id (getId > 0), even if
		// sending failed and the failure toast follows.
		if (msg.getId() > 0 && adapter.addOutgoingMessage(msg)) {
			adapter.notifyDataSetChanged();
			listView.setSelection(listView.getCount() - 1);
		}
		if (!sent) {
			ToastUtil.show("发送失败！");
		}
	}

	private String getFilePath(Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file: uri already carries the path. Other uris are looked up through MediaStore's DATA
		// column, which may yield nothing, and onActivityResult then shows a toast.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}
}
