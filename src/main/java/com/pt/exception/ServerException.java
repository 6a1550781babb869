package com.pt.exception;

import org.json.JSONException;

/**
 * web 服务器返回错误信息抛出错误
 * 通过判断 json 对象的code 字段，为0时，表示有错误信息
 */
public final class ServerException extends JSONException{
	/**
	 * As a JSONException, it is caught by any handler for JSON parse errors.
	 */
	public ServerException(String msg) {
		super(msg);
	}
}
