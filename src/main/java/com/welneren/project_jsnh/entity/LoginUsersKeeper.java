/*
 * Keeps the names of users who have logged in, most recent first, as one comma-separated
 * preference string that each call reads and rewrites.
 */
package com.welneren.project_jsnh.entity;

import com.utils.PrefsHelper;

import java.util.ArrayList;

/**
 * 登录用户管理
 */
public class LoginUsersKeeper {

	private static final String LOGIN_USER_NAMES = "login_user_names";

	public static ArrayList<String> getLoginUsers() {
		String names = PrefsHelper.getString(
				LOGIN_USER_NAMES);
		ArrayList<String> users = new ArrayList<String>();
		if (names.length() > 0) {
			String[] aNames = names.split(",");
			for (String name : aNames) {
				users.add(name);
			}
		}
		return users;
	}

	/**
	 * Writes each name followed by a comma, e.g. [a, b] becomes "a,b,". split drops the trailing
	 * empty piece on reading back, so names must not contain commas.
	 */
	public static void setLoginUsers(ArrayList<String> loginUserNames) {
		StringBuilder sb = new StringBuilder();
		for (String name : loginUserNames) {
			sb.append(name).append(",");
		}
		PrefsHelper.putString(
				LOGIN_USER_NAMES, sb.toString());
	}

	/**
	 * Removing the name before inserting it at index 0 moves an existing name to the front instead
	 * of duplicating it.
	 */
	public static void addLoginUser(String userName) {
		deleteUser(userName);
		ArrayList<String> names = getLoginUsers();
		names.add(0,userName);
		setLoginUsers(names);
	}

	public static void deleteUser(String userName) {
		ArrayList<String> names = getLoginUsers();
		boolean isFind = false;
		int i = 0;
		for (String name : names) {
			if (name.equals(userName)) {
				isFind = true;
				break;
			}
			i++;
		}
		if (isFind) {
			names.remove(i);
			setLoginUsers(names);
		}
	}

	public static String getFirstUser() {
		ArrayList<String> names = getLoginUsers();
		return names.size() > 0 ? names.get(0) : "";
	}
	
}
