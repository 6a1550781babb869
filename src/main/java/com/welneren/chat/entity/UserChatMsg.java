/*
 * Models one chat message: sender and receiver, content, type, status flags, timestamp, file or
 * voice metadata, plus a target id list and callback used when sending. Setting a sender or
 * receiver id also derives a "real" id through ChatManager's current user, so those setters depend
 * on a user being present. Content is exchanged as UTF-8 bytes each XORed with 30, converted by
 * getContentFromBytes and getContentBytes. formatTo and unformatFrom use partly different keys, so
 * a message written out does not read back fully. One shared SimpleDateFormat renders and parses
 * times under synchronized blocks.
 */
package com.welneren.chat.entity;

import android.text.TextUtils;

import com.welneren.app.ChatManager;
import com.welneren.chat.callback.RefreshCallback;
import com.welneren.chat.util.TimeFormatter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserChatMsg implements IJsonFormater, Serializable {

	public static final int MSG_TYPE_NORMAL = 0;

	public static final int MSG_TYPE_IMAGE = 1;

	public static final int MSG_TYPE_VOICE = 2;

    public static final int MSG_TYPE_FILE = 3;

	/** 消息未读 */
	public static final int MSG_FLAG_UNREAD = 0x01;

	/** 消息已读 */
	public static final int MSG_FLAG_READ = 0x02;

	/** 消息发送失败 */
	public static final int MSG_FLAG_SEND_FAILED = 0x04;

	/** 消息正在发送 */
	public static final int MSG_FLAG_RESENDING = 0x08;

	/** 消息正在发送或待发送 */
	public static final int MSG_FLAG_SENDING = 0x0;

	/**
	 * UI-only state: neither flag is written to JSON or copied by copyFrom.
	 */
	public boolean voicePlaying;

	public boolean showTime;

    private String filePath;

	private int fileId;

	private int fileLength;

    /**
     * 本地id
     */
	private long localId;

    /**
     * 消息ID
     */
	private String msgId;

	private int voiceDuration;

    private String outid;

	private int senderId;

    private String senderName;

    private String realSenderId;

    private long receiverId;

    private String realReceiverId;

    private String receiverName;

    private String content;

    private String serverType;

	private int type;

	/**
	 * Defaults to the moment of construction; copyFrom shares the source's Date instance, and
	 * getTime returns it directly.
	 */
	private Date time = new Date();

    /**
     * The default 0 equals MSG_FLAG_SENDING, so a new message counts as sending until setMsgFlag
     * changes it.
     */
    private int msgFlag = 0;

    /** 消息发送回调 */
    private RefreshCallback msgSendSink;

    /** 待发送给的联系人 */
    private String[] receiveIdsArray;

	public UserChatMsg() {
	}

	/**
	 * Starts content as "" rather than null, so getContentBytes yields an empty array for such a
	 * message.
	 */
	public UserChatMsg(int type) {
		this.type = type;
		this.content = "";
	}

	public void setId(long id) {
		this.localId = id;
	}

	public long getId() {
		return localId;
	}

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileid) {
		this.fileId = fileid;
	}

	public int GetFileLen() {
		return fileLength;
	}

	public void setFileLen(int filelen) {
		this.fileLength = filelen;
	}

	public int getVoiceDuration() {
		return voiceDuration;
	}

	public void setVoiceDuration(int voiceDuration) {
		this.voiceDuration = voiceDuration;
	}

	public String getOutid() {
		return this.outid;
	}

	public void setOutid(String outid) {
		this.outid = outid;
	}

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
        // realSenderId is derived only with a current user and a non-zero id; otherwise it keeps
        // its previous value.
        if (ChatManager.getCurrentUser() != null && senderId != 0)
            this.realSenderId = ChatManager.getCurrentUser().parseRealReceiveId(
                    senderId + "");
    }

    public String getRealSenderId() {
        return this.realSenderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

	public long getReceiverId() {
		return receiverId;
	}

    public String getRealReceiverId() {
        return this.realReceiverId;
    }

	public void setReceiverId(long receiverId) {
		this.receiverId = receiverId;
		// Unlike setSenderId, an id of 0 is also mapped whenever a current user exists.
		if (ChatManager.getCurrentUser() != null)
		this.realReceiverId = ChatManager.getCurrentUser().parseRealReceiveId(
				receiverId + "");
	}

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setContent(byte[] content) {
		this.content = getContentFromBytes(content);
	}

	/**
	 * XOR with 30 is its own inverse, so this undoes getContentBytes. The caller's array is
	 * altered in place, so decoding the same array twice yields the encoded text. Null or empty
	 * input gives "".
	 */
	public static String getContentFromBytes(byte[] content) {
		String s = "";
		if (content != null && content.length > 0) {
			for (int i = 0; i < content.length; i++)
				content[i] ^= 30;
			try {
				s = new String(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		return s;
	}

    /**
     * Encodes to UTF-8, then XORs each byte with 30, so getContentFromBytes(getContentBytes())
     * returns the original content; the array returned is freshly allocated.
     */
    public byte[] getContentBytes() {
        byte[] bytes = null;
        try {
            bytes = content.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++)
                bytes[i] ^= 30;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bytes;
    }

	public void setTime(long time) {
		this.time = new Date(time);
	}

	public Date getTime() {
		return this.time;
	}

	/**
	 * Shared by all instances. SimpleDateFormat is not thread-safe, which is why every use here
	 * holds its monitor. It uses the default locale.
	 */
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss", Locale.getDefault());


    public String getTimeFormat() {
		// A null time gives "" instead of a formatted string.
		return this.time != null ? TimeFormatter
				.formatMsgTime(this.time.getTime()) : "";
	}


    public int getType() {
        return this.type;
    }

    /**
     * Built from type, not from the serverType field that unformatFrom fills.
     */
    public String getServerType() {
        return this.type + "";
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

	public int getMsgFlag() {
		return msgFlag;
	}

    public boolean isSending(){
        // True only for exactly 0 or 0x08; any other value, including 0x08 combined with another
        // bit, counts as not sending.
        return this.msgFlag == MSG_FLAG_RESENDING
                || this.msgFlag == MSG_FLAG_SENDING;
    }

	public void setMsgFlag(int msgFlag) {
		this.msgFlag = msgFlag;
	}

	public RefreshCallback getMsgSendSink() {
		return msgSendSink;
	}

    /**
     * Joins the target ids with commas and drops the trailing one, e.g. {"5","7"} gives "5,7" and
     * an empty array gives "". Without an array it falls back to receiverId when positive,
     * otherwise "".
     */
    public String getReceiveIdsForSend() {
        String ids = "";
        if (receiveIdsArray != null) {
            for (String id : receiveIdsArray) {
                ids += id + ",";
            }
            if (ids.endsWith(",")) {
                ids = ids.substring(0, ids.length() - 1);
            }
        } else {
            if (receiverId > 0)
                ids = receiverId + "";
        }
        return ids;
    }

    public String[] getReceiveIdsArrayForSend() {
        return receiveIdsArray;
    }

    /**
     * When receiverId is still 0, the array must be non-null with a numeric first entry, which
     * becomes receiverId. That assignment bypasses setReceiverId, so realReceiverId is not updated
     * here.
     */
    public void setReceiveIdsForSend(String[] receiveIdsArray) {
        this.receiveIdsArray = receiveIdsArray;
        if (this.receiverId == 0) {
            this.receiverId = Integer.parseInt(receiveIdsArray[0]);
        }
    }

	public void setMsgSendSink(RefreshCallback msgSendSink) {
		this.msgSendSink = msgSendSink;
	}

	public UserChatMsg(JSONObject jsonobj) {
		this();
		unformatFrom(jsonobj);
	}

	public UserChatMsg(UserChatMsg other) {
		this();
		copyFrom(other);
	}

	public boolean copyFrom(UserChatMsg other) {
        return copyFrom(other, false);
	}


    /**
     * Copying onto itself returns true at once. With skipMsgDetail set, only addressing, names,
     * time, flags, file path and target ids are taken, and identity, content and type are kept. An
     * exception midway returns false with the copy partly applied.
     */
    public boolean copyFrom(UserChatMsg other, boolean skipMsgDetail) {
        boolean flag = true;
        if (other != this) {
            try {
                this.time = other.time;
                this.msgId = other.msgId;
                // Goes through the setters so the real ids are recomputed against the current user
                // instead of copied.
                this.setSenderId(other.senderId);
                this.setReceiverId(other.receiverId);
                this.senderName = other.senderName;
                this.receiverName = other.receiverName;
                this.voiceDuration = other.voiceDuration;
                this.fileLength = other.fileLength;
                // An empty source path leaves this message's path as it was.
                if (!TextUtils.isEmpty(other.filePath))
                    this.filePath = new String(other.filePath);
                this.msgFlag = other.msgFlag;
                // The target list is cloned only when non-empty; otherwise the existing array is
                // kept.
                if (other.receiveIdsArray != null
                        && other.receiveIdsArray.length > 0) {
                    this.receiveIdsArray = new String[other.receiveIdsArray.length];
                    System.arraycopy(other.receiveIdsArray, 0,
                            this.receiveIdsArray, 0,
                            other.receiveIdsArray.length);
                }
                if (!skipMsgDetail) {
                    this.fileId = other.fileId;
                    this.outid = other.outid;
                    this.content = other.content;
                    this.serverType = other.serverType;
                    this.type = other.type;
                    this.localId = other.localId;
                    this.voiceDuration = other.voiceDuration;
                }
            } catch (Exception e) {
                flag = false;
            }
        }

        return flag;
    }

	public JSONObject GetJsonObject() {
		JSONObject jsonobj = new JSONObject();
		formatTo(jsonobj);
		return jsonobj;
	}

	@Override
	public boolean formatTo(JSONObject jsonobj) {
		boolean flag = true;
		try {
            // Keys "localid", "flag", "filename", "receiverids" and "real_receiveid" are written
            // but never read by unformatFrom, and fileLength is not written at all.
            jsonobj.put("id", msgId);
            jsonobj.put("localid", getId());
            jsonobj.put("fileid", fileId);
            jsonobj.put("outid", outid);
            jsonobj.put("senderid", senderId);
            jsonobj.put("sendername", senderName);
            jsonobj.put("receiverid", receiverId);
            jsonobj.put("receivername", receiverName);
            jsonobj.put("content", content);
            // Time is written as text without milliseconds, so after a round-trip through
            // unformatFrom the time loses its sub-second part.
            synchronized (timeFormat) { jsonobj.put("time", timeFormat.format(time)); }
            jsonobj.put("type", type);
            jsonobj.put("flag", msgFlag);
            jsonobj.put("filename", filePath);
            jsonobj.put("receiverids", getReceiveIdsForSend());
            jsonobj.put("real_receiveid", getRealReceiverId());

		} catch (JSONException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	@Override
	public boolean unformatFrom(JSONObject jsonobj) {
		// Starts false and becomes true only when every step completes without a JSONException.
		boolean flag = false;
		try {
			if (jsonobj.has("id"))
                this.msgId = jsonobj.getString("id");
			if (jsonobj.has("fileid") && !TextUtils.isEmpty(jsonobj.getString("fileid")))
				this.fileId = jsonobj.getInt("fileid");
			// Type is read before "filelength" because the meaning of that value depends on the
			// message type. An empty type string resets to MSG_TYPE_NORMAL.
			if (jsonobj.has("type")) {
                this.serverType = jsonobj.getString("type");
				if (!TextUtils.isEmpty(this.serverType)) {
                    this.type = Integer.parseInt(this.serverType);
                } else {
                    this.type = MSG_TYPE_NORMAL;
				}
            }
			// For voice the value is the duration. For other non-normal types it is multiplied by
			// 1024, e.g. "3" gives 3072. Normal messages ignore it, and an unparsable value is
			// silently skipped.
			if (jsonobj.has("filelength")) {
				String filelen = jsonobj.getString("filelength");
				if (!TextUtils.isEmpty(filelen)) {
					try {
						if (this.getType() == UserChatMsg.MSG_TYPE_VOICE)
							this.voiceDuration = Integer.parseInt(filelen);
						else if (this.getType() != UserChatMsg.MSG_TYPE_NORMAL)
                            this.setFileLen(Integer.parseInt(filelen) * 1024);
					} catch (Exception e) {
					}
				}
			}
			if (jsonobj.has("outid"))
				this.outid = jsonobj.getString("outid");
            if (jsonobj.has("senderid"))
                this.setSenderId(jsonobj.getInt("senderid"));
            if (jsonobj.has("sendername"))
                this.senderName = jsonobj.getString("sendername");

            // Receiver fields are read only while receiverId is still 0, so a message already
            // addressed keeps its receiver, and the receiver name is read only together with the
            // id.
            if (jsonobj.has("receiverid") && receiverId == 0) {
                this.setReceiverId(jsonobj.getLong("receiverid"));
                if (jsonobj.has("receivername"))
                    this.receiverName = jsonobj.getString("receivername");
            }
			if (jsonobj.has("content"))
                this.content = jsonobj.getString("content");
			// If the text fails to parse, the earlier time is kept and the method still succeeds.
			if (jsonobj.has("time")) {
				String timestr = jsonobj.getString("time");
				try {
                    synchronized (timeFormat) { this.time = timeFormat.parse(timestr); }
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			flag = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return flag;
	}

    /**
     * Yields the same JSON text as GetJsonObject, so logs show the write-side key set.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        formatTo(jsonObject);
        return jsonObject.toString();
    }

	/**
	 * Drops only the send callback and target list so they are not kept alive; all message fields
	 * remain usable.
	 */
	public void recycle() {
        this.msgSendSink = null;
        receiveIdsArray = null;
	}

}
