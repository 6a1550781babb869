package com.welneren.chat.callback;

import com.welneren.chat.entity.UserChatMsg;

/** 聊天消息回调接口 */
public interface ChatMsgListener {
	/**
	 * Called for received messages; onAttachmentDownloaded follows a finished attachment download.
	 */
	void onMessageReceived(UserChatMsg msg);

	void onAttachmentDownloaded(UserChatMsg msg);

	String getChatId();
}
