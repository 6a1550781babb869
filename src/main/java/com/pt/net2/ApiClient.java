/*
 * Posts paged list requests as form parameters through TolerantHttpHelper and returns the reply
 * body as text, leaving JSON parsing to the caller. Each call builds its own parameter list, and
 * the method returns only once postForm has the reply, so it waits on the network.
 */
package com.pt.net2;

import com.pt.net.TolerantHttpHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表接口：向列表地址提交页码，返回服务器的 JSON 文本
 */
public final class ApiClient {

	public static String fetchList(String url, int page) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page", String.valueOf(page)));
		return TolerantHttpHelper.postForm(url, params);
	}

	public static String fetchListByType(String url, String type, int page, int pageSize) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("page", String.valueOf(page)));
		params.add(new BasicNameValuePair("pagesize", String.valueOf(pageSize)));
		return TolerantHttpHelper.postForm(url, params);
	}
}
