/*
 * Turns a JSON response into Data: a code of 0 raises ServerException with msg, def sets
 * loadmorestate, an optional head becomes either one Listitem (headtype 0) or a list of them
 * (headtype 2) in data.obj, and each element of list becomes a Listitem in data.list. Head errors
 * are swallowed, but list, id and title errors propagate to the caller.
 */
package com.pt.net2;

import com.pt.entity.Data;
import com.pt.entity.Listitem;
import com.pt.exception.ServerException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DataParser {

	/**
	 * 解析服务器返回的列表数据，包括可选的 head 模块<br/>
	 * code 为 0 时抛出 ServerException<br/>
	 */
	public static Data parseData(String json) throws Exception {
		Data data = new Data();
		JSONObject jo = new JSONObject(json);
		// Without a code field no error check happens and parsing continues.
		if(jo.has("code")) {
			int code = jo.getInt("code");
			if(code == 0) {
				throw new ServerException(jo.getString("msg"));
			}
		}
		if(jo.has("def")) {
			data.loadmorestate = jo.getInt("def");
		}
		// list is required; a missing list throws JSONException out of parseData.
		JSONArray items = jo.getJSONArray("list");
		/**
		 * 以下为解析head模块，如果有头的情况，需要加入这个
		 */
		if(jo.has("head")){
			// Any head error is printed and swallowed, leaving obj null and headtype -1, since
			// both are assigned only after the items are built.
			try{
				JSONArray headArray = jo.getJSONArray("head");
				// An empty head array also takes this branch, giving an empty list with headtype
				// 2.
				if(headArray.length()!=1){
					int headCount =   headArray.length();
					List<Listitem> heads = new ArrayList<Listitem>();
					for(int i=0; i<headCount; i++){
						JSONObject obj = headArray.getJSONObject(i);
						Listitem item = new Listitem();
						item.nid = obj.getString("id");
						item.title = obj.getString("title");
						item.des = obj.getString("des");
						item.icon = obj.getString("icon");
						item.ishead = "true";
						item.getMark();
						heads.add(item);
					}
					data.obj = heads;
					data.headtype = 2;
				}else{
					JSONObject obj = headArray.getJSONObject(0);
					Listitem item = new Listitem();
					item.nid = obj.getString("id");
					item.title = obj.getString("title");
					item.des = obj.getString("des");
					item.icon = obj.getString("icon");
					item.getMark();
					item.ishead = "true";
					data.obj = item;
					data.headtype = 0;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		int i = 0;
		int size = items.length();
		for (; i < size; i++) {
			
			Listitem  item = new Listitem();
			
			JSONObject obj = items.getJSONObject(i);
			
			// id and title are required; a missing one throws out of parseData and discards the
			// whole result.
			item.nid = (obj.getString("id"));
			
			item.title = (obj.getString("title"));
			
			// des and adddate are optional; a missing icon is caught silently after the earlier
			// fields have already been set.
			try {
				if(obj.has("des")) {
					item.des = (obj.getString("des"));
				}
				if(obj.has("adddate")) {
				item.u_date = (obj.getString("adddate"));
				}
				item.icon = (obj.getString("icon"));

			} catch (Exception e) {

			}
			/**解析tag*/
			item.getMark();
			
			data.list.add(item);
		}
	
		return data;
	}
	
	
	
}
