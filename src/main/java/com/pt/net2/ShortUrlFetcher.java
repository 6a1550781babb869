/*
 * Requests a short url for an article on a new thread by posting aid, a fixed sname and a fixed
 * cid to shortUrl, then reports to the handler. A code of "1" sends what 10014 with the short url;
 * any other code, or any exception, sends what 10002 with a failure text.
 */
package com.pt.net2;

import android.os.Handler;
import android.os.Message;

import com.pt.net.TolerantHttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class ShortUrlFetcher {
	public static String recommendUrl = "http://share.example/api/recommend";
	
	public static String shortUrl = "http://share.example/api/shorturl";
	public static String shareUrl = "http://share.example/api/share";
	public static String userInfoUrl = "http://share.example/api/getuserinfo";
	public static String bindUrl = "http://share.example/api/bind";
	
	/**
	 * Returns at once; the request and the handler message happen later on the started thread, and
	 * handler must be non-null.
	 */
	public static void fetchShortUrl(String articleid, final Handler handler) throws Exception {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", articleid));
		params.add(new BasicNameValuePair("sname", "sina"));
		params.add(new BasicNameValuePair("cid", "3"));
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					String result = TolerantHttpHelper.postForm(shortUrl, params);
					JSONObject json = new JSONObject(result);
					if (json.getString("code").equals("1")) {
						result = json.getString("shorturl");
						msg.what = 10014;
					} else {
						// The server's msg is appended to the failure text so the handler can show
						// why it failed.
						result = "短链接获取失败," + json.getString("msg");
						msg.what = 10002;
					}
					msg.obj = result;
					handler.sendMessage(msg);
				} catch (Exception e) {
					msg.what = 10002;
					msg.obj = "短链接获取失败";
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	
}
