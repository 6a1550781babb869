/*
 * Fetches list pages as JSON through ApiClient and parses them into Data of Listitem for a paging
 * list fragment. loadDataByType also caches each non-empty page in the local database, first
 * clearing that type's rows on refresh. Both loaders share parseJson.
 */
package com.welneren.basefragment;

import com.pt.entity.Data;
import com.pt.entity.Listitem;
import com.pt.exception.ServerException;
import com.pt.net.DatabaseHelper;
import com.pt.net2.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseHomeFragment extends LoadMoreListFragment<Listitem> {

	@Override
	public final Data<Listitem> loadData(String listType, int page, int pageSize, String keyword) throws Exception {
		String json = ApiClient.fetchList(listType, page);
		// An empty body or the literal text "null" yields null rather than a parse error.
		if (null == json || "".equals(json) || "null".equals(json)) {
			return null;
		}
		return parseJson(json);
	}

	@Override
	public final Data<Listitem> loadDataByType(String listType, String type, int page, int pageSize, boolean refresh, String keyword) throws Exception {
		// Types starting with "FAV_TAG" get no network load here.
		if (type.startsWith("FAV_TAG")) {
			return null;
		} else {
			String json = ApiClient.fetchListByType(listType, type, page, pageSize);
			Data<Listitem> data = parseJson(json);
			// Only pages with items are cached, so an empty page leaves earlier cache rows intact.
			if (null != data && null != data.list && data.list.size() > 0) {
				if (refresh)// 删除type相同
				{
					DatabaseHelper.getInstance().delete("listinfo", "listtype=?", new String[] { type });
				}
				// Key is type plus page, e.g. "news" and 2 give "news2"; the type tag lets the
				// refresh delete find it.
				DatabaseHelper.getInstance().insert(type + page, json, type);
			}
			return data;
		}
	}

	private static Data<Listitem> parseJson(String jsonString) throws Exception {
		Data<Listitem> data = new Data<Listitem>();
		JSONObject jsonObject = new JSONObject(jsonString);
		// A code of 0 means a server error, and its msg becomes the exception text; a missing code
		// counts as success.
		if (jsonObject.has("code") && 0 == jsonObject.getInt("code")) {
			throw new ServerException(jsonObject.getString("msg"));
		}
		JSONArray jsonArray = jsonObject.getJSONArray("list");

		if (jsonObject.has("head")) {// 头列表
			// A malformed head is only logged, so the list still parses.
			try {
				JSONObject jsonhead = jsonObject.getJSONObject("head");
				Listitem item = new Listitem();
				item.nid = jsonhead.getString("id");
				item.title = jsonhead.getString("title");
				item.des = jsonhead.getString("des");
				item.icon = jsonhead.getString("icon");
				item.getMark();
				item.ishead = "true";
				data.obj = item;
				data.headtype = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			Listitem item = new Listitem();
			JSONObject object = jsonArray.getJSONObject(i);
			item.nid = object.getString("id");
			item.title = object.getString("title");
			// Only id and title are required; a failure here keeps fields set so far.
			try {
				if (object.has("des")) {
					item.des = object.getString("des");
				}
				// 加时间
				if (object.has("adddate")) {
					item.u_date = object.getString("adddate");
				}
				item.icon = object.getString("icon");
			} catch (Exception e) {
			}
			item.getMark();
			data.list.add(item);
		}
		return data;
	}

}
