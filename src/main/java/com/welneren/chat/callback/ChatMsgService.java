/*
 * Sends, receives and stores chat messages for the logged-in user, keeping one local database for
 * that user and cached ones for other user ids. start() creates the service thread, both HTTP
 * clients and the listener and download maps, and setCurrentUser() then opens the main store; most
 * other calls need both to have run. Incoming messages, whether from polling or fetched by push id
 * through the Detail endpoint, go through handleMessageResponse into MsgReceiveTask runnables.
 * Each task saves its message, notifies matching listeners, starts attachment downloads and
 * broadcasts NEW_MSG. Outgoing messages may be compressed and uploaded for a file id, then posted
 * to Write, and the reply marks the stored row read or send-failed.
 */
package com.welneren.chat.callback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.welneren.app.TextFailureJsonHandler;
import com.welneren.app.util.AsyncTaskBase;
import com.welneren.app.util.FileUtils;
import com.welneren.chat.database.ChatDbHandler;
import com.welneren.chat.entity.ChatMsgUserInfo;
import com.welneren.chat.entity.UserChatMsg;
import com.welneren.chat.util.FileLogger;
import com.welneren.chat.util.StoragePaths;
import com.welneren.chat.util.TaskExecutor;
import com.welneren.project_jsnh.entity.ContactBaseUtils;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.IContactBase;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.util.ApiUrls;
import com.pt.app.AppFileManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public final class ChatMsgService implements ChatController 
{
	/**
	 * Names worker threads "ReceiveMsgTask #1", "#2" and so on; the atomic counter keeps names
	 * distinct even when threads are created concurrently.
	 */
	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() 
	{
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public final Thread newThread(Runnable r) 
        {
        	return new Thread(r, "ReceiveMsgTask #" + threadNumber.getAndIncrement());
        }
    };
    /**
     * Static, so every instance shares these two worker threads. destroy() never shuts them down.
     */
    private static final ExecutorService RECEIVE_POOL
            = Executors.newFixedThreadPool(2, THREAD_FACTORY);

	/**
	 * Main database of the current user: null until setCurrentUser, closed and nulled by
	 * destroy().
	 */
	protected ChatDbHandler store;
	/**
	 * Handlers for user ids other than the current user, filled lazily by getStore; created in
	 * start() and closed, cleared and nulled in destroy().
	 */
	private HashMap<String, ChatDbHandler> userStores;
	
	private Context context;
	private UserInfo currentUser;
	/**
	 * Keyed by each listener's hashCode, so a second listener with an equal hashCode replaces the
	 * first in the map.
	 */
	private SparseArray<ChatMsgListener> listeners;
	/**
	 * Running attachment downloads, keyed as in downloadAttachment; an entry blocks a second
	 * download of the same message until onPostExecute removes it.
	 */
	private SparseArray<DownloadTask> downloadTasks;
	/**
	 * Bound to the looper of the thread that calls start(); MsgReceiveTask posts listener
	 * callbacks through it.
	 */
	private Handler mainHandler;
	
	/**
	 * Runs pollRunnable on serviceThread's looper, off the caller's thread.
	 */
	private Handler serviceHandler; 
	private HandlerThread serviceThread; 
	
	/**
	 * Used for polling, file upload and message sending.
	 */
	private AsyncHttpClient httpRequester;
	/**
	 * Used only for push detail requests, with its own timeouts and the shared receive pool.
	 */
	private AsyncHttpClient asyncClient;
	/**
	 * Queued on serviceHandler by setReady(false) and removed again by any setReady call or by
	 * destroy().
	 */
	private Runnable pollRunnable = new Runnable()
	{
		@Override
		public final void run() 
		{
			pollMessages();
		}
	};
	/**
	 * Results of a poll carry no source id. Failures are ignored. onFinish() calls setReady(true),
	 * which only cancels a queued poll.
	 */
	protected JsonHttpResponseHandler responseHandler = new TextFailureJsonHandler() 
	{
		@Override
		public final void onSuccess(int statusCode, Header[] headers, JSONObject response) 
		{
			handleMessageResponse(response, null);
		}

		@Override
		public final void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) 
		{
			// Nothing to do.
		}

		@Override
		public final void onFinish() 
		{
			setReady(true);
		}
	};
	
	/**
	 * The thread and both clients are only created when missing, but the listener map, download
	 * map, main handler and user-store cache are replaced on every call, so listeners registered
	 * before a repeated start() are no longer held.
	 */
	@Override
	public final void start(Context ctx)
	{
		context = ctx;
		if(serviceThread == null)
		{
			serviceThread = new HandlerThread("ChatMsgServiceThread");
			serviceThread.start();
			serviceHandler = new Handler(serviceThread.getLooper());
		}
		
		if(httpRequester == null)
			httpRequester = new AsyncHttpClient();
		
		if(asyncClient == null)
		{
			asyncClient = new AsyncHttpClient();
			
			// 20 * 1000 ms gives 20-second connect and response timeouts.
			asyncClient.setConnectTimeout(20 * 1000);
			asyncClient.setResponseTimeout(20 * 1000);
			// Routes this client's requests through the shared two-thread pool, so at most two
			// detail requests run at a time.
			asyncClient.setThreadPool(RECEIVE_POOL);
		}
		
		listeners = new SparseArray<ChatMsgListener>();
		downloadTasks = new SparseArray<DownloadTask>();
		mainHandler = new Handler();
        userStores = new HashMap<String, ChatDbHandler>();
	}

	/**
	 * Releases stores first, then network clients, then the service thread and listeners. Most
	 * fields are nulled, so after this call methods that use them, such as getStore or
	 * addListener, need start() and setCurrentUser() again.
	 */
	@Override
	public final void destroy() 
	{
		if(store != null)
		{
			store.close();
			store = null;
		}
		if(userStores != null)
		{
			Iterator<ChatDbHandler> hanlders = userStores.values().iterator();
			if(hanlders != null)
			{
				while(hanlders.hasNext())
				{
					hanlders.next().close();
				}
			}
			userStores.clear();
			userStores = null;
		}
		
		if(httpRequester != null)
		{
			httpRequester.getHttpClient().getConnectionManager().shutdown();
			httpRequester = null;
		}
		
		if(asyncClient != null)
		{
			// Passing true interrupts requests already in flight as well as queued ones before the
			// connection manager is shut down.
			asyncClient.cancelAllRequests(true);
			asyncClient.getHttpClient().getConnectionManager().shutdown();
			asyncClient = null;
		}
		if(serviceThread != null)
		{
			// Drops a queued poll before the looper quits; nulling the thread field lets a later
			// start() build a fresh thread.
			serviceHandler.removeCallbacks(pollRunnable);
			serviceThread.quit();
			serviceThread = null;
			serviceHandler = null;
		}
		if(listeners != null)
		{
			listeners.clear();
			listeners = null;
		}
		mainHandler = null;
	}
	
	/**
	 * Setting the package limits delivery to receivers inside this app.
	 */
	public final void sendBroadcastIntent(Intent intent)
	{
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
	
	@Override
	public final int setCurrentUser(UserInfo user) 
	{
		currentUser = user;
		
		// Storage paths are initialised from the application context before the log directory is
		// read from them.
		StoragePaths.init(context.getApplicationContext());
        AppFileManager.getInstance().setLogDirectory(new File(StoragePaths.getLogPath()));
        
		// Only the first call opens the main store. Later calls reuse it until destroy() closes
		// it.
		if(store == null)
			store = new ChatDbHandler(context.getApplicationContext(), user.id);
		
		// The return value is 0 on every path.
		return 0;
	}
	
	@Override
	public final UserInfo getCurrentUser()
	{
		return currentUser;
	}
	
	/**
	 * Every call first removes a queued poll. Only false queues a new one, so two quick
	 * setReady(false) calls still leave a single poll pending, and setReady(true) only cancels.
	 */
	@Override
	public final void setReady(boolean ready) 
	{
		if(serviceHandler != null)
			serviceHandler.removeCallbacks(pollRunnable);
		if(!ready && serviceHandler != null)
			serviceHandler.post(pollRunnable);
	}
	
	/**
	 * Needs setCurrentUser and start() to have run, since it reads currentUser and httpRequester.
	 * The timestamp is read once so the hashed password and the sent timestamp come from the same
	 * value. The request asks for up to 200 messages starting at 0, and the reply goes to
	 * responseHandler.
	 */
	protected final void pollMessages() 
	{
        RequestParams params = new RequestParams();

        final String tempKey = currentUser.getTimeStamp();
        params.put("username", currentUser.getLoginUserName());
        params.put("password", currentUser.getMd5Password(tempKey));
        params.put("timestamp", tempKey);
        params.put("userid", currentUser.id);
        params.put("start", "0");
        params.put("take", "200");
        
        httpRequester.post(ApiUrls.messageApiUrl + "Message", params, responseHandler);
    }
	
	/**
	 * Accepts only replies with result 0 and a messages field, which may be an array or a single
	 * object; each message becomes one MsgReceiveTask. For example {"result":0,"messages":[a,b]}
	 * starts two tasks, while {"result":3} logs 3. A reply without result makes getInt throw in
	 * the else branch, and the JSONException handler logs it. sourceMsgId is null for polled
	 * messages.
	 */
	protected final void handleMessageResponse(JSONObject response, String sourceMsgId) 
	{
		try 
        {
        	if (response.has("result") && 0 == response.getInt("result") && response.has("messages"))
            {
                Object messages = response.get("messages");
                if (messages instanceof JSONArray)
                {
                    // Multiple messages
                    JSONArray messageArray = (JSONArray) messages;
                    for (int i = 0; i < messageArray.length(); i++) 
                    {
                        JSONObject m = messageArray.getJSONObject(i);
                        UserChatMsg msg = new UserChatMsg(m);
                        Log.d("ChatMsgService", m.toString());
                        // Saving and listener dispatch run on TaskExecutor, not on the HTTP
                        // callback thread.
                        TaskExecutor.execute(new MsgReceiveTask(this, msg, sourceMsgId));
                    }
                }
                else if (messages instanceof JSONObject)
                {
                    // Single message
                    JSONObject m = (JSONObject) messages;
                    UserChatMsg msg = new UserChatMsg(m);
                    Log.d("ChatMsgService", m.toString());
                    TaskExecutor.execute(new MsgReceiveTask(this, msg, sourceMsgId));
                }
            }
            else
            {
            	FileLogger.writeLog(String.format("已收到消息 %s 返回错误，返回值：%d", sourceMsgId, response.getInt("result")));
            }
        }
        catch(JSONException ex)
        {
        	ex.printStackTrace();
        	FileLogger.writeLog(String.format("已收到消息 %s 解析出错，异常信息：%s", sourceMsgId, ex.getMessage()));
        }
    }
	
	@Override
	public final void addListener(ChatMsgListener listener)
	{
		// Requires start() to have run, since the map is created there and nulled by destroy().
		listeners.append(listener.hashCode(), listener);
	}
	
	@Override
	public final void removeListener(ChatMsgListener listener)
	{
		listeners.remove(listener.hashCode());
	}
	
	/**
	 * Returns 0 when the main store loaded the users, and -1 when there is no store yet or the
	 * load fails.
	 */
	@Override
	public final int queryChatUsers(String filter, List<ChatMsgUserInfo> destationList) {
		if (null != store
			&& store.loadUserInfos(destationList, filter, 0))
		{
			return 0;
		}
		
		return -1;
	}

	@Override
	public final int loadMessages(String whichUser, String chatId, List<UserChatMsg> destationList, int position, int pageSize)
	{
		// The position becomes a page index by integer division: position 45 with pageSize 20
		// reads page 2. A pageSize of 0 throws ArithmeticException.
		return getStore(whichUser).loadMessagePage(chatId, destationList, position / pageSize, pageSize);
	}

	@Override
	public final int markAllRead(String whichUser, String chatId) 
	{
		final ChatDbHandler db = getStore(whichUser);
		int count = db.markAllRead(chatId);
		
		// The broadcast goes out only when count is -1 or more, no unread messages remain for the
		// chat, and whichUser is the current user. For example count 3 with zero unread for the
		// current user sends NEW_MSG with extra_key_read set; a null whichUser reads the main
		// store but never broadcasts.
		if(count >= -1 && db.getUnreadCount(chatId) <= 0 && currentUser.id.equals(whichUser))
        {
        	Intent intent = new Intent("com.welneren.NEW_MSG");
            intent.putExtra("extra_key_read", true);
            sendBroadcastIntent(intent);
        }
        
        return count;
	}
	
	/**
	 * A message with sender 0 gets the current user's id, which throws NumberFormatException if
	 * that id is not numeric and returns false. With no receivers nothing is stored and the result
	 * is false. Otherwise the row is inserted first, then an attachment goes through upload only
	 * if its file exists, and text is posted directly. True means the request was queued, not
	 * delivered; a missing attachment file leaves the inserted row and returns false.
	 */
	@Override
	public final boolean saveMessage(UserChatMsg msg, String... receiveIds) 
	{
		boolean isSuccess = false;
		try 
		{
			if(msg.getSenderId() == 0)
				msg.setSenderId(Integer.parseInt(currentUser.id));
			msg.setReceiveIdsForSend(receiveIds);
			if(!TextUtils.isEmpty(msg.getReceiveIdsForSend()))
			{
				Log.d("sendChatMsg", "start:" + msg.toString());
				if(saveMsg(0, msg))
				{
	                if (!TextUtils.isEmpty(msg.getFilePath()) && msg.getType() > 0)
	                {
	                	File file = new File(msg.getFilePath());
	                	if(file.exists())
	                		isSuccess = uploadAndSend(msg);
	                }  
	                else
	                {
	                	sendToServer(msg);
	                	isSuccess = true;
	                }
				}
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
		return isSuccess;
	}
	
	/**
	 * Resends without inserting a row. An attachment with a file id above 0 is already on the
	 * server, so it skips the upload and only posts the message.
	 */
	@Override
	public final boolean sendMessage(UserChatMsg msg)
	{
		boolean isSuccess = false;
		try 
		{
			if(msg.getSenderId() == 0)
				msg.setSenderId(Integer.parseInt(currentUser.id));
			Log.d("sendChatMsg", "restart:" + msg.toString());
            if (!TextUtils.isEmpty(msg.getFilePath()) && msg.getType() > 0 && msg.getFileId() <= 0)
            {
            	File file = new File(msg.getFilePath());
            	if(file.exists())
            		isSuccess = uploadAndSend(msg);
            }    
            else
            {
            	sendToServer(msg);
            	isSuccess = true;
            }
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
		return isSuccess;
	}
	
	/**
	 * Always returns true at once; the work continues in TaskExecutor. In the background an image
	 * is compressed into a jpg named from the original path's hashCode, and the stored row gets
	 * the new path and length. The post-execute step uploads whichever path is current, the
	 * original one when compression fails or the type is not an image.
	 */
	private boolean uploadAndSend(final UserChatMsg msg)
	{
		TaskExecutor.executeTask(new TaskExecutor.MainThreadTask()
		{
			String filePath;
			
			@Override
			public final void doInBackground()
			{
				filePath = msg.getFilePath();
				if(msg.getType() == UserChatMsg.MSG_TYPE_IMAGE)
				{
					// 压缩图片并储存到坏境目录。
					String newFile = StoragePaths.createFileName("send_img_tmp" + filePath.hashCode(), "jpg");
					if (FileUtils.compressImage(filePath, newFile, filePath.startsWith(StoragePaths.getTempPath())))
                    {
						msg.setFilePath(newFile);
						File file = new File(newFile);
						msg.setFileLen((int) file.length());
						final ChatDbHandler db = getStore(msg.getRealSenderId());
						if(db != null)
                    		db.updateMessageFileInfo(msg, true);
						filePath = newFile;
                    }
				}
			}
			
			@Override
			public final void onPostExecute()
			{
				final File file = new File(filePath);
                uploadFile(file, msg);
			}
		});
		
		return true;
	}
	
	/**
	 * Posts the file with fresh credentials; on result 0 with an id, the file id is stored on the
	 * message and the message is posted. Any other reply, a failed request, or a
	 * FileNotFoundException from attaching the file refreshes the sink and marks the row
	 * send-failed. Returns true once the upload is queued. A JSONException in the reply is only
	 * printed, so the row keeps its state.
	 */
	protected final boolean uploadFile(final File file, final UserChatMsg msg)
	{
		boolean isSuccess;
		try 
        {
            RequestParams params = new RequestParams();

            final String tempKey = currentUser.getTimeStamp();
            params.put("username", currentUser.getLoginUserName());
            params.put("password", currentUser.getMd5Password(tempKey));
            params.put("timestamp", tempKey);
            
            params.put("userid", currentUser.id);
            params.put("introduce", "");
            params.put("type", msg.getServerType());
            // Voice duration is sent as text; 0 or less sends an empty string.
            params.put("length", (msg.getVoiceDuration() <= 0 ? "" : msg.getVoiceDuration() + ""));
            params.put("uploadfile", file);
            
            httpRequester.post(ApiUrls.fileApiUrl + "Set", params, new TextFailureJsonHandler()
            {	
            	@Override
            	public final void onSuccess(int statusCode, Header[] headers, JSONObject response)
            	{
            		// Handle the file save response.
            		try
            		{
            			if (response.has("result") && response.has("id") && 0 == response.getInt("result"))
                        {
                        	msg.setFileId(response.getInt("id"));
                        	sendToServer(msg);
                        }
                        else
                        {
                        	// An unexpected reply takes the failure path, so the message is marked
                        	// failed like a network error.
                        	onFailure(statusCode, headers, "", null);
                        }
            		}
            		catch (JSONException e)
            		{
            			e.printStackTrace();
            		}
            	}
            	
            	@Override
    			public final void onFailure(int statusCode, Header[] headers, String s, Throwable throwable)
            	{
            		if(msg.getMsgSendSink() != null)
                		msg.getMsgSendSink().onRefresh();
                	saveMsg(2, msg);
    			}
            });
            
            isSuccess = true;
        }
        catch (FileNotFoundException e)
        {
        	if(msg.getMsgSendSink() != null)
        		msg.getMsgSendSink().onRefresh();
        	saveMsg(2, msg);
        	
            isSuccess = false;
        }
        
        return isSuccess;
	}
	
	/**
	 * Only typed messages with a server file id and no local path start a download. The key hashes
	 * the id, or receiver plus id when a receiver is set: id 57 with receiver "12" hashes "1257".
	 * A key already in downloadTasks skips the call, so one message downloads once at a time.
	 */
	@Override
	public final void downloadAttachment(UserChatMsg msg)
	{
		if(msg.getType() > 0)
		{
			int key = (msg.getId() + "").hashCode();
			if(!TextUtils.isEmpty(msg.getRealReceiverId()))
				key = ((msg.getRealReceiverId() + msg.getId()).hashCode());
			
			if (downloadTasks.indexOfKey(key) < 0
                && msg.getFileId() > 0 && TextUtils.isEmpty(msg.getFilePath()))
            {
                // 下载附件
                DownloadTask task = new DownloadTask();
                downloadTasks.append(key, task);
                task.execute(new UserChatMsg[] { msg });
            }
		}
	}
	
	/**
	 * An empty content is sent as "", and a file id of 0 as "". For attachments the length is read
	 * from the file before posting. The reply decides the outcome: a non-zero result, e.g.
	 * {"result":5}, goes to onFailure with "Result:5" and marks the row failed. A reply without
	 * result counts as success, merges the first returned message into msg, and flags the row
	 * read.
	 */
	private void sendToServer(final UserChatMsg msg) 
    {
        RequestParams params = new RequestParams();

        final String tempKey = currentUser.getTimeStamp();
        params.put("username", currentUser.getLoginUserName());
        params.put("password", currentUser.getMd5Password(tempKey));
        params.put("timestamp", tempKey);
        params.put("userid", msg.getSenderId() + "");
        
        params.put("content", (TextUtils.isEmpty(msg.getContent()) ? "" : msg.getContent()));
        
        params.put("receiversid", msg.getReceiveIdsForSend());
        params.put("fileid", (msg.getFileId() == 0 ? "" : msg.getFileId() + ""));
        
        if (msg.getType() > 0)
        {
            File file = new File(msg.getFilePath());
            msg.setFileLen((int) file.length());
            if (msg.getType() == UserChatMsg.MSG_TYPE_VOICE)
            {
            	// 语音文件保存到语音目录。
            	file.renameTo(new File(StoragePaths.getVoicePath(msg.getSenderId() + ""), file.getName()));
            	msg.setFilePath(file.getName());
            }
        }
        
        httpRequester.post(ApiUrls.messageApiUrl + "Write", params, new TextFailureJsonHandler()
        {
        	@Override
        	public final void onSuccess(int statusCode, Header[] headers, JSONObject response)
        	{
        		Log.d("sendChatMsg", "end:" + response.toString());
        		// Handle the message send response.
				try 
				{
					if (response.has("result") && 0 != response.getInt("result"))
	                {
						onFailure(statusCode, headers, "Result:" + response.getInt("result"), null);
	                }    
					else
					{
						if (response.has("messages")) 
			            {
			                JSONArray messages = response.getJSONArray("messages");
			                if(messages != null && messages.length() > 0)
			                {
			                	JSONObject m = messages.getJSONObject(0);
			                	msg.unformatFrom(m);
			                }
			            }
						if(msg.getMsgSendSink() != null) 
		        		{
			        		msg.getMsgSendSink().onRefresh();
			        	}
			        	else
			        	{
			        		Log.e("sendChatMsg", "sink is null!");
			        	}
			        	
			        	// State 1 makes saveMsg set the read flag and update the row the server
			        	// has confirmed.
			        	saveMsg(1, msg);
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
        	};
        	
        	@Override
			public final void onFailure(int statusCode, Header[] headers, String s, Throwable throwable)
        	{
        		if(msg.getMsgSendSink() != null)
            		msg.getMsgSendSink().onRefresh();
        		
        		Log.e("sendChatMsg", "end failed," + s);
        		saveMsg(2, msg);
			}
        });
    }
	
	/**
	 * Picks the store by real sender id, null meaning the main store. State 0 inserts the row; 1
	 * updates it with the read flag, and any other value updates it with the send-failed flag.
	 */
	protected final boolean saveMsg(int sendState, UserChatMsg msg)
    {
		ChatDbHandler db = getStore(msg.getRealSenderId());
    	boolean isSuccess = false;
        if (0 == sendState)
        {
        	isSuccess = db.insertMessage(msg, true);
        }
        else
        {
        	msg.setMsgFlag(1 == sendState ? UserChatMsg.MSG_FLAG_READ : UserChatMsg.MSG_FLAG_SEND_FAILED);
        	isSuccess = db.updateMessage(msg);
        }
        
        return isSuccess;
    }
	
	/**
	 * 0 stores the message as unread and any other value as read, in the store chosen by the real
	 * receiver id.
	 */
	protected final boolean saveReceivedMsg(int readState, UserChatMsg msg)
    {
		if(0 == readState)
			msg.setMsgFlag(UserChatMsg.MSG_FLAG_UNREAD);
		else
			msg.setMsgFlag(UserChatMsg.MSG_FLAG_READ);
		return this.getStore(msg.getRealReceiverId()).insertMessage(msg, false);
    }
	
	@Override
	public final boolean deleteChat(String userId)
	{
		// Always deletes from the main store, whatever store userId would map to, and broadcasts
		// NEW_MSG with the read extra only after a successful delete.
		if(store.deleteUser(userId))
		{
			Intent intent = new Intent("com.welneren.NEW_MSG");
            intent.putExtra("extra_key_read", true);
            sendBroadcastIntent(intent);
            return true;
		}
		
		return false;
	}
	
	@Override
	public final boolean deleteMessage(String whichUser, long msgId)
	{
		return getStore(whichUser).deleteMessageAndRefresh(currentUser.id, msgId);
	}
	
	@Override
	public final void syncContact(ContactEntity userInfo)
	{
		// The main store is used directly, so this and the calls below throw NullPointerException
		// before setCurrentUser has run.
		store.updateUserInfo(userInfo.get_id(), userInfo.getName(), userInfo.getNumber(), userInfo.getSimpleGroups(), userInfo.getPhotoFileId());
	}
	
	@Override
	public final long createGroupChat(long groupId, String groupName, List<IContactBase> members)
	{
		// Members are stored as one JSON string with the group row; the result of the upsert is
		// returned as is.
		return store.upsertUserInfo(groupId, groupName, ContactBaseUtils.toJsonString(members));
	}
	
	@Override
	public final boolean hasUnreadUsers() 
	{
		return store.hasUnreadUsers();
	}
	
	/**
	 * Empties four folders: the user's received files, the shared temp folder, and the user's
	 * image and voice folders.
	 */
	@Override
	public final void clearCaches() 
	{
		// clear登陆用户文件夹下的缓存文件（文件、图片、语音），用户此前保存的文件不做删除。
		deleteRecursively(new File(StoragePaths.getFileReceivePath(currentUser.id)));
		// Each path getter is called again after its delete and its result is discarded, so
		// anything it does to the folder happens after the deletion.
		StoragePaths.getFileReceivePath(currentUser.id);
		
		deleteRecursively(new File(StoragePaths.getTempPath()));
		StoragePaths.getTempPath();
		
		deleteRecursively(new File(StoragePaths.getImagePath(currentUser.id)));
		StoragePaths.getImagePath(currentUser.id);
		deleteRecursively(new File(StoragePaths.getVoicePath(currentUser.id)));
		StoragePaths.getVoicePath(currentUser.id);
	}
	
	@Override
	public final void clearHistory() 
	{
		store.clearAll();
	}
	
	/**
	 * Depth-first: a file is deleted, an empty or unlistable folder is deleted, and otherwise
	 * every child goes first, then the folder. A path that does not exist is left alone, and
	 * failed deletes are not reported.
	 */
	private void deleteRecursively(File filePath)
	{
		if(filePath.isFile())
		{
			filePath.delete();
			return;
		}
		else if(filePath.isDirectory())
		{
			File[] files = filePath.listFiles();
			if(files == null || files.length == 0)
			{
				filePath.delete();
				return;
			}
			
			for(int i = 0; i < files.length; i++)
			{
				deleteRecursively(files[i]);
			}
			
			filePath.delete();
		}
	}
	
	/**
	 * Sends one Detail request per id through asyncClient; with no current user each id is skipped
	 * without logging. The id travels in its DetailCallback so every log line names it.
	 */
	@Override
	public final void handlePushMessages(String... sourceMsgIds)
	{
		for (String sourceMsgId : sourceMsgIds)
		{
			if (currentUser != null)
			{
				// 通过推送信息Id获取真正的消息。
				
				FileLogger.writeLog("通过推送信息Id: " + sourceMsgId + " 请求实际消息...");

				RequestParams params = new RequestParams();

				final String tempKey = currentUser.getTimeStamp();
				params.put("username", currentUser.getLoginUserName());
				params.put("password", currentUser.getMd5Password(tempKey));
				params.put("timestamp", tempKey);
				params.put("userid", currentUser.id);
				
				params.put("id", sourceMsgId);

				// The null first argument is the Context, so the request is tied to none;
				// destroy() still cancels it through cancelAllRequests.
				asyncClient.post(null, ApiUrls.messageApiUrl + "Detail",
						params, new DetailCallback(sourceMsgId));
			}
		}
	}

	/**
	 * A null id or the current user's id returns the main store. That store stays null until
	 * setCurrentUser runs. Any other id gets a handler that is opened once and cached.
	 * Requires currentUser and userStores, so start() and setCurrentUser() must come first.
	 */
	protected final ChatDbHandler getStore(String userId)
	{
		if(userId == null || userId.equals(currentUser.id))
			return store;
		ChatDbHandler db;
		
		if(userStores.containsKey(userId))
		{
			db = userStores.get(userId);
		}
		else
		{
			db = new ChatDbHandler(context, userId);
			userStores.put(userId, db);
		}
		
		return db;
	}
	
	/**
	 * Holds the message set by downloadFile so onPostExecute can notify listeners and rebuild the
	 * task key.
	 */
	protected final class DownloadTask
		extends AsyncTaskBase
	{
		protected UserChatMsg msg;
		
		@Override
        protected final Object doInBackground(Object... params) 
        {
            // The cast only succeeds when the caller passes a UserChatMsg[] itself, as
            // downloadAttachment does.
            return downloadFile((UserChatMsg[]) params);
        }
		@Override
        protected final void onPostExecute(Object result) 
        {
			// Only the first open chat whose id matches the sender gets onAttachmentDownloaded. The task
			// entry is always removed, even after a failed download, so the attachment can be
			// requested again.
			if(listeners == null)
				return;
			for (int i = 0; i < listeners.size(); i++)
			{
				ChatMsgListener listener = listeners.valueAt(i);
				String chatId = listener.getChatId();
				
				if(listener != null && !TextUtils.isEmpty(chatId) && chatId.equals(msg.getSenderId() + ""))
				{
					listener.onAttachmentDownloaded(msg);
					break;
				}
			}
			
	        // Rebuilds the key the same way downloadAttachment did, so the matching entry is
	        // removed.
	        int key = (msg.getId() + "").hashCode();
	        if(!TextUtils.isEmpty(msg.getRealReceiverId()))
				key = ((msg.getRealReceiverId() + msg.getId()).hashCode());
            downloadTasks.remove(key);
            msg = null;
        }
        
        /**
         * Saves into a temporary "receive_" file whose extension comes from the content's last
         * dot: "report.pdf" gives "pdf", and content without a dot keeps "0". On IOException it
         * returns false and leaves the message unchanged. Otherwise the name and length are
         * stored, the file moves into the real receiver's image, voice or file folder, and that
         * receiver's store records the info.
         */
        private Boolean downloadFile(UserChatMsg... values)
        {
            if (null == values || values.length == 0)
            {
                return false;
            }

            msg = values[0]; // 获取要处理的消息
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            FileOutputStream fos = null;
            File saveFile = null;
            HttpURLConnection conn = null;

            try
            {
            	saveFile = new File(StoragePaths.createFileName("receive_" + msg.hashCode(), "0"));
            	
            	if(!TextUtils.isEmpty(msg.getContent()))
            	{
            		String fileName = msg.getContent();
                	int lastPoint = fileName.lastIndexOf(".");
                	if(lastPoint >= 0)
                		saveFile = new File(StoragePaths.createFileName("receive_" + msg.hashCode(), fileName.substring(lastPoint + 1)));
            	}
            	
                fos = new FileOutputStream(saveFile);
                URL url = new URL(ApiUrls.fileApiUrl + "Get?id=" + msg.getFileId());
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(20 * 1000);
                conn.setReadTimeout(20 * 1000);
                in = new BufferedInputStream(conn.getInputStream(), 8 * 1024);
                out = new BufferedOutputStream(fos, 8 * 1024);
                
                int b;
                // Single-byte reads and writes go through the 8 KB buffers, so the stream is read
                // in chunks, not byte by byte.
                while ((b = in.read()) != -1) 
                {
                    out.write(b);
                }
                
            } 
            catch (IOException ioe)   
            {
                Log.e("ChatMsgService", "Error in chat msg download - " + ioe);
                return false;
            }
            finally
            {
                if (conn != null)
                {
                    conn.disconnect();
                }
                // Close errors are swallowed so they cannot turn a finished download into a
                // failure.
                try
                {
                    if (null != out)
                        out.close();
                    if (null != in)
                        in.close();
                    if (null != fos)
                        fos.close();
                }
                catch (IOException e)
                {
                }
            }
            
            // The length is read after finally has closed the output, so the buffered bytes have
            // been flushed into it.
            msg.setFilePath(saveFile.getName());
            msg.setFileLen((int) saveFile.length());
            
            File toFile;
            String rid = msg.getRealReceiverId();
            switch(msg.getType())
            {
            case UserChatMsg.MSG_TYPE_IMAGE:
        		toFile = new File(StoragePaths.getImagePath(rid), saveFile.getName());
        		break;
        	case UserChatMsg.MSG_TYPE_VOICE:
        		toFile = new File(StoragePaths.getVoicePath(rid), saveFile.getName());
        		break;
        	default:
        		toFile = new File(StoragePaths.getFileReceivePath(rid), saveFile.getName());
        		break;
            }
            Log.d("ChatMsgService", String.format("Download file %s: fileId:%d,size:%d", saveFile.toString(), msg.getFileId(), saveFile.length()));
            // 修改文件名称。
            saveFile.renameTo(toFile);
            
            // A null receiver id selects the main store.
            final ChatDbHandler db = getStore(rid);
            if(db != null)
        		db.updateMessageFileInfo(msg, false);

            return true;
        }
	}
	
	/**
	 * A JSON object reply goes to handleMessageResponse with the push id; an array reply and every
	 * failure are logged with that id, and each retry is logged with its attempt number.
	 */
	private final class DetailCallback extends JsonHttpResponseHandler
	{
		private String messageId;

		public DetailCallback(String messageId)
		{
			this.messageId = messageId;
		}

		@Override
		public final void onSuccess(int statusCode, Header[] headers, JSONObject response)
		{
			handleMessageResponse(response, messageId);
		}

		@Override
		public final void onRetry(int retryNo)
		{
			super.onRetry(retryNo);
			FileLogger.writeLog(String.format("重新请求：第%d次", retryNo));
		}

		@Override
		public final void onSuccess(int statusCode, Header[] headers, JSONArray response)
		{
			logFailure(null, String.valueOf(response));
		}

		@Override
		public final void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse)
		{
			logFailure(e, String.valueOf(errorResponse));
		}

		@Override
		public final void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse)
		{
			logFailure(e, String.valueOf(errorResponse));
		}

		@Override
		public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable e)
		{
			logFailure(e, responseString);
		}
		
		/**
		 * String.valueOf turns a null body into "null", so only the string onFailure can pass a
		 * real null here; e is null for the array success case.
		 */
		private void logFailure(Throwable e, String errorResponse)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("推送信息Id: ").append(messageId).append(" 请求消息失败...");
			if(e != null)
			{
				builder.append("\r\n\t\t消息异常：");
				builder.append(e.getClass().getName()).append("(").append(e.getMessage()).append(")");
			}
			if(errorResponse != null)
			{
				builder.append("\r\n\t\t消息异常内容：").append(errorResponse);
			}
			FileLogger.writeLog(builder.toString());
		}
	}
	
	/**
	 * run() is synchronized on this task only, and each message gets a new task, so separate
	 * messages are not serialized by it. The finally block recycles the message and drops both
	 * references after every run, including failures.
	 */
	private final static class MsgReceiveTask implements Runnable
	{
		private UserChatMsg msg;
		private ChatMsgService service;
		private String sourceMsgId;
		
		public MsgReceiveTask(ChatMsgService service, UserChatMsg msg, String sourceMsgId)
		{
			this.msg = msg;
			this.service = service;
			this.sourceMsgId = sourceMsgId;
		}
		
		@Override
		public final synchronized void run()
		{
			try
			{
				boolean isNew = false;
				String filter = "";
				if (!TextUtils.isEmpty(msg.getContent()))
				{
					// Only the first character is taken, and only for the log line.
					filter = msg.getContent().substring(0, 1);
				}
				if(!TextUtils.isEmpty(sourceMsgId))
				{
					FileLogger.writeLog("通过推送信息Id: " + sourceMsgId + " 解析到消息 id："
							+ msg.getMsgId() + ",消息开始字符为： "
							+ filter);
				}
				else
				{
					FileLogger.writeLog("收到消息 id："
							+ msg.getMsgId() + ",消息开始字符为： "
							+ filter);
				}
				
				// When an open chat page shows this sender, the message counts as seen. For
				// example, chatId "12" and sender 12 make saveReceivedMsg store flag 2 instead of 1.
				for(int i = 0; i < service.listeners.size(); i++)
				{
					ChatMsgListener listener = service.listeners.valueAt(i); 
					String chatId = listener.getChatId();
					if(!TextUtils.isEmpty(chatId) && chatId.equals(msg.getSenderId() + ""))
					{
						isNew = true;
						break;
					}
				}
				// 将消息存入数据库。
				if(!service.saveReceivedMsg(isNew ? 1 : 0, msg))
					return;
				// 2.如果有聊天页面打开, 刷新聊天列表。
				for (int i = 0; i < service.listeners.size(); i++)
				{
					ChatMsgListener listener = service.listeners.valueAt(i); 
					String chatId = listener.getChatId();
					if(!TextUtils.isEmpty(chatId) && chatId.equals(msg.getSenderId() + ""))
					{
						// 在UI线程调用。
						if(service.mainHandler != null)
						{
							// The field msg is nulled in finally before the posted callback may
							// run, so the callback keeps its own reference.
							final UserChatMsg received = msg;
							// Callbacks are posted to the main thread. After destroy() clears the
							// handler, they run on this worker thread.
							service.mainHandler.post(new Runnable()
							{
								@Override
								public final void run() 
								{
									listener.onMessageReceived(received);
								}
							});
						}
						else
						{
							listener.onMessageReceived(msg);
						}
					}
				}
				// 消息为有附件的消息，进行下载。
				if(msg.getType() > 0)
				{
					service.downloadAttachment(msg);
				}
				// 3.通知新消息
				Intent intent = new Intent("com.welneren.NEW_MSG");
				// When the sender's chat is open the intent carries no content; otherwise it
				// carries the message and, if found, the first sender info from the main store.
				if(!isNew)
				{
					intent.putExtra("extra_key_msg_content", msg);
					
					// 添加发送者信息。
					ArrayList<ChatMsgUserInfo> senders = new ArrayList<ChatMsgUserInfo>();
					//senders 目前值存在单一发送者。
					if(service.store.loadUserInfos(
						senders, "", msg.getSenderId()) 
						&& senders.size() > 0)
					{
						intent.putExtra(
							"extra_key_sender_user_info", 
							senders.get(0));
					}
				}
				// Sent after every successful save, with or without the extras above.
				service.sendBroadcastIntent(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			} 
			finally
			{
				msg.recycle();
				msg = null;
				service = null;
			}
		}
	}
}
