/*
 * Receives new-chat-message broadcasts and decides between a status-bar notification and callbacks
 * to a registered MessageListener. When the chat layer is not ready each message goes to
 * notifyNewMessage; when it is ready, unread messages are notified only if alwaysNotify is set or
 * the message was addressed to another identity of the current user, and are otherwise reported to
 * the listener. notifyNewMessage looks up the sender in a background step before showNotification
 * builds and posts the notification.
 */
package com.welneren.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import com.welneren.app.ChatManager;
import com.welneren.app.LoginPrefs;
import com.welneren.chat.entity.ChatMsgUserInfo;
import com.welneren.chat.entity.UserChatMsg;
import com.welneren.chat.util.TaskExecutor;
import com.welneren.project_jsnh.MainActivity;
import com.welneren.project_jsnh.R;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.UserInfo;

import java.util.ArrayList;

public class NewChatMsgReceiver extends BroadcastReceiver {

	public static interface MessageListener {
		void onMessagesUpdated();

		void onUnreadUser(ChatMsgUserInfo senderUserInfo);

	}

	private MessageListener listener;

	/**
	 * When true, unread messages to the current user's own identity are notified as well, and
	 * onUnreadUser is not called for them.
	 */
	private boolean alwaysNotify;

	public final void setAlwaysNotify(boolean alwaysNotify) {
		this.alwaysNotify = alwaysNotify;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		UserChatMsg msg = (UserChatMsg) intent.getSerializableExtra("extra_key_msg_content");
		// 接收者不是当前用户时，取其对应的身份
		String pareRole = null;
		// pareRole stays null unless a user is logged in and the message's real receiver id
		// differs from the current user's id; then it holds what pareRole returns for that
		// receiver id.
		if (ChatManager.getCurrentUser() != null && msg != null && !(TextUtils.equals(ChatManager.getCurrentUser().id, msg.getRealReceiverId()))) {
			pareRole = ChatManager.getCurrentUser().pareRole(msg.getRealReceiverId());
		}
		if (!ChatManager.isReady()) {/* 不准备好的时候 */
			// While not ready the read flag is ignored and the notification opens MainActivity
			// rather than the chat dialog.
			notifyNewMessage(context, msg, false, pareRole);
		} else {
			boolean isRead = intent.getBooleanExtra("extra_key_read", false);
			if (!isRead && msg != null) {
				if (alwaysNotify || !TextUtils.isEmpty(pareRole)) {
					notifyNewMessage(context, msg, true, pareRole);
				} else {
					if (listener != null) {
						ChatMsgUserInfo senderUserInfo = (ChatMsgUserInfo) intent.getSerializableExtra("extra_key_sender_user_info");
						listener.onUnreadUser(senderUserInfo);
					}
				}
			}
			// Once ready, the listener hears about every broadcast, including read messages and
			// ones already notified.
			if (listener != null) {
				listener.onMessagesUpdated();
			}
		}
	}

	/**
	 * 接收到新信息提醒消息
	 */
	private void notifyNewMessage(final Context context, final UserChatMsg msg, final boolean toChatDialog, final String pareRole) {
		// Opening the chat dialog without alwaysNotify is allowed only for a message to another
		// identity, matching the check in onReceive; notifications aimed at MainActivity are not
		// filtered here.
		if (!alwaysNotify) {
			if (toChatDialog) {
				if (TextUtils.isEmpty(pareRole)) {
					return;
				}
			}
		}
		// Nothing is shown unless the reply-alert preference is on.
		if (LoginPrefs.isAlertMessageReply()) {
			TaskExecutor.executeTask(new TaskExecutor.MainThreadTask() {
				private ContactEntity contact;
				private boolean isNew;

				@Override
				public void doInBackground() {
					// Senders missing from the stored contacts get a placeholder with only id and
					// name, and isNew passes that fact on through the intent.
					contact = ContactEntity.getContactById(msg.getSenderId() + "");
					if (contact == null) {
						contact = new ContactEntity();
						contact.set_id(msg.getSenderId() + "");
						contact.setName(msg.getSenderName());
						isNew = true;
					} else {
						isNew = false;
					}
				}

				@Override
				public void onPostExecute() {
					showNotification(context, contact, msg, toChatDialog, pareRole, isNew);
				}
			});
		}
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Static so it can be called without a receiver instance; a null context posts nothing.
	 */
	public static void showNotification(Context context, ContactEntity contact, final UserChatMsg msg, final boolean toChatDialog, final String pareRole, boolean isNew) {
		if (context != null) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String tickerText = "新消息";
			if (!TextUtils.isEmpty(pareRole)) {
				tickerText += String.format("(%s身份)", pareRole);
			}
			Notification notification = new Notification(R.drawable.ic_launcher, tickerText, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
			notification.ledARGB = Color.BLUE;
			notification.ledOnMS = 1000;
			notification.ledOffMS = 1000;
			String contactName = contact.getName();
			if (!TextUtils.isEmpty(pareRole)) {
				contactName += String.format("(%s身份)", pareRole);
			}
			String content = "";
			switch (msg.getType()) {
			case UserChatMsg.MSG_TYPE_IMAGE:
				content = "[图片]";
				break;
			case UserChatMsg.MSG_TYPE_FILE:
				content = "[附件]";
				break;
			case UserChatMsg.MSG_TYPE_VOICE:
				content = "[语音]";
				break;
			default:
				content += msg.getContent();
				break;
			}
			// This overwrites the ticker text given to the constructor, so the shown ticker is the
			// sender name followed by the content preview.
			notification.tickerText = contactName + "：" + content;
			Intent intent = new Intent(context, toChatDialog ? ChatDialogActivity.class : MainActivity.class);
			ArrayList<ContactEntity> contacts = new ArrayList<ContactEntity>();
			contacts.add(contact);
			intent.setAction("com.welneren.NEW_MSG");
			intent.putExtra("extra_key_contacts", contacts);
			intent.putExtra("extra_key_not_exists_in_contacts", isNew);
			// When the message went to another identity, that identity's id and name travel with
			// the intent under the sender-info key.
			if (!TextUtils.isEmpty(pareRole)) {
				UserInfo userinfo = new UserInfo();
				userinfo.id = msg.getRealReceiverId();
				userinfo.name = msg.getReceiverName();
				intent.putExtra("extra_key_sender_user_info", userinfo);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent of this
			// kind, so tapping the notification delivers the latest message's extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context, contactName, content, contentIntent);
			// A fixed notification id makes each new message replace the previous notification
			// instead of stacking.
			notificationManager.notify(1234567, notification);
		}
	}

}
