/*
 * Provides static helpers around Baidu push. Starting push reads the api_key from the
 * application's manifest meta-data and enables the SDK's debug mode when the app is debuggable;
 * starting and stopping are both logged through FileLogger. The class also counts distinct
 * contacts in a selection that mixes contacts and groups, and keeps a contact list in a static
 * field for other code to set and read.
 */
package com.welneren.chat.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.ContactGroupEntity;
import com.welneren.project_jsnh.entity.IContactBase;

import java.util.List;

public final class PushUtil {

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * 计算指定联系人列表中选中的联系人数量（会自动展开分组，并去重）
	 * 
	 * @param contacts
	 *            联系人及分组列表
	 * @return 所有分组展开后去重的联系人数量
	 */
	public static int countContacts(List<IContactBase> contacts) {
		// Keys are contact ids, so a contact picked directly and also through a group counts once.
		// SparseArray.append falls back to put for keys that are not increasing, so a repeated id
		// overwrites instead of adding. For example, contact 5, a group holding 5 and 7, and a
		// null item give a count of 2.
		SparseArray<ContactEntity> contactMap = new SparseArray<ContactEntity>();
		for (int index = 0; index < contacts.size(); index++) {
			IContactBase item = contacts.get(index);
			if (item != null) {
				if (item.isGroup()) {
					// An item that reports isGroup must be a ContactGroupEntity and any other item
					// a ContactEntity; anything else throws ClassCastException.
					ContactGroupEntity group = (ContactGroupEntity) item;
					// Counts only what obtainSelectedContacts returns; a null result adds nothing.
					List<ContactEntity> contList = group.obtainSelectedContacts();
					if (contList != null) {
						for (int i = 0; i < contList.size(); i++) {
							ContactEntity contact = contList.get(i);
							contactMap.append(contact.getId(), contact);
						}
					}
				} else {
					contactMap.append(item.getId(), (ContactEntity) item);
				}
			}
		}
		int count = contactMap.size();
		contactMap.clear();
		return count;
	}

	public static boolean isDebuggable(Context context) {
		// Masks the flags so that only the FLAG_DEBUGGABLE bit decides the result.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
	}

	// 百度推送appid
	public static final String KEY_PUSH_ID = "api_key";
	// 头像缩略图
	public static String httpHeadThumbnail = "http_head_thumbnail";
	// 图片缩略图
	public static String imageThumbnail = "image_thumbnail";
	// 礼物模块小图
	public static String giftProductSmall = "gift_product_small";
	// 礼物模块大图
	public static String giftProductBig = "gift_product_big";

	public static void startPush(Context context) {
		Context applicationContext = context.getApplicationContext();
		// The api key is null when the manifest has no api_key meta-data entry or the package
		// lookup fails.
		PushManager.startWork(applicationContext, 0, getMetaDataString(applicationContext, KEY_PUSH_ID));
		boolean isDebugMode = isDebuggable(applicationContext);
		PushSettings.enableDebugMode(applicationContext, isDebugMode);
		FileLogger.writeLog("启动百度云推送！");
	}

	/**
	 * Returns null for a null context or key, a missing meta-data bundle, or an unknown package
	 * name.
	 */
	private static String getMetaDataString(Context context, String key) {
		String apiKey = null;
		if (context != null && key != null) {
			try {
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = appInfo != null ? appInfo.metaData : null;
				if (bundle != null) {
					apiKey = bundle.getString(key);
				}
			} catch (PackageManager.NameNotFoundException nnfe) {
			}
		}
		return apiKey;
	}

	public static void stopPush(Context context) {
		PushManager.stopWork(context);
		FileLogger.writeLog("停止百度云推送！");
	}

	/**
	 * A shared static slot holding whatever list object was last set.
	 */
	private static List<IContactBase> contactList;

	public static void setContactList(List<IContactBase> list) {
		contactList = list;
	}

	public static List<IContactBase> getContactList() {
		return contactList;
	}

}
