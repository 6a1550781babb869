/*
 * Groups contact helpers: a pinyin comparator and sort, filters by group membership and by name,
 * phone and id matching, and two actions that open a chat screen or ask before deleting a
 * contact's chat history. The list helpers build new lists, with two exceptions: sortContacts
 * sorts in place, and filterByName hands back its input for an empty filter.
 */
package com.welneren.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.welneren.chat.ChatDialogActivity;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.util.PinyinUtils;
import com.pt.loadimage.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ContactUtils {

	public static Comparator<ContactEntity>	contactComparator	= new Comparator<ContactEntity>() {

																	@Override
																	public int compare(
																			ContactEntity contact1,
																			ContactEntity contact2) {

																		// A contact with an empty name counts as having no
																		// pinyin. Contacts without pinyin sort before those
																		// with it, two without pinyin are equal, and the
																		// rest compare case-insensitively: "" against "li"
																		// gives -1, and "Wang" against "li" gives 1.
																		int comparsion = 0;
																		String rawPiny1 = TextUtils
																				.isEmpty(contact1
																						.getName()) ? ""
																				: contact1
																						.getNamePinyin();
																		String rawPiny2 = TextUtils
																				.isEmpty(contact2
																						.getName()) ? ""
																				: contact2
																						.getNamePinyin();

																		if (TextUtils
																				.isEmpty(rawPiny1)
																				&& !TextUtils
																						.isEmpty(rawPiny2)) {
																			comparsion = -1;
																		} else if (!TextUtils
																				.isEmpty(rawPiny1)
																				&& TextUtils
																						.isEmpty(rawPiny2)) {
																			comparsion = 1;
																		} else if (!TextUtils
																				.isEmpty(rawPiny1)
																				&& !TextUtils
																						.isEmpty(rawPiny2)) {
																			if (rawPiny1
																					.compareToIgnoreCase(rawPiny2) != 0) {
																				if (rawPiny1
																						.compareToIgnoreCase(rawPiny2) < 0) {
																					return -1;
																				} else if (rawPiny1
																						.compareToIgnoreCase(rawPiny2) > 0) {
																					return 1;
																				}
																			} else {
																				comparsion = 0;
																			}
																		}

																		return comparsion;
																	}
																};


	// Sort and filter methods
	public static synchronized List<ContactEntity> sortContacts(List<ContactEntity> contacts) {

		// Sorts the given list in place and returns that same list, holding the class lock while
		// it sorts.
		Collections.sort(contacts, contactComparator);
		return contacts;
	}


	public static List<ContactEntity> filterGrouped(List<ContactEntity> contacts) {

		List<ContactEntity> newContacts = new ArrayList<ContactEntity>();
		for (ContactEntity entity : contacts) {
			// A null, empty or "[]" groups value counts as no group. filterUngrouped keeps exactly
			// these contacts, so the two filters split a list between them.
			if (TextUtils.isEmpty(entity.getGroups())
					|| TextUtils.equals(entity.getGroups(), "[]"))
				continue;
			newContacts.add(entity);
		}
		return newContacts;
	}


	public static List<ContactEntity> filterUngrouped(List<ContactEntity> contacts) {

		List<ContactEntity> newContacts = new ArrayList<ContactEntity>();

		for (ContactEntity entity : contacts) {
			if (TextUtils.isEmpty(entity.getGroups())
					|| TextUtils.equals(entity.getGroups(), "[]")) {
				newContacts.add(entity);
			}
		}
		return newContacts;
	}


	public static List<ContactEntity> filterByName(List<ContactEntity> contacts,
			String filterPrefix) {

		// Matching is a case-sensitive substring search, not a prefix test, so "an" keeps any name
		// with "an" anywhere in it. An empty or null filter returns the input list itself.
		if (!TextUtils.isEmpty(filterPrefix)) {
			List<ContactEntity> newContacts = new ArrayList<ContactEntity>();
			for (ContactEntity contactEntity : contacts) {
				if (contactEntity.getName().contains(filterPrefix)) {
					newContacts.add(contactEntity);
				}
			}
			contacts = newContacts;
		}
		return contacts;
	}


	// Utils methods
	public static String toPinyin(String source) {

		// Spaces are removed before conversion, and null or empty input gives an empty string.
		return TextUtils.isEmpty(source) ? "" : PinyinUtils.getPinyin(source.replace(" ", ""));
	}


	public static boolean isSamePhoneNumber(String sourceA, String sourceB) {

		if (TextUtils.isEmpty(sourceA) || TextUtils.isEmpty(sourceB))
			return false;

		// Numbers match when they are equal or when one is the other with "86" in front: "86123"
		// and "123" match, while "123" and "0123" do not. Null or empty input never matches.
		return TextUtils.equals(sourceA, sourceB)
				|| TextUtils.equals(sourceA, "86" + sourceB)
				|| TextUtils.equals("86" + sourceA, sourceB);
	}


	public static boolean containsContactId(String targetId, List<ContactEntity> contacts) {

		for (int i = 0, count = contacts.size(); i < count; i++) {

			// TextUtils.equals makes a null id match a null target.
			if (TextUtils.equals(contacts.get(i).get_id(), targetId)) {
				return true;
			}
		}

		return false;
	}


	// Chat Dialogs
	public static void startChat(Context target, ContactEntity entity) {

		// Only a contact flagged by getisSMSonline opens the chat screen, passed as a one-element
		// list under "extra_key_contacts"; any other contact shows a toast instead.
		if (entity.getisSMSonline()) {
			Intent intent = new Intent(target, ChatDialogActivity.class);
			ArrayList<ContactEntity> array = new ArrayList<ContactEntity>();
			array.add(entity);
			intent.putExtra("extra_key_contacts", array);
			target.startActivity(intent);
		} else {
			// "该用户已到期，无法发送信息"
			ToastUtil
					.show("\u8be5\u7528\u6237\u5df2\u5230\u671f\uff0c\u65e0\u6cd5\u53d1\u9001\u4fe1\u606f");

		}
	}


	public static void showDeleteHistoryDialog(final Context context, final ContactEntity entity) {

		// "要删除聊天记录吗？"
		String message = "\u8981\u5220\u9664\u804a\u5929\u8bb0\u5f55\u5417\uff1f";
		new AlertDialog.Builder(context).setTitle(entity.getName())
				.setMessage(message)
				.setPositiveButton("\u662f", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						try {
							// A false return is turned into an exception so that it reaches the
							// same failure toast as any other error, including a missing
							// controller. The delete broadcast carries the contact id and is sent
							// before the success toast.
							if (ChatManager.getChatController().deleteChat(entity.get_id())) {
								Intent intentDelete = new Intent("com.welneren.DELETE_MESSAGE");
								intentDelete.putExtra("extra_key_contact_id",
										entity.get_id());
								context.sendBroadcast(intentDelete);
							} else {
								throw new IllegalStateException("清除聊天历史失败！");
							}
							ToastUtil.show("删除成功！");
						} catch (Exception e) {
							ToastUtil.show("删除失败！");
						}

					}
				})
				.setNegativeButton("\u5426", null)
				.show();
	}
}
