/*
 * Converts between JSON text and Java objects with fastjson: fromJson decodes UTF-8 bytes and
 * parses them into the given class, and toJson writes any object back as JSON text.
 */
package com.json.util;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;

/**
 * JSON 与对象互转（fastjson）
 */
public final class JsonUtil {

	/**
	 * Fills a new object of the class from UTF-8 JSON, public fields and setters alike. Text that is
	 * not a JSON object of that shape gives null.
	 */
	public static Object fromJson(byte[] data, Class<?> clazz) throws UnsupportedEncodingException {
		String json = new String(data, "UTF-8");
		try {
			// A fastjson parse failure, thrown as a RuntimeException, becomes the null result.
			return JSON.parseObject(json, clazz);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String toJson(Object object) {
		return JSON.toJSONString(object);
	}
}
