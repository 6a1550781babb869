/*
 * Holds one conversation-list entry: a peer user's id, name and phone, an unread count, and the
 * latest message's id, content, type and time. Group membership is kept in two linked forms, the
 * raw depGroup string and a parsed contact list, and each setter refreshes the other when its
 * input qualifies. Entries round-trip through JSON via formatTo and unformatFrom and can be
 * duplicated with copyFrom. The avatar is set only through setHead and is neither written to JSON
 * nor copied. Byte content is decoded with UserChatMsg.getContentFromBytes.
 */
package com.welneren.chat.entity;

import android.text.TextUtils;

import com.welneren.chat.util.TimeFormatter;
import com.welneren.util.ApiUrls;
import com.welneren.project_jsnh.entity.ContactBaseUtils;
import com.welneren.project_jsnh.entity.IContactBase;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgUserInfo implements IJsonFormater, Serializable {
    private long userId, lastMsgId;

    private int unreadCount;

    private String userName;

    private String phone;

    /** 用户分组 */
    private String depGroup;
    /** 用户分组 */
    private List<IContactBase> contacts;

    private String content;

    private long msgTime;

    private int type;

    private String head;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getLastMsgId() {
        return lastMsgId;
    }

    public void setLastMsgId(long lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDepGroup() {
        return depGroup;
    }

    public void setDepGroup(String depGroup) {
        this.depGroup = depGroup;
        // The text is parsed into contacts only when it starts with "[", so any other non-empty
        // value, e.g. "sales", leaves the previously parsed contact list in place alongside the
        // new string.
        if (!TextUtils.isEmpty(this.depGroup) && this.depGroup.startsWith("[")) {
            this.contacts = ContactBaseUtils.parse(this.depGroup);
        }
    }

    public List<IContactBase> getContacts() {
        return contacts;
    }

    /**
     * Returns true only when a non-empty list was stored and depGroup was rebuilt from it.
     */
    public boolean setContacts(List<IContactBase> contacts) {
        this.contacts = contacts;
        boolean isSetting = false;
        // A null or empty list still replaces contacts but leaves depGroup untouched, so formatTo
        // keeps writing the old group string.
        if (this.contacts != null && contacts.size() > 0) {
            this.depGroup = ContactBaseUtils.toJsonString(this.contacts);
            isSetting = true;
        }
        return isSetting;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Uses the same XOR-with-30 decoding as messages; the passed array is modified in place by
     * that decoding.
     */
    public void setContent(byte[] content) {
        this.content = UserChatMsg.getContentFromBytes(content);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Builds a new Date on every call, so callers cannot change msgTime through it; an unset time
     * of 0 gives the epoch.
     */
    public Date getMsgTime() {
        return new Date(this.msgTime);
    }

    /**
     * Formats the raw millisecond value rather than the Date from getMsgTime.
     */
    public String getFormatMsgTime() {
        return TimeFormatter.formatMsgTime(msgTime);
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    /**
     * An empty or "0" id means no avatar and yields "". Otherwise the trimmed id and the size
     * twice fill ApiUrls.fileGetUrlFormat, e.g. head " 42 " with headSize 80 passes "42", 80, 80.
     */
    public void setHead(String head, int headSize) {
        this.head = head;
        if (TextUtils.isEmpty(this.head) || "0".equals(this.head))
            this.head = "";
        else
            this.head = String.format(ApiUrls.fileGetUrlFormat, this.head.trim(), headSize, headSize);
    }

    public String getHead() {
        return this.head;
    }

    public ChatMsgUserInfo() {
    }

    public ChatMsgUserInfo(JSONObject object) {
        this();
        unformatFrom(object);
    }

    public ChatMsgUserInfo(ChatMsgUserInfo other) {
        this();
        copyFrom(other);
    }

    /**
     * Copies the same fields formatTo writes; head is not among them. depGroup goes through its
     * setter so contacts are re-parsed. A null other throws on the first access, which is caught
     * and returns false with nothing changed.
     */
    public boolean copyFrom(ChatMsgUserInfo other) {
        boolean flag = true;
        try {
            this.userId = other.userId;
            this.lastMsgId = other.lastMsgId;
            this.unreadCount = other.unreadCount;
            this.userName = other.userName;
            this.phone = other.phone;
            this.setDepGroup(other.depGroup);
            this.content = other.content;
            this.type = other.type;
            this.msgTime = other.msgTime;
        } catch (Exception e) {
            flag = false;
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
            jsonobj.put("userId", userId);
            jsonobj.put("lastMsgId", lastMsgId);
            jsonobj.put("unreadCount", unreadCount);
            jsonobj.put("userName", userName);
            jsonobj.put("phone", this.phone);
            jsonobj.put("depGroup", depGroup);
            jsonobj.put("content", content);
            jsonobj.put("type", type);
            jsonobj.put("msgTime", msgTime);
        } catch (JSONException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    @Override
    public boolean unformatFrom(JSONObject jsonobj) {
        boolean flag = true;
        try {
            if (jsonobj.has("userId"))
                this.userId = jsonobj.getInt("userId");
            if (jsonobj.has("lastMsgId"))
                this.lastMsgId = jsonobj.getInt("lastMsgId");
            if (jsonobj.has("unreadCount"))
                this.unreadCount = jsonobj.getInt("unreadCount");
            if (jsonobj.has("userName"))
                this.userName = jsonobj.getString("userName");
            if (jsonobj.has("phone"))
                this.phone = jsonobj.getString("phone");
            // Routed through setDepGroup so an array-shaped group string also refreshes contacts.
            if (jsonobj.has("depGroup"))
                this.setDepGroup(jsonobj.getString("depGroup"));
            if (jsonobj.has("content"))
                this.content = jsonobj.getString("content");
            if (jsonobj.has("type"))
                this.type = jsonobj.getInt("type");
            if (jsonobj.has("msgTime"))
                this.msgTime = jsonobj.getLong("msgTime");
        } catch (JSONException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }
}
