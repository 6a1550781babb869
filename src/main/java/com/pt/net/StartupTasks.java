/*
 * Runs startup calls against one API script: a fire-and-forget notice, device registration, and a
 * version check that may show an update dialog. Registration stores the server-issued uid under
 * the preference key "p_user_setting". The notice and the version check run on their own threads,
 * while registration blocks its caller. Both the notice (through postForm) and the version check
 * send the stored uid, so they carry the registered value only once registerDevice has finished.
 */
package com.pt.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.pt.app.ShareApplication;
import com.pt.entity.Entity;
import com.pt.loadimage.ToastUtil;
import com.pt.res.R;
import com.utils.ChannelConfig;
import com.utils.JniUtils;
import com.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 启动任务
 */

public final class StartupTasks {

	/**
	 * The list goes to postForm, which appends uid, platform, mobile and pid before sending; the
	 * response is ignored and any failure is only printed.
	 */
	public static void sendLocalTip() {
		final List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("action", "local_tip"));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TolerantHttpHelper.postForm("http://api.service.example/api/dbms2.php", list);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * 注册设备id
	 * 
	 * @throws Exception 操作失败则抛出异常
	 */
	public static void registerDevice() throws Exception {
		String android_id = Settings.Secure.getString(ShareApplication.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
		WifiManager wifiMgr = (WifiManager) ShareApplication.instance.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

		// The id joins the Wi-Fi MAC string, the channel pid and ANDROID_ID, then keeps at most 40
		// characters; e.g. a 17-character MAC, a 6-character pid and a 16-character ANDROID_ID
		// give 39, kept whole, while a 10-character pid gives 43, cut to 40.
		String device_id = wifiInfo.getMacAddress() + ChannelConfig.pid + android_id;
		if (device_id.length() > 40) {
			device_id = device_id.substring(0, 40);
		}
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("pid", ChannelConfig.pid));
		nvps.add(new BasicNameValuePair("device_id", device_id));
		nvps.add(new BasicNameValuePair("platform", "a"));
		nvps.add(new BasicNameValuePair("mobile", Build.MODEL));

		// The request runs on the calling thread, so it blocks for up to the 15-second connect and
		// read timeouts that createHttpClient sets.
		HttpClient client = TolerantHttpHelper.createHttpClient();
		HttpPost post = new HttpPost("http://api.service.example/api/dbms2.php?action=dbms.getuid");
		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			HttpResponse res = client.execute(post);
			String result = EntityUtils.toString(res.getEntity(), "utf-8");
			JSONObject json = new JSONObject(result);
			// Only code "1" stores the returned uid; any other code shows a toast and leaves the
			// preference unchanged.
			if (json.getString("code").equals("1")) {
				PrefsHelper.putString("p_user_setting", json.getString("uid"));
			} else {
				ToastUtil.showResource(R.string.get_uid_failed);
			}
		} catch (Exception e) {
			// Any exception (network error, a body that is not JSON, or a missing key) stores this
			// fixed uid in place of a server value.
			PrefsHelper.putString("p_user_setting", "11111111");
		} finally {
			// Runs on both paths, releasing the connection manager of the client made for this
			// call.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 检查版本
	 * 
	 * @param context
	 *            上下文
	 */
	public static void checkVersion(final Context context) {
		new Thread() {
			public void run() {
				try {
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					String ver = ShareApplication.getVersionName();
					list.add(new BasicNameValuePair("ver", ver));// 版本
					list.add(new BasicNameValuePair("pid", ChannelConfig.pid));// 渠道
					// Read at send time, so it is whatever registerDevice has stored by now.
					list.add(new BasicNameValuePair("uid", PrefsHelper.getString("p_user_setting")));// 设备id
					list.add(new BasicNameValuePair("client", "android"));
					list.add(new BasicNameValuePair("platform", "a"));
					list.add(new BasicNameValuePair("mobile", Build.MODEL));
					list.add(new BasicNameValuePair("e", JniUtils.a()));
					// postAndParse fills VersionInfo from the keys "a" to "d"; a missing key
					// throws, is caught below, and no dialog appears.
					final VersionInfo info = (VersionInfo) HttpJsonClient.postAndParse("http://api.service.example/api/dbms2.php?action=dbms.checkversion", list, VersionInfo.class);
					// info cannot be null here because postAndParse returns a new instance or
					// throws; only a equal to "1" leads to a dialog.
					if (info != null && "1".equals(info.a)) {
						// The dialog is built in a Runnable posted to ToastUtil.handler rather
						// than on this worker thread, so context must still be able to show a
						// window when it runs.
						ToastUtil.handler.post(new Runnable() {
							@Override
							public void run() {
								// c equal to "0" gives a dialog with cancel and update buttons;
								// any other value gives one whose only button is update, placed in
								// the negative slot.
								if ("0".equals(info.c)) {
									new AlertDialog.Builder(context).setMessage(info.d).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (info.b.startsWith("http://")) {
												Uri uri = Uri.parse(info.b);
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												try {
													context.startActivity(intent);
												} catch (Exception e) {
													ToastUtil.showText("请安装浏览起");
													e.printStackTrace();
												}
											} else {
												ToastUtil.showText("参数错误");
											}
										}
									}).show();
								} else {
									new AlertDialog.Builder(context).setMessage(info.d).setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Same link handling as the two-button dialog above.
											if (info.b.startsWith("http://")) {
												Uri uri = Uri.parse(info.b);
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												try {
													context.startActivity(intent);
												} catch (Exception e) {
													ToastUtil.showText("请安装浏览起");
													e.printStackTrace();
												}
											} else {
												ToastUtil.showText("参数错误");
											}
										}
									}).show();
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 检查更新返回的对象
	 * <p>
	 * Field names double as the JSON keys read by {@link HttpJsonClient}.
	 */
	public static class VersionInfo extends Entity {
		/** result code, "1" on success */
		public String a;

		/** 下载地址 */
		public String b;

		/** "0" when the update is optional */
		public String c;

		/** 更新提示信息 */
		public String d;
	}
}
