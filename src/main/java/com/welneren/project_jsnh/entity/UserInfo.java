/*
 * Builds a user profile from server JSON and answers role, sex, student, address and login-digest
 * queries about it. GetUserInfo reads a base identity record plus an optional detail record.
 * applyChanged later refreshes the profile from a detail document whose "users" list holds several
 * identities; it picks the entry with this id and saves the document to preferences. The detail
 * JSON is kept in a transient field, and parseRealReceiveId and pareRole search its "users" list.
 * clone copies through serialization, so a copy lacks that detail object.
 */
package com.welneren.project_jsnh.entity;

import android.text.TextUtils;

import com.welneren.util.ApiUrls;
import com.welneren.util.Md5Util;
import com.pt.loadimage.ToastUtil;
import com.utils.PrefsHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable, Cloneable {

	/**
	 * Holds one address entry; when parsed, a missing "id" becomes 0 and a missing "address"
	 * becomes an empty string.
	 */
	public static class Address implements Serializable {
		private static final long serialVersionUID = 8932062153227253076L;
		private int m_nId;
		private String m_strAddress;

		public int getId() {
			return m_nId;
		}

		public String getAddress() {
			return m_strAddress;
		}

		public Address(int nId, String strAddress) {
			m_nId = nId;
			m_strAddress = strAddress;
		}
	}

	private static final long serialVersionUID = 7081025799174180536L;
	private final static SimpleDateFormat s_sdfTime = new SimpleDateFormat(
			"yyyyMMddHHmm", Locale.getDefault());
	private final static SimpleDateFormat s_sdfExpiration = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.getDefault());

	public String id = "";
	public String name = "";
	public String role = "";
	public String team = "";
	public String phone = "";
	public String customerPhone = "";
	public String feetypes = "";
	private String expiration = "";
	private String headpicture = "";
	private int m_nUserIntegral;
	private String m_strLoginUserName;
	private String m_strPasswordMd5 = "";
	private int m_nSex;
	private String m_strBirthday = "";
	private String m_strLandline = "";
	private String m_strEmail = "";
	private String m_strICcard = "";
	private String m_strTeacherPosition;
	private String m_strStudentNum;
	private boolean m_bIsResidented;
	private UserInfo[] m_arrStudents;
	private Address[] m_arrAddress;
	/**
	 * Transient, so it is lost by clone and by any other serialization; parseRealReceiveId and
	 * pareRole then fall back to their defaults.
	 */
	private transient JSONObject m_objDetail;
	private boolean m_bIsAuthenticated;

	/**
	 * Parses the stored text as yyyy-MM-dd after trimming it. An empty value goes through the
	 * Date(String) constructor, which throws, so it ends in the catch. Any unparsable value also
	 * returns the current time.
	 */
	public Date getExpiration() {
		try {
			expiration = expiration.trim();
			Date date;
			if (!TextUtils.isEmpty(expiration))
				date = s_sdfExpiration.parse(expiration);
			else
				date = new Date(expiration);
			return date;
		} catch (Exception e) {
			return new Date();
		}

	}

	public String getExpirationString() {
		return expiration;
	}

	/**
	 * Returns the array only if it has at least one non-null entry, else null. Parsing leaves a
	 * null slot for each student whose id is not above 0, so an array of only skipped students
	 * reads as none.
	 */
	public UserInfo[] getStudents() {
		if (m_arrStudents != null) {
			for (UserInfo userInfo : m_arrStudents) {
				if (userInfo != null)
					return m_arrStudents;
			}
		}
		return null;
	}

	/**
	 * Skips the null slots left by parsing, so for [null, s5] it returns s5.
	 */
	public UserInfo getFirstValidStudent() {
		UserInfo[] students = getStudents();
		if (students == null)
			return null;
		for (UserInfo student : students) {
			if (student != null) {
				return student;
			}
		}
		return null;
	}

	public Address[] getAddress() {
		return m_arrAddress;
	}

	/**
	 * Example: an empty role is a student. A role containing "科任" counts as a high teacher, so it
	 * is not a student.
	 */
	public boolean isStudent() {
		return TextUtils.isEmpty(role)
				|| (!role.contains("主任") && !isHighTeacher());
	}

	public boolean isOAUser() {
		if (!TextUtils.isEmpty(role))
			return role.toUpperCase(Locale.getDefault()).contains("OA");
		return false;
	}

	public boolean isHeadTeacher() {
		return !TextUtils.isEmpty(role) && role.contains("校长");
	}

	public boolean isHighTeacher() {
		return !TextUtils.isEmpty(role)
				&& (isHeadTeacher() || role.contains("科任") || role
						.contains("年级主任"));
	}

	/**
	 * An empty id or "0" means no picture. Otherwise the id and the width, given twice, fill the
	 * shared URL format.
	 */
	public String getFullHeadPicture(int nWidth) {
		if (TextUtils.isEmpty(headpicture) || "0".equals(headpicture))
			return "";

		return String.format(Locale.getDefault(), ApiUrls.fileGetUrlFormat,
				headpicture, nWidth, nWidth);
	}

	public int getUserIntegral() {
		return m_nUserIntegral;
	}

	public void setUserIntegral(int userIntegral) {
		this.m_nUserIntegral = userIntegral;
	}

	public String getLoginUserName() {
		return m_strLoginUserName;
	}

	/**
	 * Gives 12 digits down to the minute. The same string must be passed to getMd5Password and
	 * sent with it, so the server can rebuild the digest.
	 */
	public String getTimeStamp() {
		return s_sdfTime.format(new Date());
	}

	// MD5 of login name + timestamp + upper-cased stored password hash
	public String getMd5Password(String strTimeStamp) {
		return Md5Util
				.md5(m_strLoginUserName + strTimeStamp
						+ m_strPasswordMd5.toUpperCase(Locale.getDefault()))
				.toUpperCase(Locale.getDefault());
	}

	public String getSex() {
		return m_nSex == 1 ? "男" : (m_nSex == 2 ? "女" : "未设定");
	}

	public int getSexIndex() {
		return m_nSex;
	}

	public String getBirthday() {
		return m_strBirthday;
	}

	public String getLandline() {
		return m_strLandline;
	}

	public String getEmail() {
		return m_strEmail;
	}

	public String getIccard() {
		return m_strICcard;
	}

	public String getResidented() {
		return m_bIsResidented ? "住读" : "走读";
	}

	public boolean isResidented() {
		return m_bIsResidented;
	}

	public String getStudentNum() {
		return m_strStudentNum;
	}

	public String getTeacherPosition() {
		return m_strTeacherPosition;
	}

	public boolean isEmailAuthenticated() {
		return m_bIsAuthenticated;
	}

	/**
	 * Parses only the base record, so the login name, email, phone and picture stay unset, and the
	 * password hash is empty.
	 */
	public static final UserInfo GetUserInfo(String strJson) {
		return GetUserInfo(strJson, "", "");
	}

	/**
	 * id, name, birthday and iccard are required. A missing one throws out to the caller's catch,
	 * and that blanks the whole profile, not just this student.
	 */
	private static final UserInfo GetStudentUserInfo(JSONObject stuJson)
			throws JSONException {
		UserInfo stuinfo = new UserInfo();
		stuinfo.id = stuJson.getString("id");
		stuinfo.name = stuJson.getString("name");
		stuinfo.m_strBirthday = stuJson.getString("birthday");
		stuinfo.m_strICcard = stuJson.getString("iccard");
		stuinfo.m_bIsResidented = stuJson.optBoolean("isresidented");
		stuinfo.m_nSex = stuJson.optInt("sex");
		stuinfo.m_strStudentNum = stuJson.optString("stunum");
		return stuinfo;
	}

	/**
	 * Never returns null. A missing required key (id, role, team, customer, customerphone,
	 * feetypes), or any other error outside the detail block, shows a toast and returns an empty
	 * UserInfo.
	 */
	public static final UserInfo GetUserInfo(String strJson, String strDetailJson,
			String strDefaultPasswordMd5) {
		UserInfo userInfo;

		try {
			JSONObject jsonObject = new JSONObject(strJson);
			userInfo = new UserInfo();

			userInfo.id = jsonObject.getString("id");
			userInfo.role = jsonObject.getString("role");
			userInfo.team = jsonObject.getString("team");
			userInfo.name = jsonObject.getString("customer");
			userInfo.customerPhone = jsonObject.getString("customerphone");
			userInfo.feetypes = jsonObject.getString("feetypes");
			userInfo.expiration = jsonObject.optString("expiration");
			userInfo.m_nSex = jsonObject.optInt("sex");
			userInfo.m_strLandline = jsonObject.optString("landline");
			userInfo.m_strBirthday = jsonObject.optString("birthday");
			userInfo.m_strTeacherPosition = jsonObject.optString("position");

			// The stored password hash comes only from the caller, never from the JSON.
			userInfo.m_strPasswordMd5 = strDefaultPasswordMd5;

			// "student" may be an array or a single object. The array keeps its length, so
			// [{"id":0},{"id":5,...}] gives [null, student5]. An empty array leaves the field
			// null.
			if (jsonObject.has("student")) {
				Object obj = jsonObject.get("student");
				if (obj instanceof JSONArray) {
					JSONArray studentArray = (JSONArray) obj;
					if (studentArray != null && studentArray.length() > 0) {
						userInfo.m_arrStudents = new UserInfo[studentArray
								.length()];
						JSONObject object;
						for (int i = 0; i < studentArray.length(); i++) {
							object = studentArray.getJSONObject(i);
							if (object != null && object.optInt("id") > 0) {
								userInfo.m_arrStudents[i] = GetStudentUserInfo(object);
							}
						}
					}
				} else if (obj instanceof JSONObject) {
					// A single object always makes a one-element array, even if its slot stays
					// null because the id is not above 0.
					userInfo.m_arrStudents = new UserInfo[1];
					JSONObject object = (JSONObject) obj;
					if (object != null && object != null
							&& object.optInt("id") > 0) {
						userInfo.m_arrStudents[0] = GetStudentUserInfo(object);
					}
				}
			}

			if (jsonObject.has("addresses")) {
				// getJSONArray throws if "addresses" is not an array, and that fails the whole
				// parse through the outer catch.
				JSONArray jsonArray = jsonObject.getJSONArray("addresses");
				if (jsonArray != null) {
					userInfo.m_arrAddress = new Address[jsonArray.length()];
					JSONObject object;
					for (int i = 0; i < jsonArray.length(); i++) {
						object = jsonArray.getJSONObject(i);
						userInfo.m_arrAddress[i] = new Address(object
								.optInt("id"), object.optString("address"));
					}
				}
			}

			// Detail parsing has its own catch, so a bad strDetailJson keeps the base fields and any
			// detail fields read before the failure. Its "name" replaces "customer", even when
			// missing (optString gives "").
			if (!TextUtils.isEmpty(strDetailJson)) {
				try {
					userInfo.m_objDetail = new JSONObject(strDetailJson);
					userInfo.m_strEmail = userInfo.m_objDetail
							.optString("email");
					userInfo.m_nUserIntegral = userInfo.m_objDetail
							.optInt("integral");
					userInfo.headpicture = userInfo.m_objDetail
							.optString("headpicture");
					userInfo.m_strLoginUserName = userInfo.m_objDetail
							.optString("phone");
					userInfo.name = userInfo.m_objDetail.optString("name");
					userInfo.phone = userInfo.m_objDetail.optString("phone");
					userInfo.m_bIsAuthenticated = userInfo.m_objDetail
							.optBoolean("isauthenticated");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.show("用户信息异常!");
			userInfo = new UserInfo();
		}

		return userInfo;
	}

	/**
	 * Students are checked before the user's own id. So a parent matches any of their children's
	 * ids, for example match("5") is true when a student has id "5".
	 */
	public boolean match(String strId) {
		if (m_arrStudents != null) {
			for (UserInfo userInfo : m_arrStudents) {
				if (userInfo != null && userInfo.id.equals(strId))
					return true;
			}
		}
		return id.equals(strId);
	}

	/**
	 * Converts the number to its decimal text, so 42 is compared as "42".
	 */
	public boolean match(int nId) {
		return match(nId + "");
	}

	// deep copy through serialization
	@Override
	public UserInfo clone() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			oos.close();

			ByteArrayInputStream bais = new ByteArrayInputStream(
					baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			UserInfo newUserInfo = (UserInfo) ois.readObject();
			ois.close();

			return newUserInfo;
		} catch (Exception e) {
			// Any serialization failure returns null, so callers must check the result.
			return null;
		}
	}

	/**
	 * The document must hold a "users" array. If no entry has this user's id, nothing changes. The
	 * entry's fields go in first; then the root's account fields go in, and the root "name"
	 * replaces the entry's "customer".
	 */
	public void applyChanged(JSONObject jsonRoot) {
		try {
			JSONArray jsonArray = jsonRoot.getJSONArray("users");
			JSONObject object = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				object = jsonArray.getJSONObject(i);
				if (object != null && object.getString("id").equals(id))
					break;
				object = null;
			}

			if (object == null)
				return;

			name = object.getString("customer");
			customerPhone = object.getString("customerphone");
			role = object.getString("role");
			team = object.getString("team");
			feetypes = object.getString("feetypes");
			expiration = object.optString("expiration");
			m_nSex = object.optInt("sex");
			m_strLandline = object.optString("landline");
			m_strBirthday = object.optString("birthday");
			m_strTeacherPosition = object.optString("position");

			// If "student" or "addresses" is absent, or the student array is empty, the old arrays
			// are kept rather than cleared.
			if (object.has("student")) {
				Object obj = object.get("student");
				if (obj instanceof JSONArray) {
					JSONArray studentArray = (JSONArray) obj;
					if (studentArray != null && studentArray.length() > 0) {
						m_arrStudents = new UserInfo[studentArray.length()];
						JSONObject stuJson;
						for (int i = 0; i < studentArray.length(); i++) {
							stuJson = studentArray.getJSONObject(i);
							if (stuJson != null && stuJson.optInt("id") > 0) {
								m_arrStudents[i] = GetStudentUserInfo(stuJson);
							}
						}
					}
				} else if (obj instanceof JSONObject) {
					m_arrStudents = new UserInfo[1];
					JSONObject stuJson = (JSONObject) obj;
					if (stuJson != null && stuJson != null
							&& stuJson.optInt("id") > 0) {
						m_arrStudents[0] = GetStudentUserInfo(stuJson);
					}
				}
			}

			if (object.has("addresses")) {
				JSONArray addressArray = object.getJSONArray("addresses");
				if (addressArray != null) {
					m_arrAddress = new Address[addressArray.length()];
					JSONObject jsonObject;
					for (int i = 0; i < addressArray.length(); i++) {
						jsonObject = addressArray.getJSONObject(i);
						m_arrAddress[i] = new Address(jsonObject.optInt("id"),
								jsonObject.optString("address"));
					}
				}
			}

			m_strEmail = jsonRoot.optString("email");
			m_nUserIntegral = jsonRoot.optInt("integral");
			headpicture = jsonRoot.optString("headpicture");
			m_strLoginUserName = jsonRoot.optString("phone");
			name = jsonRoot.optString("name");
			// getString throws if the root has no "phone". The fields set above stay changed, but
			// m_objDetail and the saved preference are not updated.
			phone = jsonRoot.getString("phone");
			m_bIsAuthenticated = jsonRoot.optBoolean("isauthenticated");

			// Storing the root lets parseRealReceiveId and pareRole see the fresh "users" list.
			// The same text is saved to preferences.
			m_objDetail = jsonRoot;
			PrefsHelper.save("current_user_detail_key", jsonRoot.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each entry is re-parsed through GetUserInfo, so an entry missing a required key becomes an
	 * empty profile and shows a toast. A JSONException partway stops the search and also returns
	 * strParentId.
	 */
	public String parseRealReceiveId(String strParentId) {
		if (this.m_objDetail != null && m_objDetail.has("users")) {
			try {
				JSONArray jsonArray = m_objDetail.getJSONArray("users");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					// The identity whose own id or one of whose students' ids is strParentId.
					// Falls back to strParentId when nothing matches.
					if (GetUserInfo(object.toString()).match(strParentId)) {
						return object.getString("id");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return strParentId;
	}

	/**
	 * Returns the role of the "users" entry whose id equals strUserId exactly. It returns an empty
	 * string when there is no detail, no match, or a JSON error.
	 */
	public String pareRole(String strUserId) {
		if (this.m_objDetail != null && m_objDetail.has("users")) {
			try {
				JSONArray jsonArray = m_objDetail.getJSONArray("users");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					if (object.optString("id").equals(strUserId)) {
						return object.getString("role");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

}
