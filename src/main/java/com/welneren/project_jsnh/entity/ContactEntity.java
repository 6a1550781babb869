/*
 * Holds one contact record and maps it to and from the local SQLite table named by tableName
 * through the shared DatabaseHelper instance. Every field is a String that setters turn from null
 * into "", and each yes/no flag is stored as "0" for true and "1" for false, both in memory and in
 * the table. saveInDB writes the record as an insert-or-update keyed by _id, and the static
 * readers rebuild entities column by column from cursor rows and sort them with
 * ContactUtils.sortContacts. The instance helpers serve lookup and search, matching a phone
 * number, a name or its pinyin against a key, and build a photo address from the file id.
 */
package com.welneren.project_jsnh.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.welneren.app.ContactUtils;
import com.welneren.util.ApiUrls;
import com.pt.net.DatabaseHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Represents a single contact, so getContactsCount reports 1 and isGroup reports false for the
 * IContactBase callers.
 */
public class ContactEntity implements IContactBase, Serializable, Cloneable {

	private static final long serialVersionUID = 2999707337201900351L;

	/**
	 * Object.clone copies every field; they are all Strings or a boolean, so the copy and the
	 * source share nothing that can be changed in place.
	 */
	@Override
	public ContactEntity clone() throws CloneNotSupportedException {
		return (ContactEntity) super.clone();
	}

	/**
	 * Table read and written by every database method here, and also usable by other classes
	 * because it is public.
	 */
	public static final String tableName = "allcontacts";

	/**
	 * Primary key for saveInDB and getContactById, kept as text; getId parses it to a number.
	 */
	private String _id = "";
	private String name = "";
	private String number = "";
	private String photoURL = "";
	private String photoFileId = "";
	private String groups = "";
	private String namePinyin = "";
	private String brithDay = "";
	/**
	 * Flag fields from here down hold "0" for true and "1" for false, matching the column values
	 * the static readers compare against "0".
	 */
	private String isSchool = "0";
	private String isMatch = "0";

	// 0为老师，其余都是学生
	private String mIsTeacher = "0";
	private String isSMSonline = "0";
	private String isWebonline = "0";
	private String isClientonline = "0";
	private String letter = "";
	private String position = "";
	private String email = "";
	private String icCard = "";
	private String sex = "";
	private String stuNum = "";
	private String landline = "";
	private String family_contacts = "";

	/**
	 * In-memory selection state only; saveInDB does not write it and the readers leave it at its
	 * default of true.
	 */
	private boolean selected = true;

	public ContactEntity() {
		super();
		this.name = "";
		this.number = "";
	}

	/**
	 * Upsert by _id: counts rows already holding this _id, inserts when there are none, otherwise
	 * updates every row with that _id using the same values.
	 */
	public void saveInDB() {
		ContentValues values = new ContentValues();
		values.put("_id", _id);
		values.put("name", name);
		values.put("number", number);
		// The file id is stored in the photoURL column, and every reader puts that column back
		// into photoFileId, so the photoURL field itself is not saved.
		values.put("photoURL", photoFileId);
		values.put("groups", groups);
		values.put("namePinyin", namePinyin);
		values.put("brithDay", brithDay);
		values.put("isSchool", isSchool);

		values.put("isMatch", isMatch);
		values.put("isTeacher", mIsTeacher);
		values.put("isSMSonline", isSMSonline);
		values.put("isWebonline", isWebonline);
		values.put("isClientonline", isClientonline);
		values.put("letter", letter);
		values.put("position", position);
		values.put("email", email);
		values.put("icCard", icCard);
		values.put("sex", sex);
		values.put("stuNum", stuNum);
		values.put("landline", landline);
		values.put("family_contacts", family_contacts);
		Cursor cursor = DatabaseHelper
				.getInstance()
				.getWritableDatabase()
				.rawQuery("select * from " + tableName + " where _id=?",
						new String[] { _id });
		// Only the count is needed to pick insert or update, so the cursor is closed at once.
		long countSame = cursor.getCount();
		cursor.close();

		if (countSame <= 0) {
			DatabaseHelper.getInstance().insert(tableName, values);
		} else {
			DatabaseHelper
					.getInstance()
					.getWritableDatabase()
					.update(tableName, values, "_id = ?", new String[] { _id });
		}
	}

