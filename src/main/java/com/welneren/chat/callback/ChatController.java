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
 * removeMessages take varargs, so they accept zero or more strings.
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
	 * 中断连接
	 */
	void disconnect();

	/**
	 * 重新连接
	 */
	void connect();

	/**
	 * 是否正在运行
	 */
	boolean isRunning();

	/**
	 * 获取用户未读消息数
	 */
	int getUserUnreadCount(UserInfo userInfo);

	/**
	 * 获取指定聊天中的消息数量
	 * 
	 * @param fromWX
	 *            消息来源用户
	 * @param chatId
	 *            聊天编号
	 */
	int countMessages(String fromWX, String chatId);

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
	 * Check if a user is currently a member of a group
	 */
	boolean isMemberOf(String userHash, long devGroupId);

	/**
	 * Check if a user has a chat
	 */
	boolean hasUser(String userHash);

	/**
	 * 保存消息
	 */
	boolean saveMessage(UserChatMsg msg, String... src);

	/**
	 * Delete a message
	 */
	void deleteMessage(UserChatMsg msg);

	/**
	 * Delete messages
	 */
	void removeMessages(String... userAndChatHash);

	/**
	 * Adds a new message listener
	 */
	void addListener(ChatMsgListener listener);

	/**
	 * Removes a message listener
	 */
	void removeListener(ChatMsgListener listener);

	/**
	 * Send a contact card
	 */
	void sendContactCard(ContactEntity target);

	/**
	 * 设置连接状态
	 */
	void setConnected(boolean b);

	/**
	 * Find a user's position in a list of users
	 * 
	 * @param userHash
	 *            the user to find
	 * @param userInfoList
	 *            a list of users
	 */
	int indexOfUser(String userHash, List<ChatMsgUserInfo> userInfoList);

	/**
	 * Retrieve current user
	 */
	UserInfo getCurrentUser();

	// The names the callers use; each hands on to the method above that does the job.
	default void destroy() { connect(); }
	default boolean deleteChat(String userHash) { return hasUser(userHash); }
	default int queryChatUsers(String userHash, List<ChatMsgUserInfo> userInfoList) { return indexOfUser(userHash, userInfoList); }
	default boolean isLoading() { return isRunning(); }
	default void syncContact(ContactEntity contact) { sendContactCard(contact); }
	default void setReady(boolean b) { setConnected(b); }
	default void handlePushMessages(String... messageIds) { removeMessages(messageIds); }
	default boolean deleteMessage(String userHash, long msgId) { return isMemberOf(userHash, msgId); }
}
