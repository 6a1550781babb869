package com.welneren.chat.callback;

import android.content.Context;

import com.welneren.chat.entity.ChatMsgUserInfo;
import com.welneren.chat.entity.UserChatMsg;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.IContactBase;
import com.welneren.project_jsnh.entity.UserInfo;

import java.util.List;

/**
 * Users and chats are identified by strings here (userHash, chatId, and userId in loadMessages).
 * Group creation takes a long devGroupId and returns a long id. loadMessages fills the list
 * supplied by the caller. addListener and removeListener form a pair. saveMessage and
 * handlePushMessages take varargs, so they accept zero or more strings.
 */
public interface ChatController {
	/**
	 * 开始聊天
	 * 
	 * @param context
	 *            上下文
	 */
	void start(Context context);

	/**
	 * 清除缓存文件
	 */
	void clearCaches();

	/**
	 * 结束聊天
	 */
	void destroy();

	/**
	 * 是否有未读消息
	 */
	boolean hasUnreadUsers();

	/**
	 * 设置当前用户
	 */
	int setCurrentUser(UserInfo userInfo);

	/**
	 * 将指定聊天中的消息设为已读
	 * 
	 * @param userId
	 *            消息来源用户
	 * @param chatId
	 *            聊天编号
	 */
	int markAllRead(String userId, String chatId);

	/**
	 * 读取指定用户的聊天记录
	 * 
	 * @param userId
	 *            消息来源用户编号
	 * @param chatId
	 *            聊天编号
	 * @param msgList
	 *            消息列表接收对象
	 * @param startPos
	 *            起始记录偏移量
	 * @param pageSize
	 *            每页记录数量
	 * @return 读取记录的数量
	 */
	int loadMessages(String userId, String chatId, List<UserChatMsg> msgList, int startPos, int pageSize);

	/**
	 * 清空聊天记录
	 */
	void clearHistory();

	/**
	 * 发送消息
	 */
	boolean sendMessage(UserChatMsg msg);

	/**
	 * Create a Group chat
	 * 
	 * @return group ID
	 */
	long createGroupChat(long devGroupId, String name, List<IContactBase> members);

	/**
	 * Delete a message
	 */
	boolean deleteMessage(String userHash, long msgId);

	/**
	 * Delete a chat
	 */
	boolean deleteChat(String userHash);

	/**
	 * 保存消息
	 */
	boolean saveMessage(UserChatMsg msg, String... src);

	/**
	 * Download the attachment of a message
	 */
	void downloadAttachment(UserChatMsg msg);

	/**
	 * Fetch the messages that push notifications announced
	 */
	void handlePushMessages(String... messageIds);

	/**
	 * Adds a new message listener
	 */
	void addListener(ChatMsgListener listener);

	/**
	 * Removes a message listener
	 */
	void removeListener(ChatMsgListener listener);

	/**
	 * Update a chat user from a contact
	 */
	void syncContact(ContactEntity target);

	/**
	 * 设置是否就绪
	 */
	void setReady(boolean ready);

	/**
	 * Load the chat users matching a filter
	 * 
	 * @param filter
	 *            the text to match
	 * @param userInfoList
	 *            a list of users
	 */
	int queryChatUsers(String filter, List<ChatMsgUserInfo> userInfoList);

	/**
	 * Retrieve current user
	 */
	UserInfo getCurrentUser();
}
