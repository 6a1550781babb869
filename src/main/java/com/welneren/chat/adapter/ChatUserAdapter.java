/*
 * Backs a chat list view with one row per user, holding the rows both in a list and in a
 * SparseArray keyed by the hash of the user id, so a repeated user updates the existing row
 * instead of adding a new one. setUserList clears both stores, adds each entry without sorting,
 * and then sorts once at the end. addUserInfo merges or appends a single entry and can re-sort.
 * getView reads the sorted list and fills in the name, a preview of the last message, the time,
 * the unread marker and the avatar, loading remote avatars through the shared ImageLoader with the
 * options built in the constructor.
 */
package com.welneren.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneren.chat.entity.ChatMsgUserInfo;
import com.welneren.chat.entity.UserChatMsg;
import com.welneren.project_jsnh.R;
import com.welneren.project_jsnh.view.GrayImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ChatUserAdapter extends BaseAdapter {
	private Context context;
	private DisplayImageOptions displayOptions;
	/**
	 * Puts rows whose user id is 0 ahead of all others. Any other pair, including two id-0 rows,
	 * is ordered by the negated compareTo of getMsgTime, which reverses that value's natural
	 * order.
	 */
	private Comparator<ChatMsgUserInfo> chatComparator = new Comparator<ChatMsgUserInfo>() {
		public final int compare(ChatMsgUserInfo msg1, ChatMsgUserInfo msg2) {
			final long userId1 = msg1.getUserId();
			final long userId2 = msg2.getUserId();
			if (userId1 == 0 && userId2 != 0) {
				return -1; // 用户编号为0的项排在最前
			}
			if (userId2 == 0 && userId1 != 0) {
				return 1;
			}
			return -msg1.getMsgTime().compareTo(msg2.getMsgTime());
		}
	};

	public ChatUserAdapter(Context context) {
		this.context = context;
		this.userInfoMap = new SparseArray<ChatMsgUserInfo>();
		this.userList = new ArrayList<ChatMsgUserInfo>();
		// Avatars show default_user_head while loading and when the URI is empty, and they are
		// cached both in memory and on disk.
		this.displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_user_head)
				.showImageOnLoading(R.drawable.default_user_head).cacheOnDisk(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(false).build();
	}

	/**
	 * Maps the user id hash to the same object held in userList; clear empties both together so
	 * addUserInfo never merges into an entry that is no longer listed.
	 */
	private SparseArray<ChatMsgUserInfo> userInfoMap;
	private List<ChatMsgUserInfo> userList;

	@Override
	public final int getCount() {
		return (userList != null) ? userList.size() : 0;
	}

	public final ChatMsgUserInfo getUserInfo(int position) {
		return userList.get(position);
	}

	public final Object getItem(int position) {
		return getUserInfo(position);
	}

	/**
	 * Every row reports id 0, so the list view cannot tell rows apart by id.
	 */
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end of the list returns null instead of throwing.
		if (position >= userList.size()) return null;
		ChatMsgUserInfo chatUser = userList.get(position);
		View itemView = convertView;
		// A recycled row is reused whenever one is passed in, so every field below must be set for
		// each row to avoid showing stale values.
		if (itemView == null) {
			itemView = LayoutInflater.from(context).inflate(R.layout.chat_msg_list_item, null);
		}
		View tvNewMsgLabel = itemView.findViewById(R.id.tvNewMessage);
		// 显示用户名称
		TextView tvUserName = (TextView) itemView.findViewById(R.id.tvChatMsgUserName);
		tvUserName.setText(chatUser.getUserName());
		// 显示内容
		TextView contentTV = (TextView) itemView.findViewById(R.id.tvUserLastMsgContent);
		// Image, voice and file messages show a fixed label with an icon on the left. Any other
		// type shows the raw content and clears any icon left on a recycled row.
		switch (chatUser.getType()) {
		default: {
			contentTV.setText(chatUser.getContent());
			contentTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			break;
		}
		case UserChatMsg.MSG_TYPE_IMAGE: {
			contentTV.setText("图片");
			Drawable drawable = contentTV.getResources().getDrawable(R.drawable.image_icon);
			contentTV.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			break;
		}
		case UserChatMsg.MSG_TYPE_VOICE: {
			contentTV.setText("语音");
			Drawable drawable = contentTV.getResources().getDrawable(R.drawable.voice_icon);
			contentTV.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			break;
		}
		case UserChatMsg.MSG_TYPE_FILE: {
			contentTV.setText("附件");
			Drawable drawable = contentTV.getResources().getDrawable(R.drawable.file_icon);
			contentTV.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			break;
		}
		}
		// 显示用户名称
		tvUserName.setText(chatUser.getUserName());
		// 显示消息时间
		TextView tvMsgTime = (TextView) itemView.findViewById(R.id.tvMsgTime);
		tvMsgTime.setText(chatUser.getFormatMsgTime());
		// 显示未读提示
		tvNewMsgLabel.setVisibility((chatUser.getUnreadCount() > 0) ? View.VISIBLE : View.GONE);
		// 显示头像
		GrayImageView userHeadIV = (GrayImageView) itemView.findViewById(R.id.ivChatMsgUserHead);
		// Resets any grayed state left on a recycled row.
		userHeadIV.setGrayed(false);
		// A user id of 0 or below shows the app icon instead of an avatar.
		if (chatUser.getUserId() <= 0) {
			userHeadIV.setImageResource(R.drawable.ic_launcher);
		} else {
			if (!TextUtils.isEmpty(chatUser.getHead())) {
				ImageLoader.getInstance().displayImage(chatUser.getHead(), userHeadIV, displayOptions);
			} else {
				userHeadIV.setImageResource(R.drawable.default_user_head);
			}
		}
		return itemView;
	}

	/**
	 * Duplicates in the input are merged into the first entry with the same id through copyFrom,
	 * leaving one row per id. Neither this method nor addUserInfo calls notifyDataSetChanged, so
	 * the caller must.
	 */
	public final void setUserList(List<ChatMsgUserInfo> userList) {
		clear();
		for (ChatMsgUserInfo chatMsgUserInfo : userList) {
			addUserInfo(chatMsgUserInfo, false);
		}
		Collections.sort(this.userList, chatComparator);
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it do not update
	 * userInfoMap.
	 */
	public final List<ChatMsgUserInfo> getUserList() {
		return userList;
	}

	public final void addUserInfo(ChatMsgUserInfo userInfo, boolean sort) {
		// For ids that fit in 31 bits, Long.hashCode returns the id itself; for example, 42 is
		// keyed as 42.
		int hashCode = Long.valueOf(userInfo.getUserId()).hashCode();
		if (userInfoMap.indexOfKey(hashCode) >= 0) {
			ChatMsgUserInfo userInMap = userInfoMap.get(hashCode);
			userInMap.copyFrom(userInfo);
		} else {
			this.userList.add(userInfo);
			userInfoMap.put(hashCode, userInfo);
		}
		if (sort) {
			Collections.sort(this.userList, chatComparator);
		}
	}

	public final void clear() {
		userInfoMap.clear();
		userList.clear();
	}

}
