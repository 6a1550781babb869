// Stands in for com.alibaba.fastjson.JSONArray (fastjson 1.2.83) under the obfuscated name the app calls.
package com.a.a;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class b_2 extends JSONArray {

	public b_2() {
	}

	/** Shares the given list, so changes show in both. */
	b_2(List<Object> list) {
		super(list);
	}

	/** parseArray */
	public static b_2 c(String text) {
		return a_2.c(text);
	}

	/** getJSONObject */
	public e a(int index) {
		JSONObject object = getJSONObject(index);
		return object == null ? null : new e(object.getInnerMap());
	}

	/** getObject */
	public <T> T a(int index, Class<T> clazz) {
		return getObject(index, clazz);
	}
}
