/*
 * Loads the server base address once, when the class is first used, and builds every module URL
 * from it. The static block reads ServerUrl.json under StoragePaths.getRootPath() into
 * ServerConfig. If the file is absent, empty, unparsable or has an empty address, the block uses a
 * built-in default and writes that default back to the file. postSignedForm and postAndroidType
 * send UTF-8 form POSTs through TolerantHttpHelper's client and return the response body as text.
 * postSignedForm also adds the current user's credentials, which it reads from PrefsHelper.
 */
package com.welneren.util;

import android.text.TextUtils;

import com.welneren.chat.util.StoragePaths;
import com.welneren.project_jsnh.LoginActivity;
import com.pt.app.ShareApplication;
import com.pt.net.TolerantHttpHelper;
import com.utils.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.json.util.JsonUtil;

/**
 * 接口地址
 *
 */
public final class ApiUrls {
	/**
	 * Shape of ServerUrl.json; the same class is serialized when the default file is written, so
	 * the key written matches the key read.
	 */
	private static class ServerConfig {
		public String ServerUrl;
	}
	/**
	 * Not final, but every derived URL below is computed once in the static block, so assigning
	 * serverUrl later does not change them.
	 */
	public static String serverUrl;

	static {
		File serverUrlFile = new File(StoragePaths.getRootPath(), "ServerUrl.json");
		InputStream fileInput = null;
		FileOutputStream fileOut = null;
		ServerConfig serverConfig = null;
		boolean mkdefaultServerUrlFile = false;
		try {
			if (serverUrlFile.exists()) {
				fileInput = new FileInputStream(serverUrlFile);
				
				// available() serves as the file size here; an empty file leaves serverConfig
				// null, which selects the default and rewrites the file.
				if (fileInput.available() > 0) {
					byte[] target = new byte[fileInput.available()];
					fileInput.read(target);
					serverConfig = (ServerConfig) JsonUtil.fromJson(target, ServerConfig.class);
				}
				fileInput.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// A null config and an empty ServerUrl both take the default branch, e.g. a file holding
		// {"ServerUrl":""} is replaced by the default address.
		if (serverConfig != null && !TextUtils.isEmpty(serverConfig.ServerUrl))
			serverUrl = serverConfig.ServerUrl;
		else {
			serverUrl = "http://server.example";
			mkdefaultServerUrlFile = true;
		}
		
		userApiUrl = serverUrl + "/user/";
		infoApiUrl = serverUrl + "/APIInformation/";
		fileApiUrl = serverUrl + "/APIFile/";
		contactsApiUrl = serverUrl + "/APIContacts/";
		resultApiUrl = serverUrl + "/APIResult/";//连接服务器获取查询成绩
		// Unlike its siblings this base has no trailing slash, so callers must supply their own
		// separator.
		opinionApiUrl = serverUrl + "/APIOpinion";//获取意见箱地址
		messageApiUrl = serverUrl + "/APIMessage/";
		productApiUrl = serverUrl + "/APIProduct/";
		examApiUrl = serverUrl + "/APIExam/";
		paymentApiUrl = serverUrl + "/APIPayment/";
		wapPayUrl = serverUrl + "/WapPay/";

		versionUrl = serverUrl + "/user/GetVersion";
		// Read through the class name because a plain-name read of fileApiUrl before its
		// declaration is an illegal forward reference; it is already assigned above.
		// String.format(fileGetUrlFormat, "abc", 100, 200) gives fileApiUrl +
		// "Get?id=abc&width=100&height=200".
		fileGetUrlFormat = ApiUrls.fileApiUrl + "Get?id=%s&width=%d&height=%d";
		
		// write the default server address so it can be edited later
		if (mkdefaultServerUrlFile) {
			// Write failures are only printed, leaving no file, so the next process start falls
			// back to the default again and retries the write.
			try {
				fileOut = new FileOutputStream(serverUrlFile);
				ServerConfig defaultConfig = new ServerConfig();
				defaultConfig.ServerUrl = serverUrl;
				fileOut.write(JsonUtil.toJson(defaultConfig).getBytes("utf8"));
				fileOut.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	//用户模块
	public final static String userApiUrl;

	//信息模块
	public final static String infoApiUrl;

	//文件模块
	public final static String fileApiUrl;

	//通讯录模块
	public final static String contactsApiUrl;
	
	//成绩查询模块
	public final static String resultApiUrl;
	
	//意见箱
	public final static String opinionApiUrl;
	
	//消息模块
	public final static String messageApiUrl;
	
	//产品模块
	public final static String productApiUrl;
	
	//考试模块
	public final static String examApiUrl;
	
	//支付模块
	public final static String paymentApiUrl;
	
	//wap支付模块
	public final static String wapPayUrl;
	
	//版本升级
	public final static String versionUrl;

	//文件路径：/APIFile/Get?id={id}&width={width}&height={height}
	public final static String fileGetUrlFormat;

    //所有请求，sign加密  username,password,userid,timestamp
    public static String postSignedForm(String url, List<NameValuePair> paramPairs) throws Exception {
    	String userMd5 = PrefsHelper.getString("current_user_pwd_md5_key");
    	// A fresh timestamp is taken on each call and is sent alongside the signature built from
    	// it.
    	String timeStr = LoginActivity.currentTimestamp();
    	String userName = PrefsHelper.getString("current_user_name_key");
    	// The "password" field carries LoginActivity.buildSignature over the stored name, stored
    	// MD5 value and timestamp, not the stored MD5 itself.
    	String password = LoginActivity.buildSignature(userName, userMd5, timeStr);
    	
    	// The four pairs are appended to the caller's list, so passing the same list to a second
    	// call sends duplicate fields.
    	paramPairs.add(new BasicNameValuePair("username", userName));
    	paramPairs.add(new BasicNameValuePair("password", password));
    	paramPairs.add(new BasicNameValuePair("userid", PrefsHelper.getString("current_user_id_key")));
    	paramPairs.add(new BasicNameValuePair("timestamp", timeStr));
    	
    	HttpClient client = TolerantHttpHelper.createHttpClient();
    	HttpPost postMethod = new HttpPost(url);
    	
    	// Debug logging only: url is a local copy and the request already targets the original
    	// address, and the signature value is masked as "***".
    	if (ShareApplication.debug) {
    		for (NameValuePair pair: paramPairs) {
    			String value = "password".equals(pair.getName()) ? "***" : ((BasicNameValuePair) pair).getValue();
    			url += "&" + ((BasicNameValuePair) pair).getName() + "=" + value;
    		}
    		System.out.println(url);
    	}
    	
    	postMethod.setEntity(new UrlEncodedFormEntity(paramPairs, "utf-8"));
    	HttpResponse response = client.execute(postMethod);
    	String json = EntityUtils.toString(response.getEntity(), "utf-8");
    	
    	// Every ASCII single quote in the body becomes ’ before it is returned, here and in
    	// postAndroidType.
    	json = json.replaceAll("'","’");
    	
    	if (json != null && !json.startsWith("{")) {
    		if (!json.startsWith("[")) {
    			
    		}
    	}
    	// The response body is printed whether or not debug is set.
    	System.out.println("==json:-->"+json);

    	return json;
    }

	/**
	 * Sends only type=android, with no user credentials.
	 */
	public static String postAndroidType(String url) throws Exception {
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();

		paramPairs.add(new BasicNameValuePair("type", "android"));

		HttpClient client = TolerantHttpHelper.createHttpClient();

		HttpPost postMethod = new HttpPost(url);

    	if (ShareApplication.debug) {
    		for (NameValuePair pair: paramPairs) {
    			url += "&" + ((BasicNameValuePair) pair).getName() + "=" + ((BasicNameValuePair) pair).getValue();
    		}
    		System.out.println(url);
    	}
		
		postMethod.setEntity(new UrlEncodedFormEntity(paramPairs, "utf-8"));

		HttpResponse response = client.execute(postMethod);

		String json = EntityUtils.toString(response.getEntity(), "utf-8");
    	json = json.replaceAll("'","’");
		System.out.println("json:-->" + json);

		return json;
	}
}
