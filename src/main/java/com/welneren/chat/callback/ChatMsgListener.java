package com.welneren.chat.callback;

import com.welneren.chat.entity.UserChatMsg;

/** 聊天消息回调接口 */
public interface ChatMsgListener {
	/**
	 * Called for received messages; onMessageSent covers outgoing ones.
	 */
	void onMessageReceived(UserChatMsg msg);

	void onMessageSent(UserChatMsg msg);

	String getChatId();
}
