/*
 * Feeds a chat ListView from an in-memory message list kept newest-first, with a SparseArray index
 * by message id for de-duplication. addMessage and addOutgoingMessage merge incoming and sent
 * messages, and updateTimeVisibility re-sorts and marks which rows show a timestamp. getView
 * reverses the order so the oldest message is at the top. Rows carry their list position as a tag,
 * which the click, long-click and resend listeners turn back into a list index. A single
 * MediaPlayer plays voice messages and flags the playing message so its row shows the animated
 * icon.
 */
package com.welneren.chat.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneren.app.ChatManager;
import com.welneren.chat.callback.RefreshCallback;
import com.welneren.chat.util.MimeTypes;
import com.welneren.chat.util.StoragePaths;
import com.welneren.chat.entity.UserChatMsg;
import com.welneren.project_jsnh.R;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.util.NetworkUtil;
import com.pt.loadimage.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ChatMsgAdapter extends BaseAdapter {
	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Shown as the title of the long-press menu.
	 */
	private String title = "";
	public ChatMsgAdapter(Context context) {
		this.context = context;
		this.currentUser = ChatManager.getChatController().getCurrentUser();
		messages = new ArrayList<UserChatMsg>();
		messagesById = new SparseArray<UserChatMsg>();
	}

	/**
	 * Receivers applied when a failed message is resent; setting them also turns off the default
	 * head image for incoming rows.
	 */
	public final void setReceiverIds(String[] ids) {
		this.receiverIds = ids;
		this.useDefaultHead = false;
	}

	/**
	 * When true and no receiver head URL is set, incoming rows show the launcher icon as the head
	 * image.
	 */
	private boolean useDefaultHead;
	public final void enableDefaultHead(boolean value) {
		this.useDefaultHead = value;
	}

	public final void setCurrentUser(UserInfo user) {
		this.currentUser = user;
	}

	Context context;
	protected UserInfo currentUser;
	private List<UserChatMsg> messages;
	/**
	 * Keyed by the message id cast to int; holds the same objects as messages so removal and
	 * merging can find them.
	 */
	private SparseArray<UserChatMsg> messagesById;

	public final void setHeadUrls(String sender, String receiver) {
		this.receiverHeadUrl = receiver;
		this.senderHeadUrl = sender;
	}

	/**
	 * Also releases any voice player, so playback stops when the list is emptied.
	 */
	public final void clear() {
		this.messages.clear();
		this.messagesById.clear();
		if (this.player != null) {
			player.reset();
			player.release();
			player = null;
		}
	}

	/**
	 * Looks the message up by id, so a different object with the same id removes the stored one;
	 * unknown ids are ignored.
	 */
	public final void removeMessage(UserChatMsg msg) {
		UserChatMsg removed = this.messagesById.get((int)msg.getId());
		if (removed != null) {
			this.messagesById.remove((int)removed.getId());
			this.messages.remove(removed);
			this.updateTimeVisibility();
		}
	}
	/**
	 * A new id is appended and reported as a change; a known id instead updates the stored object
	 * through copyFrom and returns false. With updateTime false the list stays unsorted until a
	 * later updateTimeVisibility.
	 */
	public final boolean addMessage(UserChatMsg msg, boolean updateTime) {
		boolean changed = false;
		if (msg != null) {
			if (this.messagesById.indexOfKey((int)msg.getId()) < 0) {
				this.messagesById.put((int)msg.getId(), msg);
				this.messages.add(msg);
				changed = true;
			} else {
				UserChatMsg old = this.messagesById.get((int)msg.getId());
				if (old != null) {
					old.copyFrom(msg, true);
				} 
			}
			if (updateTime) {
				this.updateTimeVisibility();
			}
		}
		return changed;
	}
	/**
	 * Five minutes, 300000 ms: the largest distance from a group's anchor time that still shares
	 * one timestamp.
	 */
	private static int timeGapMillis = 5 * 60 * 1000;
	/**
	 * Orders by time descending, so index 0 holds the newest message.
	 */
	private Comparator<UserChatMsg> timeComparator = new Comparator<UserChatMsg>() {
		@Override
		public final int compare(UserChatMsg lhs, UserChatMsg rhs) {
			return -lhs.getTime().compareTo(rhs.getTime());
		}
	};
	/**
	 * Tapping the voice that is playing stops it; tapping any other voice stops the current one
	 * and starts the new path. pos is an index into messages, not a list position.
	 */
	final void playVoice(int pos, String path) {
		boolean stopCurrent = false;
		UserChatMsg stopMsg = null; 
		if (player != null) {
			// Checked before release, since only a player that is playing the same path counts as
			// a stop request.
			stopCurrent = player.isPlaying() && path.equals(playingPath);
			if (playingMsg != null) {
				stopMsg = playingMsg;
				stopMsg.voicePlaying = false;
				notifyDataSetChanged();
				playingMsg = null;
			}
			player.reset();
			player.release();
			player = null;
			if (stopCurrent) return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			// the message is recorded before setDataSource so the catch below can clear the
			// playing flag if the file fails to load
			this.playingPath = path;
			this.playingMsg = getMessage(pos);
			if (null != playingMsg) {
				stopMsg = playingMsg;
				stopMsg.voicePlaying = true;
				notifyDataSetChanged();
			}
			player.setDataSource(path);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public final void onPrepared(MediaPlayer mp) {
					player.start();
				}
			});
			// Completion releases the player and clears the playing flag, so the row falls back to
			// the still icon.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public final void onCompletion(MediaPlayer mp) {
					if (player != null) {
						player.reset();
						player.release();
						player = null;
					}
					if (playingMsg != null) {
						playingMsg.voicePlaying = false;
						notifyDataSetChanged();
						playingMsg = null;
					}
				}
			});
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			if (stopMsg != null) {
				stopMsg.voicePlaying = false;
				notifyDataSetChanged();
			}
		}
	}
	String[] receiverIds;
	protected MediaPlayer player;
	private UserChatMsg playingMsg;
	private String playingPath;
	/**
	 * Walks newest to oldest with an anchor time; when a message is more than five minutes from
	 * the anchor, the newer message before it shows its time and the anchor moves. E.g. 12:20,
	 * 12:18, 12:10: 12:10 is 10 minutes from anchor 12:20, so 12:18 is marked and 12:10 becomes
	 * the anchor; 12:10 is then marked as the oldest.
	 */
	public final void updateTimeVisibility() {
		if (this.messages.size() > 0) {
			Collections.sort(this.messages, this.timeComparator);
			long time = this.messages.get(0).getTime().getTime();
			for (int i = 0; i < this.messages.size(); i++) {
				UserChatMsg msg = this.messages.get(i);
				UserChatMsg lastMsg = this.messages.get(i == 0 ? 0 : i - 1);
				long gap = Math.abs(time - msg.getTime().getTime());
				// Both flags are cleared first so results from a previous pass do not linger.
				msg.showTime = false;
				lastMsg.showTime = false;
				if (gap > timeGapMillis) {
					lastMsg.showTime = true;
					time = msg.getTime().getTime();
				}
			}
			this.messages.get(this.messages.size() - 1).showTime = true;
		}
	}
	/**
	 * A sending message older than the newest stored one is moved to newest time plus 1 ms so it
	 * sorts to the bottom of the list; e.g. newest 1000 and outgoing 900 gives 1001. The send
	 * callback is attached only when the message is new.
	 */
	public final boolean addOutgoingMessage(UserChatMsg msg) {
		UserChatMsg latestMsg = this.getMessage(0);
		if (msg.getMsgFlag() == UserChatMsg.MSG_FLAG_SENDING && latestMsg != null) {
			if (latestMsg.getTime().getTime() > msg.getTime().getTime()) {
				msg.setTime(latestMsg.getTime().getTime() + 1);
			}
		}
		boolean changed = addMessage(msg, true);
		if (changed) {
			msg.setMsgSendSink(new SendSink(msg));
		}
		return changed;
	}

	@Override
	public final int getCount() {
		return messages != null ? this.messages.size() : 0;
	}
	/**
	 * Returns null for positions at or past the end.
	 */
	public final UserChatMsg getMessage(int pos) {
		return messages != null && pos < getCount() ? this.messages.get(pos) : null;
	}
	/**
	 * Send-status callback for one message: on refresh it re-merges the message, which also
	 * re-sorts, detaches itself and redraws the list.
	 */
	protected final class SendSink implements RefreshCallback {
		private UserChatMsg message;
		public SendSink(UserChatMsg msg) {
			this.message = msg;
		}
		@Override
		public final void onRefresh() {
			addMessage(this.message, true);
			this.message.setMsgSendSink(null);
			this.message = null;
			notifyDataSetChanged();
		}
	}
	private String senderHeadUrl;
	private String receiverHeadUrl;
	@Override
	public final Object getItem(int pos) {
		return this.getMessage(pos);
	}
	@Override
	public final long getItemId(int pos) {
		UserChatMsg msg = this.getMessage(pos);
		// 0 when pos is out of range.
		return msg != null ? msg.getId() : 0;
	}
	private android.view.View.OnClickListener resendListener = new android.view.View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			// The tag is the ListView position, which getView counts from the oldest message; e.g.
			// with 10 messages, tag 0 maps to index 9.
			int pos = getCount() - (Integer)v.getTag() - 1;
			if (pos < 0 || pos >= getCount())
				return;
			UserChatMsg msg = getMessage(pos);
			if (msg != null) {
				// The message is flagged and given a fresh callback before sending so the send
				// result is merged back through SendSink.
				msg.setMsgFlag(UserChatMsg.MSG_FLAG_RESENDING);
				msg.setMsgSendSink(new SendSink(msg));
				if (ChatMsgAdapter.this.receiverIds != null)
					msg.setReceiveIdsForSend(receiverIds);
				// currentUser.id must parse as an int, or parseInt throws.
				msg.setSenderId(Integer.parseInt(ChatMsgAdapter.this.currentUser.id));
				if (ChatManager.getChatController().sendMessage(msg))
					notifyDataSetChanged();

				// The network warning is shown whether or not sendMessage accepted the message.
				if (!NetworkUtil.isNetworkAvailable(v.getContext())) {
					ToastUtil.show("网络异常，重新发送失败！");
				}
			}
		}
	};

	private android.view.View.OnClickListener contentClickListener = new android.view.View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			int pos = getCount() - (Integer)v.getTag() - 1;
			if (pos < 0 || pos >= getCount())
				return;
			UserChatMsg msg = getMessage(pos);
			if (msg != null) {
				boolean isOut = ChatMsgAdapter.this.currentUser.match(msg.getSenderId());
				if (msg.getType() == UserChatMsg.MSG_TYPE_VOICE && !TextUtils.isEmpty(msg.getFilePath())) {
					// With bit 4 of the flag set the stored path is used as is; other voice paths
					// are relative to the user's voice folder.
					if ((msg.getMsgFlag() & 4) == 4) {
						playVoice(pos, msg.getFilePath());
					} else {
						playVoice(pos, StoragePaths.getVoicePath(currentUser.id) + msg.getFilePath());
					}
				} else if (msg.getType() == UserChatMsg.MSG_TYPE_IMAGE && !TextUtils.isEmpty(msg.getFilePath())) {
					String imgPath = msg.getFilePath();
					// Outgoing images keep their stored path; incoming ones are relative to the
					// user's image folder.
					if (!isOut)
						imgPath = StoragePaths.getImagePath(currentUser.id) + imgPath;
					Intent i = new Intent(Intent.ACTION_VIEW);
			        i.addCategory(Intent.CATEGORY_DEFAULT); 
			        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			        i.setDataAndType(Uri.fromFile(new File(imgPath)), "image/*");
			        v.getContext().startActivity(i);
				} else if (msg.getType() == UserChatMsg.MSG_TYPE_FILE  && !TextUtils.isEmpty(msg.getFilePath())) {
					String filePath = msg.getFilePath();
					if (!isOut)
						filePath = StoragePaths.getFileReceivePath(currentUser.id) + filePath;
					try {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				        intent.addCategory(Intent.CATEGORY_DEFAULT); 
				        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        
						Uri uri = Uri.fromFile(new File(filePath));
						// For incoming files the MIME type is taken from the message content,
						// which getView also shows as the file label.
						String mimeType = MimeTypes.getMimeType(isOut ? filePath : msg.getContent());
						intent.setDataAndType(uri, mimeType);
					    v.getContext().startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(v.getContext(), "此文件无关联应用,无法打开!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public final boolean onLongClick(View v) {
			int pos = getCount() - (Integer)v.getTag() - 1;
			if (pos < 0 || pos >= getCount())
				return false;
			final UserChatMsg msg = getMessage(pos);
			// Non-text messages offer only Delete at index 0; text messages offer Copy at 0 and
			// Delete at 1, which the click handler below maps back.
			final boolean onlyDelete = msg.getType() != UserChatMsg.MSG_TYPE_NORMAL;
			new AlertDialog.Builder(v.getContext()).setTitle(getTitle())
			.setItems(onlyDelete ? new String[] { "删除" } : new String[] { "复制", "删除" }, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if ((which == 0 && onlyDelete) || which == 1) {
						// The row is removed only after the stored copy was deleted.
						if (ChatManager.getChatController().deleteMessage(currentUser.id, msg.getId())) {
							removeMessage(msg);
							notifyDataSetChanged();
						}
					} else {
					    if(which == 0) {
					    	ClipboardManager cmb = (ClipboardManager)context.getSystemService("clipboard"); 
							cmb.setText(msg.getContent());
							ToastUtil.show("已复制！");
						}
					}
				}
			}).show();
			return true;
		}
	};
	@SuppressWarnings("deprecation")
	@Override
	public final View getView(int pos, View convertView, ViewGroup parent) {
		// the list shows the newest message last
		int index = this.getCount() - pos - 1;
		if (index < 0 || index >= getCount())
			return convertView;
		UserChatMsg message = messages.get(index);

		View v = null;
		// Every part of the row is set again below because convertView may be a recycled row that
		// showed another direction or type.
		if (convertView == null) {
			v = LayoutInflater.from(context).inflate(R.layout.chat_msg_dialog_list_item, null);
		} else 
			v = convertView;

        TextView tvMsgTime = (TextView)v.findViewById(R.id.tvMsgTime);
		ProgressBar pbReceiveFromContext = (ProgressBar)v.findViewById(R.id.pbReceiveFromContext);
		pbReceiveFromContext.setVisibility(View.GONE);

		if (message.showTime) {
			tvMsgTime.setVisibility(View.VISIBLE);
			tvMsgTime.setText(message.getTimeFormat());
		} else
			tvMsgTime.setVisibility(View.GONE);

		boolean isOut,  needDownload;
		TextView tvMsg;
		FrameLayout flMsg;
		ImageView ivMsg;
		// A row is outgoing when the current user matches the real sender id; incoming rows set
		// needDownload so missing files show a spinner.
		isOut = currentUser.match(message.getRealSenderId()); 
		if (isOut) { 
			ProgressBar pbSendTo = (ProgressBar)v.findViewById(R.id.pbSendTo);
			pbSendTo.setVisibility(message.isSending() ? View.VISIBLE : View.GONE);
			ImageView ivChatMsgSendFailed = (ImageView)v.findViewById(R.id.ivChatMsgSendFailed);
			// INVISIBLE rather than GONE keeps the failed icon's space in the layout.
			ivChatMsgSendFailed.setVisibility(message.getMsgFlag() == UserChatMsg.MSG_FLAG_SEND_FAILED ? View.VISIBLE : View.INVISIBLE);
			ivChatMsgSendFailed.setTag(pos);
			ivChatMsgSendFailed.setOnClickListener(resendListener);
			v.findViewById(R.id.rlSendToUser).setVisibility(View.VISIBLE);
			v.findViewById(R.id.rlReceiveFromUser).setVisibility(View.GONE);

			tvMsg = (TextView)v.findViewById(R.id.tvSendToContent);
			flMsg = (FrameLayout)v.findViewById(R.id.flSendToContact);
			ivMsg = (ImageView)v.findViewById(R.id.ivSendToContent);
			needDownload = false;

			if (!TextUtils.isEmpty(this.senderHeadUrl)) {
				ImageView ivSendToUserHead = (ImageView)v.findViewById(R.id.ivSendToUserHead);
				ImageLoader.getInstance().displayImage(this.senderHeadUrl, ivSendToUserHead);
			}
		} else {
			v.findViewById(R.id.rlSendToUser).setVisibility(View.GONE);
			v.findViewById(R.id.rlReceiveFromUser).setVisibility(View.VISIBLE);

			tvMsg = (TextView)v.findViewById(R.id.tvReceiveFromContext);
			flMsg = (FrameLayout)v.findViewById(R.id.flReceiveFromContact);
			ivMsg = (ImageView)v.findViewById(R.id.ivReceiveFromContext); 
			needDownload = true;

			ImageView ivReceiveFromUserHead = (ImageView)v.findViewById(R.id.ivReceiveFromUserHead);
			if (!TextUtils.isEmpty(this.receiverHeadUrl)) {
				ImageLoader.getInstance().displayImage(this.receiverHeadUrl, ivReceiveFromUserHead);
			} else if (this.useDefaultHead) {
				ivReceiveFromUserHead.setImageResource(R.drawable.ic_launcher);
			}
		}

		flMsg.setTag(pos);
		flMsg.setOnClickListener(contentClickListener);
		flMsg.setOnLongClickListener(longClickListener);
		
		// Shared views are reset to defaults before the type switch, since recycled rows carry the
		// last message's state.
		ivMsg.setVisibility(View.GONE);
		ivMsg.setImageResource(R.drawable.transplant);
		tvMsg.setVisibility(View.VISIBLE);
		switch (message.getType()) {
			case UserChatMsg.MSG_TYPE_VOICE:
				tvMsg.setText(message.getVoiceDuration() + "” ");

				int stillIcon = isOut ? R.drawable.right_play_voice3 : R.drawable.left_play_voice3;
				int voiceIcon = stillIcon;
				if (message.voicePlaying) {
					voiceIcon = isOut ? R.drawable.right_voice_play : R.drawable.left_voice_play;
				}
				Drawable voiceDrawable = tvMsg.getResources().getDrawable(voiceIcon);
				// The voice icon sits left of the duration text on incoming rows and right of it
				// on outgoing rows.
				tvMsg.setCompoundDrawablesWithIntrinsicBounds(isOut ? null : voiceDrawable, null, !isOut ? null : voiceDrawable, null);
				if (TextUtils.isEmpty(message.getFilePath()) && needDownload) {
					pbReceiveFromContext.setVisibility(View.VISIBLE);
				}
				break;
			case UserChatMsg.MSG_TYPE_IMAGE:
				tvMsg.setVisibility(View.GONE);
				// Incoming images, and outgoing ones whose local file is missing, get the default
				// image first, which ImageLoader replaces when it loads.
				if (needDownload || (!needDownload 
					&& (TextUtils.isEmpty(message.getFilePath()) 
					|| !new File(message.getFilePath()).exists()))) {
					ivMsg.setImageResource(R.drawable.chat_dialog_image_default);
				}

				ivMsg.setVisibility(View.VISIBLE);
				if (!(TextUtils.isEmpty(message.getFilePath()))) {
					String filePath = message.getFilePath();
					if (!isOut)
						filePath = StoragePaths.getImagePath(currentUser.id) + filePath;
					if (filePath.startsWith("/"))
						filePath = "file://" + filePath;
					ImageLoader.getInstance().displayImage(filePath, ivMsg);
				} else if (needDownload) {
					pbReceiveFromContext.setVisibility(View.VISIBLE);
				}
				break;
			case UserChatMsg.MSG_TYPE_FILE:
				if (!TextUtils.isEmpty(message.getContent())) {
					tvMsg.setText(message.getContent());
				} else {
					tvMsg.setText(" 附件");
				}
				tvMsg.setCompoundDrawablesWithIntrinsicBounds(tvMsg.getResources().getDrawable(R.drawable.file_icon), null, null, null);
				break;
			default:
				tvMsg.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				tvMsg.setText(message.getContent());
				break;
		}
		return v;
	}
}
