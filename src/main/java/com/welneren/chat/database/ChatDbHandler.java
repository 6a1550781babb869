package com.welneren.chat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.welneren.chat.entity.ChatMsgUserInfo;
import com.welneren.chat.entity.UserChatMsg;
import com.welneren.chat.util.StoragePaths;
import com.welneren.project_jsnh.R;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * A database handler used by chat, storing chat messages and the users they were exchanged with.
 * 
 */
public final class ChatDbHandler {
    /**
     * Sqlite database open helper, used to create the database.
     * 
     */
    private static final class ChatDbOpenHelper extends SQLiteOpenHelper {
        private String dbName;

        public ChatDbOpenHelper(String dbName, Context ctx) {
            super(ctx, dbName + ".db", null, 1);
            this.dbName = dbName;
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder();

            builder.append("CREATE TABLE ").append("user_msg").append(" (");
            builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            builder.append("msgid TEXT,");
            builder.append("senderid INTEGER,");
            builder.append("receiveid INTEGER,");
            builder.append("content BLOB,");
            builder.append("type INTEGER,");
            builder.append("fileid INTEGER,");
            builder.append("msgflag INTEGER,");
            builder.append("msgtime INTEGER,");
            builder.append("savefilename TEXT,");
            builder.append("filelength INTEGER,");
            builder.append("voiceduration INTEGER)");
            db.execSQL(builder.toString());
            builder.setLength(0);

            builder.append("CREATE TABLE ").append("msg_user_info").append(" (");
            builder.append("userid INTEGER PRIMARY KEY,");
            builder.append("lastusermsgid INTEGER,");
            builder.append("unreadcount INTEGER,");
            builder.append("username TEXT,");
            builder.append("phone TEXT,");
            builder.append("depgroup TEXT,");
            builder.append("head TEXT)");
            db.execSQL(builder.toString());
            builder.setLength(0);

            try {
                builder.append("CREATE INDEX IF NOT EXISTS ").append("msgid_index").append(" ").append("ON ").append("user_msg").append("(").append("msgid").append(");");
                db.execSQL(builder.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.setLength(0);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private Context context;
    private ChatDbOpenHelper dbHelper;
    private final int headImageSize;

    public ChatDbHandler(Context context, String dbName) {
        this.context = context;
        this.dbHelper = new ChatDbOpenHelper(dbName, context);
        headImageSize = this.context.getResources().getDimensionPixelSize(R.dimen.contact__head_image_size);
    }

    public final void close() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    public final boolean loadUserInfos(List<ChatMsgUserInfo> users, String filter, int toUserId) {
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            String sql = "SELECT \tmsg_user_info.userid,\tmsg_user_info.lastusermsgid,\tmsg_user_info.unreadcount,\tmsg_user_info.username,\tmsg_user_info.phone,\tmsg_user_info.depgroup,\tmsg_user_info.head,\tuser_msg.content,\tuser_msg.type,\tuser_msg.msgtime FROM msg_user_info \tLEFT JOIN user_msg ON msg_user_info.lastusermsgid = user_msg._id";
            String[] args = null;
            if (!TextUtils.isEmpty(filter)) {
                sql += " WHERE msg_user_info.username LIKE ? OR msg_user_info.phone LIKE ? OR msg_user_info.depgroup LIKE ?";
                String pattern = "%" + filter + "%";
                args = new String[] { pattern, pattern, pattern };
            } else if (toUserId != 0) {
                sql += String.format(" WHERE msg_user_info.userid = %d ", toUserId);
            }
            sql = sql + " ORDER BY user_msg.msgtime DESC";
            cursor = db.rawQuery(sql, args);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ChatMsgUserInfo user = new ChatMsgUserInfo();
                    user.setUserId(cursor.getInt(cursor.getColumnIndex("userid")));
                    user.setLastMsgId(cursor.getLong(cursor.getColumnIndex("lastusermsgid")));
                    user.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unreadcount")));
                    user.setUserName(cursor.getString(cursor.getColumnIndex("username")));
                    user.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                    user.setDepGroup(cursor.getString(cursor.getColumnIndex("depgroup")));
                    user.setHead(cursor.getString(cursor.getColumnIndex("head")), headImageSize);
                    user.setContent(cursor.getBlob(cursor.getColumnIndex("content")));
                    user.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    user.setMsgTime(cursor.getLong(cursor.getColumnIndex("msgtime")));

                    users.add(user);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return true;
    }

    /**
     * Load messages for a user, in desc(by time) order, and mark them as read
     * 
     * @return -2: failure, 1: a full page loaded, -1: fewer messages than a page loaded
     */
    public final int loadMessagePage(String userId, List<UserChatMsg> result, int page, int pageSize) {
        int state = 1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (pageSize <= 0) {
            pageSize = 10;
        }
        db.beginTransaction();
        try {
            Cursor cursor = db.query("user_msg", new String[] { "_id", "senderid", "receiveid", "content", "type", "fileid", "msgtime", "msgid", "savefilename", "filelength", "voiceduration", "msgflag" }, "(senderid=? OR receiveid=?) ", new String[] { userId, userId }, null, null, "msgtime DESC LIMIT " + pageSize + " OFFSET " + page * pageSize);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        UserChatMsg message = new UserChatMsg();
                        message.setId(cursor.getLong(0));
                        message.setSenderId(cursor.getInt(1));
                        message.setReceiverId(cursor.getInt(2));
                        message.setContent(cursor.getBlob(3));
                        message.setType(cursor.getInt(4));
                        message.setFileId(cursor.getInt(5));
                        message.setTime(cursor.getLong(6));
                        message.setMsgId(cursor.getString(7));
                        message.setFilePath(cursor.getString(8));
                        message.setFileLen(cursor.getInt(9));
                        message.setVoiceDuration(cursor.getInt(10));
                        message.setMsgFlag(cursor.getInt(11));

                        markMessageRead(message.getId(), db);

                        ContentValues values = new ContentValues(1);
                        if (message.getMsgFlag() == UserChatMsg.MSG_FLAG_SENDING) {
                            values.put("msgflag", UserChatMsg.MSG_FLAG_SEND_FAILED);
                            db.update("user_msg", values, "_id=? AND msgflag = ?", new String[] { String.valueOf(message.getId()), String.valueOf(UserChatMsg.MSG_FLAG_SENDING) });
                            message.setMsgFlag(UserChatMsg.MSG_FLAG_SEND_FAILED);
                        }
                        result.add(message);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            updateUnreadCount(userId, db);
            db.setTransactionSuccessful();
            if (result.size() != pageSize) {
                state = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = -2;
        } finally {
            db.endTransaction();
        }
        return state;
    }

    /**
     * Mark all messages exchanged with a user as read and refresh the user's unread count
     * 
     * @return -2: failure, 1: successfully
     */
    public final int markAllRead(String fromUserId) {
        int state = 1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.query("user_msg", new String[] { "_id" }, "(senderid=? OR receiveid=?) ", new String[] { fromUserId, fromUserId }, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        markMessageRead(cursor.getLong(0), db);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            updateUnreadCount(fromUserId, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            state = -2;
        } finally {
            db.endTransaction();
        }
        return state;
    }

    /**
     * Update unread count in msg_user_info table
     * 
     * @param userId
     *            User to update
     * @param db
     *            Database to use
     */
    private void updateUnreadCount(String userId, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            try {
                cursor = db.rawQuery("SELECT COUNT(*) FROM user_msg WHERE (senderid=? OR receiveid=?)  AND msgflag=?", new String[] { userId, userId, String.valueOf(UserChatMsg.MSG_FLAG_UNREAD) });
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        saveUserInfo(userId, null, cursor.getInt(0), 0, db, true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Mark a message as read
     * 
     * @param msgDbId
     *            Message db id to mark read
     * @param db
     *            Database to use
     * @return Always true
     */
    private static boolean markMessageRead(long msgDbId, SQLiteDatabase db) {
        ContentValues values = new ContentValues(1);
        values.put("msgflag", UserChatMsg.MSG_FLAG_READ);
        // update not read message to already read
        db.update("user_msg", values, "_id=? AND msgflag = ?", new String[] { String.valueOf(msgDbId), String.valueOf(UserChatMsg.MSG_FLAG_UNREAD) });
        return true;
    }

    /**
     * Insert a message and set its db id
     * 
     * @param outgoing
     *            When true, the message id is neither stored nor checked and the sender's user info is left unchanged
     * @return True if inserted
     */
    public final boolean insertMessage(UserChatMsg msg, boolean outgoing) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("content", msg.getContentBytes());
            values.put("senderid", msg.getSenderId());
            values.put("receiveid", Long.valueOf(msg.getReceiverId()));
            values.put("type", msg.getType());
            values.put("fileid", msg.getFileId());
            values.put("msgflag", msg.getMsgFlag());
            values.put("msgtime", msg.getTime().getTime());
            values.put("savefilename", msg.getFilePath());
            values.put("filelength", msg.GetFileLen());
            values.put("voiceduration", msg.getVoiceDuration());

            if (!outgoing) {
                values.put("msgid", msg.getMsgId());
                Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM user_msg WHERE msgid = ?", new String[] { msg.getMsgId() });
                try {
                    if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                        values.clear();
                        throw new RuntimeException("Msg id :" + msg.getMsgId() + " duplicate!");
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
            // insert message record
            db.insert("user_msg", null, values);
            // get inserted message row id
            Cursor cursor = db.rawQuery("SELECT last_insert_rowid() FROM user_msg LIMIT 1", null);
            try {
                if (cursor.moveToFirst()) {
                    msg.setId(cursor.getLong(0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            if (!outgoing) {
                String userId = String.valueOf(msg.getSenderId());
                int unreadCount = getUnreadCount(userId);
                if (msg.getMsgFlag() == UserChatMsg.MSG_FLAG_UNREAD) {
                    unreadCount += 1;
                }
                long lastMsgId = findLastMessageId(userId, msg.getTime(), msg.getId());
                saveUserInfo(userId, msg.getSenderName(), unreadCount, lastMsgId, db, false);
            }

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.w("", e.getMessage());
            }
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Update a sent message and make it the receiver's last message
     * 
     * @return True if updated
     */
    public final boolean updateMessage(UserChatMsg msg) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("type", msg.getType());
            values.put("msgflag", msg.getMsgFlag());
            values.put("msgtime", msg.getTime().getTime());
            values.put("msgid", msg.getMsgId());

            if (!TextUtils.isEmpty(msg.getFilePath())) {
                values.put("savefilename", msg.getFilePath());
            }
            values.put("filelength", msg.GetFileLen());
            values.put("voiceduration", msg.getVoiceDuration());

            db.update("user_msg", values, "_id=?", new String[] { String.valueOf(msg.getId()) });
            String userId = "" + msg.getReceiverId();
            saveUserInfo(userId, msg.getReceiverName(), -1, msg.getId(), db, false);

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Update the saved file name, file length and voice duration of a message
     * 
     * @param fullSavePath
     *            Store the whole file path if true, else only the file name
     * @return True if updated
     */
    public final boolean updateMessageFileInfo(UserChatMsg msg, boolean fullSavePath) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();

            if (!TextUtils.isEmpty(msg.getFilePath())) {
                File saveFile = new File(msg.getFilePath());
                values.put("savefilename", fullSavePath ? msg.getFilePath() : saveFile.getName());
            }
            values.put("filelength", msg.GetFileLen());
            values.put("voiceduration", msg.getVoiceDuration());

            db.update("user_msg", values, "_id=?", new String[] { String.valueOf(msg.getId()) });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Save user info into database
     * 
     * @param userId
     *            Id of user to save
     * @param unreadCount
     *            Unread count of user to save, ignored if negative
     * @param lastMsgId
     *            Db id of the last message with the user, ignored unless positive
     * @param db
     *            Database to use
     * @param update
     *            Only update an existing user, never add one
     * @return True if modified
     */
    private static boolean saveUserInfo(String userId, String userName, int unreadCount, long lastMsgId, SQLiteDatabase db, boolean update) {
        Cursor cursor = null;
        boolean result = false;
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(userId)) {
            if (unreadCount >= 0) {
                values.put("unreadcount", unreadCount);
            }
            if (!TextUtils.isEmpty(userName)) {
                values.put("username", userName);
            }
            if (lastMsgId > 0) {
                values.put("lastusermsgid", lastMsgId);
            }
            if (values.size() > 0) {
                try {
                    cursor = db.rawQuery("SELECT * FROM msg_user_info WHERE userid = ?", new String[] { userId });
                    if (cursor != null && cursor.getCount() > 0) {
                        db.update("msg_user_info", values, "userid=?", new String[] { userId });
                        result = true;
                    } else if (!update) {
                        values.put("userid", Long.parseLong(userId));
                        db.replace("msg_user_info", null, values);
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Update a chat user info, do nothing if user does not exists
     * 
     * @param userId
     *            User id to update
     * @param userName
     *            User name to update
     * @return False if the user id is empty
     */
    public final boolean updateUserInfo(String userId, String userName, String phone, String depGroup, String head) {
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(userName)) {
            values.put("username", userName);
        }
        if (!TextUtils.isEmpty(phone)) {
            values.put("phone", phone);
        }
        if (!TextUtils.isEmpty(depGroup)) {
            values.put("depgroup", depGroup);
        }
        if (!TextUtils.isEmpty(head)) {
            values.put("head", head);
        }

        if (values.size() > 0) {
            db.update("msg_user_info", values, "userid=?", new String[] { userId });
        }
        return true;
    }

    /**
     * Update a chat user info, adding a user with a generated negative id if userId is 0
     * 
     * @param userId
     *            User id to update
     * @param userName
     *            User name to update
     * @return Id of the user, 0 if adding a user failed
     */
    public final long upsertUserInfo(long userId, String userName, String depGroup) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            // generate a user id
            if (userId == 0) {
                // use a negative id below the existing ones to avoid conflict
                Cursor cursor = db.rawQuery("SELECT MIN(userid)  FROM msg_user_info", null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            long newId = cursor.getLong(0);
                            if (newId >= 0) {
                                newId = -1;
                            } else {
                                newId -= 1;
                            }
                            if (!saveUserInfo(String.valueOf(newId), null, 0, -1, db, false)) {
                                Log.e("ChatDbHandler", "Add fsend id failed!");
                                return 0;
                            }
                            userId = newId;
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            // update user info
            try {
                ContentValues values = new ContentValues();
                if (!TextUtils.isEmpty(userName)) {
                    values.put("username", userName);
                }
                if (!TextUtils.isEmpty(depGroup)) {
                    values.put("depgroup", depGroup);
                }

                if (values.size() > 0) {
                    db.update("msg_user_info", values, "userid=?", new String[] { String.valueOf(userId) });
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return userId;
    }

    /**
     * Find the db id of the latest message with a user if it is newer than the given time
     * 
     * @return The found id, else lastMsgId
     */
    private long findLastMessageId(String fromUserId, Date time, long lastMsgId) {
        Cursor cursor = dbHelper.getReadableDatabase().query("user_msg", new String[] { "_id", "msgtime" }, "(senderid=? OR receiveid=?) ", new String[] { fromUserId, fromUserId }, null, null, "msgtime DESC ", "1");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && time != null && cursor.getLong(1) > time.getTime()) {
                    lastMsgId = cursor.getLong(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return lastMsgId;
    }

    /**
     * Get unread messages count of a user
     * 
     * @param userId
     *            Id of user to get unread count
     * @return Unread messages count of specified user
     */
    public final int getUnreadCount(String userId) {
        Cursor cursor = dbHelper.getReadableDatabase().query("msg_user_info", new String[] { "unreadcount" }, "userid=?", new String[] { userId }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Remove a chat user, and all message linked with the user
     * 
     * @param userId
     *            User to remove
     */
    public final boolean deleteUser(String userId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            Cursor msgCursor = db.query("user_msg", new String[] { "type", "savefilename", "_id" }, "(senderid=? OR receiveid=?) ", new String[] { userId, userId }, null, null, null);
            try {
                if (msgCursor != null && msgCursor.moveToFirst()) {
                    do {
                        msgCursor.getInt(0);
                        String messageFilePath = msgCursor.getString(1);
                        long messageDbId = msgCursor.getLong(2);
                        deleteMessageRow(messageFilePath, messageDbId, db);
                    } while (msgCursor.moveToNext());
                }
            } finally {
                if (msgCursor != null) {
                    msgCursor.close();
                    msgCursor = null;
                }
            }
            
            db.delete("msg_user_info", "userid=?", new String[] { userId });
            db.setTransactionSuccessful();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return false;
    }

    /**
     * Delete a message row, and its saved file if it lies under the temp path
     * 
     * @return Always true
     */
    private static boolean deleteMessageRow(String savedFileName, long dbId, SQLiteDatabase db) {
        try {
            db.delete("user_msg", "_id=?", new String[] { String.valueOf(dbId) });
            if (!TextUtils.isEmpty(savedFileName) && savedFileName.startsWith(StoragePaths.getTempPath())) {
                File file = new File(savedFileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Delete a message and related files, refresh user info
     * 
     * @return False on failure
     */
    public final boolean deleteMessageAndRefresh(String fromUserId, long dbId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor msgCursor = null;
        try {
            msgCursor = db.query("user_msg", new String[] { "type", "savefilename", "senderid", "receiveid" }, "(_id=?) ", new String[] { String.valueOf(dbId) }, null, null, null);
            if (msgCursor != null && msgCursor.moveToFirst()) {
                do {
                    String senderId = null;
                    if (msgCursor.getString(2).equals(fromUserId)) {
                        senderId = msgCursor.getString(3);
                    } else {
                        senderId = msgCursor.getString(2);
                    }
                    msgCursor.getInt(0);
                    String messageFilePath = msgCursor.getString(1);
                    deleteMessageRow(messageFilePath, dbId, db);
                    //刚删了一条消息，更新用户列表表中的最近消息id
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery("SELECT MAX(_id)  FROM user_msg WHERE (senderid=? OR receiveid = ?)", new String[] { senderId, senderId });
                        long lastDbId = 0;
                        if (cursor != null && cursor.moveToFirst()) {
                            lastDbId = cursor.getLong(0);
                        }
                        ContentValues values = new ContentValues();
                        values.put("lastusermsgid", lastDbId);
                        db.update("msg_user_info", values, "userid = ?", new String[] { senderId });
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                } while (msgCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (msgCursor != null) {
                msgCursor.close();
                msgCursor = null;
            }
        }
        return true;
    }

    /**
     * Detect if there are users have unread messages
     * 
     * @return True if there are unread users
     */
    public final boolean hasUnreadUsers() {
        boolean result = false;
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM msg_user_info WHERE unreadcount>0", null);
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    /**
     * Clear whole database
     */
    public final void clearAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete("msg_user_info", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.delete("user_msg", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
