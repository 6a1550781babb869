// Stands in for com.alibaba.fastjson.JSON (fastjson 1.2.83) under the obfuscated name the app calls.
package com.a.a;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public final class a_2 {

	/** toJSONString */
	public static String a(Object object) {
		return JSON.toJSONString(object);
	}

	/** parseObject */
	public static e b(String text) {
		JSONObject object = JSON.parseObject(text);
		return object == null ? null : new e(object.getInnerMap());
	}

	/** parseArray */
	public static b_2 c(String text) {
		JSONArray array = JSON.parseArray(text);
		return array == null ? null : new b_2(array);
	}

	/** parseArray into a typed list */
	public static <T> List<T> a(String text, Class<T> clazz) {
		return JSON.parseArray(text, clazz);
	}
}
