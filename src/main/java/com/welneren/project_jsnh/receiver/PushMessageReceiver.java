/*
 * Receives push-service callbacks, records the bind result and hands incoming message ids to the
 * chat layer. On a successful bind it stores the user id and channel id in preferences, then
 * starts LoginTask. LoginTask posts the login form with those ids and marks the device bound if
 * the post does not throw. onMessage takes a messageId from the JSON payload. If the chat
 * controller is missing, it queues the id and starts ChatManager initialisation with this receiver
 * as the callback, and onInitialized later delivers the queued ids. The pending list is guarded by
 * locking on the list itself; the tag, notification and unbind callbacks only log.
 */
package com.welneren.project_jsnh.receiver;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.welneren.app.ChatManager;
import com.welneren.chat.util.FileLogger;
import com.welneren.chat.util.PushUtil;
import com.welneren.project_jsnh.LoginActivity;
import com.welneren.util.ApiUrls;
import com.pt.net.TolerantHttpHelper;
import com.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends FrontiaPushMessageReceiver implements ChatManager.InitCallback
{
    public static final String TAG = PushMessageReceiver.class.getSimpleName();

    /**
     * Ids that arrived while no chat controller existed; filled in onMessage and drained in
     * onInitialized, always under a lock on this list.
     */
    private ArrayList<String> pendingMessageIds = new ArrayList<String>();

    /**
     * 是否绑定
     */
    public static boolean isBound()
    {
        // Only a stored value of exactly 1 counts as bound; any other value reads as unbound.
        return PrefsHelper.getInt("bind_key") == 1;
    }

    /**
     * 设置绑定状态
     */
    public static void setBound(boolean isBound)
    {
        // Unbinding also blanks the stored user id and channel id.
        PrefsHelper.putInt("bind_key", isBound ? 1 : 0);
        if (!isBound)
        {
            PrefsHelper.putString("bind_bd_userid_key", "");
            PrefsHelper.putString("bind_bd_channelid_key", "");
        }
    }

    /**
     * 获取绑定用户Id
     */
    public static String getBindUserId()
    {
        return PrefsHelper.getString("bind_bd_userid_key");
    }

    /**
     * 获取绑定设备通道Id
     */
    public static String getBindChannelId()
    {
        return PrefsHelper.getString("bind_bd_channelid_key");
    }

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
            String requestId)
    {
        if (PushUtil.isDebuggable(context))
        {
            String responseString = "onBind errorCode=" + errorCode + " appid=" + appid + " userId=" + userId
                    + " channelId=" + channelId + " requestId=" + requestId;
            Log.d(TAG, responseString);
        }

        // Zero is the only success code; any other value is only logged.
        if (errorCode == 0)
        {
            FileLogger.writeLog("百度云推送绑定成功！" + " appid=" + appid + " userId=" + userId + " channelId="
                    + channelId + " requestId=" + requestId);

            // The ids are stored before the task starts because LoginTask reads them back from
            // preferences rather than taking them as arguments.
            PrefsHelper.putString("bind_bd_userid_key", userId);
            PrefsHelper.putString("bind_bd_channelid_key", channelId);

            // Runs the login off the main thread; no onPostExecute is overridden, so the returned
            // response is not used here.
            new LoginTask().execute();
        }
        else
        {
            FileLogger.writeLog("百度云推送绑定失败，结果为：" + errorCode);
        }
    }

    @Override
    public void onMessage(Context context, String message, String customContentString)
    {
        if (PushUtil.isDebuggable(context))
        {
            String messageString = "透传消息 message=\"" + message + "\" customContentString=" + customContentString;
            Log.d(TAG, messageString);
        }

        String messageId;
        try
        {
            FileLogger.writeLog("获取到推送信息：" + message);
            // The payload must be a JSON object with a string messageId; non-JSON text or a
            // missing field throws JSONException and the message is dropped after logging.
            JSONObject content = new JSONObject(message);
            messageId = content.getString("messageId");
        }
        catch (JSONException e)
        {
            FileLogger.writeLog("推送消息解析失败！" + e.getMessage());
            return;
        }

        // The controller check and the queueing share the lock that onInitialized takes, so an id
        // cannot be queued after the drain has already run.
        synchronized (pendingMessageIds)
        {
            //应用已处于退出状态时，重新初始化应用
            if (ChatManager.getChatController() == null)
            {
                pendingMessageIds.add(messageId);

                // Each message arriving while the controller is null calls init again, passing
                // this receiver so that onInitialized is called back.
                ChatManager.getInstance().init(context, this);
            }
            else
            {
                ChatManager.getChatController().handlePushMessages(new String[] { messageId });
            }
        }
    }

    /**
     * 初始化成功回调方法
     */
    @Override
    public final void onInitialized()
    {
        synchronized (pendingMessageIds)
        {
            // restoreUser is called on every callback. When it returns false or nothing is queued,
            // the ids stay in the list for a later onInitialized.
            if (ChatManager.restoreUser() && pendingMessageIds.size() > 0)
            {
                ChatManager.getChatController()
                           .handlePushMessages(pendingMessageIds.toArray(new String[pendingMessageIds.size()]));

                // Cleared after hand-off so the same ids are not delivered twice.
                pendingMessageIds.clear();
            }
        }
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description,
            String customContentString)
    {
        String notifyString = "onNotificationClicked title=\"" + title + "\" description=\"" + description
                + "\" customContentString=" + customContentString;
        Log.d(TAG, notifyString);
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
            String requestId)
    {
        String logMessage = "onSetTags errorCode=" + errorCode + " sucessTags=" + successTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, logMessage);
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
            String requestId)
    {
        String logMessage = "onDelTags errorCode=" + errorCode + " sucessTags=" + successTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, logMessage);
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId)
    {
        String logMessage = "onListTags errorCode=" + errorCode + " tags=" + tags;
        Log.d(TAG, logMessage);
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId)
    {
        String logMessage = "onUnbind errorCode=" + errorCode + " requestId = " + requestId;
        Log.d(TAG, logMessage);
    }

    /**
     * Logs in with the stored credentials plus the bound push ids; doInBackground returns the
     * server response, or null on failure.
     */
    public final class LoginTask extends AsyncTask<Object, Void, String>
    {
        String bindUserId;

        String bindChannelId;

        @Override
        protected final String doInBackground(Object... args)
        {
            return login();
        }

        private String login()
        {
            String response = null;

            try
            {
                bindUserId = PrefsHelper.getString("bind_bd_userid_key");
                bindChannelId = PrefsHelper.getString("bind_bd_channelid_key");

                List<NameValuePair> params = new ArrayList<NameValuePair>();

                String password = PrefsHelper.getString("current_user_pwd_md5_key");
                String timestamp = LoginActivity.currentTimestamp();
                String userName = PrefsHelper.getString("current_user_name_key");
                // The stored password value is not sent as is: the "password" field carries a
                // signature built from the user name, the stored value and the timestamp.
                String validateKey = LoginActivity.buildSignature(userName, password, timestamp);
                params.add(new BasicNameValuePair("username", userName));
                params.add(new BasicNameValuePair("password", validateKey));
                params.add(new BasicNameValuePair("timestamp", timestamp));
                params.add(new BasicNameValuePair("buserId", bindUserId));
                params.add(new BasicNameValuePair("channel_Id", bindChannelId));
                params.add(new BasicNameValuePair("client", "android"));
                // Any exception here, from reading preferences to the HTTP post, skips setBound
                // and leaves the response null.
                response = TolerantHttpHelper.postForm(ApiUrls.userApiUrl + "Login", params);
                // Reached only when postForm did not throw, whatever the response says.
                setBound(true);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return response;
        }
    }
}