	/**
	 * True when at least one row has isTeacher '0', the teacher value; any exception while
	 * querying is swallowed and yields false.
	 */
	public static boolean existsTeacher() {
		boolean isTea = false;
		Cursor cursor = null;
		try {
			cursor = DatabaseHelper
					.getInstance()
					.getReadableDatabase()
					.rawQuery(
							"select * from " + tableName
									+ " where isTeacher = '" + "0" + "'", null);
			if (cursor.getCount() > 0) {
				isTea = true;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return isTea;
	}

	/**
	 * Same as existsTeacher but looks for isTeacher '1', the value setTeacher(false) writes.
	 */
	public static boolean existsStudents() {
		boolean isStu = false;
		Cursor cursor = null;
		try {
			cursor = DatabaseHelper
					.getInstance()
					.getReadableDatabase()
					.rawQuery(
							"select * from " + tableName
									+ " where isTeacher = '" + "1" + "'", null);
			if (cursor.getCount() > 0) {
				isStu = true;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return isStu;
	}

	/**
	 * Loads every row into entities and sorts them with ContactUtils.sortContacts. An empty table
	 * makes moveToFirst fail, so the result is null rather than an empty list.
	 */
	public static List<ContactEntity> getAllContacts() {

		List<ContactEntity> contactEntities = null;

		Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
				.rawQuery("select * from " + tableName, null);

		if (cursor != null && cursor.getCount() >= 0 && cursor.moveToFirst()) {

			contactEntities = new ArrayList<ContactEntity>();

			do {

				// Column text "0" becomes true here, and setTeacher turns it back into "0", so the
				// flag survives a round trip.
				boolean isTeacher = TextUtils.equals(cursor.getString(cursor
						.getColumnIndex("isTeacher")), "0");

				ContactEntity contactEntity = new ContactEntity();

				contactEntity.set_id(cursor.getString(cursor
						.getColumnIndex("_id")));

				// setName clears namePinyin, so the name must be set before setNamePinyin below or
				// the stored pinyin would be wiped.
				contactEntity.setName(cursor.getString(cursor
						.getColumnIndex("name")));

				contactEntity.setNumber(cursor.getString(cursor
						.getColumnIndex("number")));

				contactEntity.setSex(cursor.getString(cursor
						.getColumnIndex("sex")));

				// The photoURL column holds the file id written by saveInDB, so it is loaded into
				// photoFileId.
				contactEntity.setPhotoFileId(cursor.getString(cursor
						.getColumnIndex("photoURL")));

				contactEntity.setNamePinyin(cursor.getString(cursor
						.getColumnIndex("namePinyin")));

				contactEntity.setbrithDay(cursor.getString(cursor
						.getColumnIndex("brithDay")));

				contactEntity.setisSchool(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isSchool")), "0"));

				contactEntity.setMatch(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isMatch")), "0"));

				contactEntity.setTeacher(isTeacher);

				contactEntity.setisSMSonline(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isSMSonline")), "0"));

				contactEntity.setisWebonline(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isWebonline")), "0"));

				contactEntity.setisClientonline(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isClientonline")),
						"0"));

				contactEntity.setLetter(cursor.getString(cursor
						.getColumnIndex("letter")));
				contactEntity.setPosition(cursor.getString(cursor
						.getColumnIndex("position")));
				contactEntity.setEmail(cursor.getString(cursor
						.getColumnIndex("email")));
				contactEntity.setIcCard(cursor.getString(cursor
						.getColumnIndex("icCard")));
				contactEntity.setStuNum(cursor.getString(cursor
						.getColumnIndex("stuNum")));
				contactEntity.setLandline(cursor.getString(cursor
						.getColumnIndex("landline")));
				contactEntity.setFamily_contacts(cursor.getString(cursor
						.getColumnIndex("family_contacts")));
				contactEntity.setGroups(cursor.getString(cursor
						.getColumnIndex("groups")));

				contactEntities.add(contactEntity);
			} while (cursor.moveToNext());

			// Sorting happens only when the list was created, so a null result is never passed to
			// sortContacts.
			ContactUtils.sortContacts(contactEntities);
		}
		if (cursor != null)
			cursor.close();

		return contactEntities;
	}

	/**
	 * Deletes all rows of the contacts table in one call, with no condition.
	 */
	public static void clearContactsTable() {

		DatabaseHelper.getInstance().getWritableDatabase()
				.delete(ContactEntity.tableName, null, null);

	}

	/**
	 * 获取联系人
	 * 
	 * @param isTeacher
	 */
	public static List<ContactEntity> getAllContacts(boolean isTeacher) {

		// Reads without the SMS filter, so every row is a candidate before the teacher split.
		return getAllContacts(isTeacher, false);
	}

	/**
	 * The SMS flag narrows rows in SQL, while the teacher split is applied in Java after each
	 * entity is built. The result is null when the query returns no rows, but an empty sorted list
	 * when rows exist and none match the teacher side.
	 */
	public static List<ContactEntity> getAllContacts(boolean isTeacher,
			boolean isSMSOnlie) {

		List<ContactEntity> contactEntities = null;

		StringBuilder sql = new StringBuilder("select * from ").append(
				ContactEntity.tableName);

		if (isSMSOnlie) {
			// '0' is the stored value for true, so this keeps only contacts whose SMS-online flag
			// is set.
			sql.append(" where isSMSonline = '0'");
		}

		Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
				.rawQuery(sql.toString(), null);

		if (cursor != null && cursor.getCount() >= 0 && cursor.moveToFirst()) {

			contactEntities = new ArrayList<ContactEntity>();

			do {

				boolean isTea = TextUtils.equals(cursor.getString(cursor
						.getColumnIndex("isTeacher")), "0");

				ContactEntity contactEntity = new ContactEntity();

				contactEntity.set_id(cursor.getString(cursor
						.getColumnIndex("_id")));

				contactEntity.setName(cursor.getString(cursor
						.getColumnIndex("name")));
				contactEntity.setSex(cursor.getString(cursor
						.getColumnIndex("sex")));

				contactEntity.setNumber(cursor.getString(cursor
						.getColumnIndex("number")));

				contactEntity.setPhotoFileId(cursor.getString(cursor
						.getColumnIndex("photoURL")));

				contactEntity.setNamePinyin(cursor.getString(cursor
						.getColumnIndex("namePinyin")));

				contactEntity.setbrithDay(cursor.getString(cursor
						.getColumnIndex("brithDay")));

				contactEntity.setisSchool(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isSchool")), "0"));

				contactEntity.setMatch(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isMatch")), "0"));

				contactEntity.setTeacher(isTea);

				contactEntity.setisSMSonline(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isSMSonline")), "0"));

				contactEntity.setisWebonline(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isWebonline")), "0"));

				contactEntity.setisClientonline(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isClientonline")),
						"0"));
				contactEntity.setLetter(cursor.getString(cursor
						.getColumnIndex("letter")));

				contactEntity.setPosition(cursor.getString(cursor
						.getColumnIndex("position")));

				contactEntity.setEmail(cursor.getString(cursor
						.getColumnIndex("email")));

				contactEntity.setIcCard(cursor.getString(cursor
						.getColumnIndex("icCard")));

				contactEntity.setStuNum(cursor.getString(cursor
						.getColumnIndex("stuNum")));

				contactEntity.setLandline(cursor.getString(cursor
						.getColumnIndex("landline")));

				contactEntity.setFamily_contacts(cursor.getString(cursor
						.getColumnIndex("family_contacts")));
				contactEntity.setGroups(cursor.getString(cursor
						.getColumnIndex("groups")));

				// Keeps teachers when isTeacher is true and everyone else when it is false, so
				// each row lands in exactly one of the two calls.
				if (isTeacher) {
					if (contactEntity.isTeacher()) {
						contactEntities.add(contactEntity);
					}
				} else {
					if (!contactEntity.isTeacher()) {
						contactEntities.add(contactEntity);
					}
				}

			} while (cursor.moveToNext());
		}

		cursor.close();
		if (contactEntities != null) {
			ContactUtils.sortContacts(contactEntities);
		}

		return contactEntities;
	}

	/**
	 * 获取联系人
	 * 
	 * @param isTeacher
	 * @param contactEntities
	 */
	public static List<ContactEntity> getAllContacts(boolean isTeacher,
			List<ContactEntity> contactEntities) {

		// Filters an already loaded list in memory with the same teacher rule as the database
		// version, keeps the input order, does not sort, and returns an empty list when nothing
		// matches.
		List<ContactEntity> newContactEntities = new ArrayList<ContactEntity>();

		for (int i = 0, size = contactEntities.size(); i < size; i++) {
			ContactEntity contactEntity = contactEntities.get(i);
			if (isTeacher) {
				if (contactEntity.isTeacher()) {
					newContactEntities.add(contactEntity);
				}
			} else {
				if (!contactEntity.isTeacher()) {
					newContactEntities.add(contactEntity);
				}
			}

		}

		return newContactEntities;
	}

	public static ContactEntity getContactById(String contactId) {

		ContactEntity contactEntity = null;

		// A null id is bound as "", so the query runs and matches only a row whose _id is empty.
		Cursor cursor = DatabaseHelper.getInstance().getWritableDatabase()
				.rawQuery("select * from " + tableName + " where _id=?",
						new String[] { contactId == null ? "" : contactId });

		// Only the first matching row is read; with no match the method returns null.
		if (cursor != null && cursor.getCount() > 0) {

			if (cursor.moveToFirst()) {

				contactEntity = new ContactEntity();

				contactEntity.set_id(cursor.getString(cursor
						.getColumnIndex("_id")));

				contactEntity.setName(cursor.getString(cursor
						.getColumnIndex("name")));
				contactEntity.setSex(cursor.getString(cursor
						.getColumnIndex("sex")));

				contactEntity.setNumber(cursor.getString(cursor
						.getColumnIndex("number")));

				contactEntity.setPhotoFileId(cursor.getString(cursor
						.getColumnIndex("photoURL")));

				contactEntity.setNamePinyin(cursor.getString(cursor
						.getColumnIndex("namePinyin")));

				contactEntity.setbrithDay(cursor.getString(cursor
						.getColumnIndex("brithDay")));

				contactEntity.setisSchool(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isSchool")), "0"));

				contactEntity.setMatch(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isMatch")), "0"));

				contactEntity.setTeacher(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isTeacher")), "0"));

				contactEntity.setisSMSonline(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isSMSonline")), "0"));

				contactEntity.setisWebonline(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isWebonline")), "0"));

				contactEntity.setisClientonline(TextUtils.equals(cursor
						.getString(cursor.getColumnIndex("isClientonline")),
						"0"));
				contactEntity.setLetter(cursor.getString(cursor
						.getColumnIndex("letter")));
				contactEntity.setPosition(cursor.getString(cursor
						.getColumnIndex("position")));
				contactEntity.setEmail(cursor.getString(cursor
						.getColumnIndex("email")));
				contactEntity.setIcCard(cursor.getString(cursor
						.getColumnIndex("icCard")));
				contactEntity.setStuNum(cursor.getString(cursor
						.getColumnIndex("stuNum")));
				contactEntity.setLandline(cursor.getString(cursor
						.getColumnIndex("landline")));
				contactEntity.setFamily_contacts(cursor.getString(cursor
						.getColumnIndex("family_contacts")));
				contactEntity.setGroups(cursor.getString(cursor
						.getColumnIndex("groups")));

			}
		}
		if (cursor != null)
			cursor.close();

		return contactEntity;
	}

	/**
	 * Accessors below store null as "", so most String getters return "" instead of null.
	 */
	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id == null ? "" : _id;
	}

	public String getFamily_contacts() {
		return family_contacts;
	}

	public void setFamily_contacts(String family_contacts) {
		this.family_contacts = family_contacts == null ? "" : family_contacts;
	}

	public String getLandline() {
		return landline;
	}

	public void setLandline(String landline) {
		this.landline = landline == null ? "" : landline;
	}

	public boolean isTeacher() {
		// "0" means teacher, matching the isTeacher column values used by the queries above.
		return "0".equals(mIsTeacher);
	}

	public void setTeacher(boolean isTeacher) {
		if (isTeacher)
			this.mIsTeacher = "0";
		else
			this.mIsTeacher = "1";
	}

	public boolean getisWebonline() {
		return isWebonline.equals("0");
	}

	public void setisWebonline(boolean isWebonline) {
		if (isWebonline)
			this.isWebonline = "0";
		else
			this.isWebonline = "1";
	}

	public boolean getisClientonline() {
		return isClientonline.equals("0");
	}

	public void setisClientonline(boolean isClientonline) {
		if (isClientonline)
			this.isClientonline = "0";
		else
			this.isClientonline = "1";
	}

	public String getIcCard() {
		return icCard;
	}

	public void setIcCard(String icCard) {
		this.icCard = icCard == null ? "" : icCard;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email == null ? "" : email;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter == null ? "" : letter;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex == null ? "" : sex;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position == null ? "" : position;
	}

	public String getGroups() {
		return groups;
	}

	/**
	 * Turns the groups JSON array into a comma-separated list of its groupname values; for
	 * [{"groupname":"A"},{"groupname":"B"}] the loop builds "A,B," and the last comma is dropped,
	 * giving "A,B".
	 */
	public String getSimpleGroups() {
		String gstr = this.groups;

		if (gstr != null && !TextUtils.isEmpty(gstr)) {
			StringBuilder strb = new StringBuilder();
			try {
				JSONArray groups = new JSONArray(gstr);

				for (int i = 0, l = groups.length(); i < l; i++) {
					strb.append(groups.optJSONObject(i).optString("groupname"))
							.append(",");
				}

				// An empty array leaves the builder empty, so nothing is deleted and "" is
				// returned.
				if (strb.length() > 0) {
					strb.deleteCharAt(strb.length() - 1);
				}

				return strb.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	public void setGroups(String groups) {
		this.groups = groups == null ? "" : groups;
	}

	public String getbrithDay() {
		return brithDay;
	}

	public void setbrithDay(String brithDay) {
		this.brithDay = brithDay == null ? "" : brithDay;
	}

	public boolean getisSchool() {
		return isSchool.equals("0");
	}

	public void setisSchool(boolean isSchool) {
		if (isSchool)
			this.isSchool = "0";
		else
			this.isSchool = "1";
	}

	public boolean getisSMSonline() {
		return isSMSonline.equals("0");
	}

	public void setisSMSonline(boolean isSMSonline) {
		if (isSMSonline)
			this.isSMSonline = "0";
		else
			this.isSMSonline = "1";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
		// Clearing the cached pinyin makes getNamePinyin recompute it from the new name on its
		// next call.
		this.namePinyin = "";
	}

	public String getStuNum() {
		return stuNum;
	}

	public void setStuNum(String stuNum) {
		this.stuNum = stuNum == null ? "" : stuNum;
	}

	public String getNumber() {
		if (TextUtils.isEmpty(number)) {
		}
		return number;
	}

	public void setNumber(String number) {
		this.number = number == null ? "" : number;
	}

	public String getPhotoFileId() {
		return photoFileId;
	}

	/**
	 * Unlike the other setters this keeps null; non-empty ids are trimmed so the photo address
	 * gets no stray spaces.
	 */
	public void setPhotoFileId(String photoFileId) {
		this.photoFileId = photoFileId;
		if (!TextUtils.isEmpty(this.photoFileId)) {
			this.photoFileId = this.photoFileId.trim();
		}
	}

	/**
	 * A file id that is set and not "0" is formatted into ApiUrls.fileGetUrlFormat with the width
	 * and height; otherwise the stored photoURL is returned, or "" when that is empty too.
	 */
	public String getPhotoURL(int width, int height) {

		String string = "";

		if (!TextUtils.isEmpty(photoFileId) && !"0".equals(photoFileId)) {
			string = String.format(Locale.getDefault(),
					ApiUrls.fileGetUrlFormat, photoFileId, width, height);
		} else if (!TextUtils.isEmpty(photoURL)) {
			string = photoURL;
		}

		return string;
	}

	public String getPhotoURL() {
		// Default square size passed as both width and height.
		int PHOTO_SIZE = 70; // 联系人头像70px
		return getPhotoURL(PHOTO_SIZE, PHOTO_SIZE);
	}

	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL == null ? "" : photoURL;
	}

	public void setNamePinyin(String namePinyin) {
		this.namePinyin = namePinyin == null ? "" : namePinyin;
	}

	/**
	 * Computes the pinyin from name on first use and caches it in the field; when the conversion
	 * gives null or "", two spaces are stored, so the result is never empty.
	 */
	public String getNamePinyin() {
		if (TextUtils.isEmpty(namePinyin)) {
			namePinyin = ContactUtils.toPinyin(name);
		}

		if (namePinyin == null || TextUtils.isEmpty(namePinyin)) {
			namePinyin = "  ";
		}

		return namePinyin;
	}

	/**
	 * Stored as "0" for true like the other flags, and read back by isMatch.
	 */
	public void setMatch(boolean isMatch) {
		if (isMatch)
			this.isMatch = "0";
		else
			this.isMatch = "1";
	}

	public boolean isMatch() {
		return isMatch.equals("0");
	}

	/**
	 * An empty number never matches; otherwise the comparison rules come from
	 * ContactUtils.isSamePhoneNumber.
	 */
	public boolean matchNumber(String number) {
		if (TextUtils.isEmpty(number))
			return false;

		return ContactUtils.isSamePhoneNumber(number, this.number);
	}

	/**
	 * Compares only the other contact's phone number, so two contacts with different names but the
	 * same number match.
	 */
	public boolean matchContact(ContactEntity contactEntity) {
		if (contactEntity == null)
			return false;

		return matchNumber(contactEntity.number);
	}

	/**
	 * Plain substring test on the stored number after trimming the key, so "138" matches
	 * "13800001111".
	 */
	public boolean containNumber(String s) {
		if (TextUtils.isEmpty(s) || s == null)
			return false;
		s = s.trim();

		return number.contains(s);
	}

	/**
	 * Tries, in order, the phone number, the name ignoring case, any pinyin syllable beginning
	 * with the key, and the string of syllable initials.
	 */
	public boolean containKey(String key) {
		if (containNumber(key))
			return true;
		// The key is lowercased, but the pinyin and initials it is compared with below are used as
		// stored.
		key = key.toLowerCase(Locale.getDefault());
		if (!TextUtils.isEmpty(name) && name.toLowerCase(Locale.getDefault()).contains(key))
			return true;

		String pyStr = getNamePinyin();

		if (!TextUtils.isEmpty(pyStr)) {
			// For a pinyin string such as zhang_san with key "zs", neither syllable starts with
			// "zs", the initials build "zs", and the final test returns true.
			String[] pinyins = pyStr.split("_");
			StringBuilder sbuilder = new StringBuilder();

			// 拼音以关键字开头，或者首字母组合包含关键字
			for (String py : pinyins) {
				if (!TextUtils.isEmpty(py)) {
					if (py.startsWith(key)) {
						return true;
					} else {
						// Only non-empty syllables add an initial, so doubled underscores do not
						// shift the initials.
						sbuilder.append(py.charAt(0));
					}
				}
			}

			if (sbuilder.toString().contains(key))
				return true;
		}
		return false;
	}

	/**
	 * Returns _id as an int, or 0 when it is not a valid number, for example when it is "".
	 */
	@Override
	public int getId() {
		int id = 0;
		try {
			id = Integer.parseInt(_id);
		} catch (Exception e) {
		}
		return id;
	}

	@Override
	public boolean isGroup() {
		return false;
	}

	@Override
	public int getContactsCount() {
		return 1;
	}

	/**
	 * Defaults to true for each new or loaded contact until setSelected changes it.
	 */
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
