// Stands in for com.alibaba.fastjson.JSONObject (fastjson 1.2.83) under the obfuscated name the app calls.
package com.a.a;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class e extends JSONObject {

	/** Shares the given map, so changes show in both. */
	e(Map<String, Object> map) {
		super(map);
	}

	/** getJSONArray */
	public b_2 d(String key) {
		JSONArray array = getJSONArray(key);
		return array == null ? null : new b_2(array);
	}

	/** getBooleanValue */
	public boolean e(String key) {
		return getBooleanValue(key);
	}

	/** getInteger */
	public Integer f(String key) {
		return getInteger(key);
	}

	/** getString */
	public String g(String key) {
		return getString(key);
	}
}
