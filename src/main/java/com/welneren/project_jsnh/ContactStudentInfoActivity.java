/*
 * Shows one student contact. onCreate takes the ContactEntity passed under "item_key", and
 * onResume re-reads it from the local contact store and fills the profile fields, photo, group
 * grid and parents' list; things routes the title and button clicks. showPhoto, showGroups and
 * getSexText are static so the teacher detail screen can reuse them on its own layout, which
 * therefore needs the same view ids. The edit button opens the student editor with the current
 * contact, and the refresh in onResume is what shows the saved changes when that editor returns.
 */
package com.welneren.project_jsnh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneren.app.ContactUtils;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.fragment.ContactsPageFragment;
import com.pt.loadimage.ToastUtil;
import com.welneren.app.ChatManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生联系人详情：资料、头像、所在群组和家长联系方式；打电话、发消息、删除聊天记录，班主任可编辑。
 */
public class ContactStudentInfoActivity extends BaseActivity {
	/**
	 * Set in onCreate from the intent and replaced in onResume by the stored copy when one exists;
	 * every click handler reads it.
	 */
	ContactEntity contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_student_info);
		// The extra must be present, because onResume calls get_id on it directly.
		contact = (ContactEntity) getIntent().getSerializableExtra("item_key");
		// 与通讯录页的“添加学生”按钮一样，只有班主任能修改学生
		setViewVisible(R.id.title_edit, TextUtils.equals(ChatManager.getCurrentUser().role, "班主任"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 编辑保存后本地通讯录已更新，回到本页时重新读取
		ContactEntity saved = ContactEntity.getContactById(contact.get_id());
		// Keeps the intent's copy when the store has no entry for this id.
		if (saved != null) {
			contact = saved;
		}
		setTextById(R.id.title_title, contact.getName());
		setTextById(R.id.tvContactName, contact.getName());
		setTextById(R.id.tvContactSex, getSexText(contact.getSex()));
		setTextById(R.id.tvContactBirthday, contact.getbrithDay());
		setTextById(R.id.tvContactStuNum, contact.getStuNum());
		setTextById(R.id.tvContactIcCard, contact.getIcCard());
		setTextById(R.id.tvContactResident, contact.getisSchool() ? "住校" : "走读");
		showPhoto(this, contact);
		showGroups(this, contact);

		LinearLayout familyLayout = (LinearLayout) findViewById(R.id.llContactFamily);
		// Cleared first because onResume runs on every return to the page and would otherwise
		// append the rows again.
		familyLayout.removeAllViews();
		try {
			// An empty family_contacts string is parsed as an empty array, giving no rows and a
			// count of 0. On malformed JSON the rows added before the bad element stay on screen.
			JSONArray array = new JSONArray(TextUtils.isEmpty(contact.getFamily_contacts()) ? "[]" : contact.getFamily_contacts());
			for (int i = 0; i < array.length(); i++) {
				JSONObject family = array.getJSONObject(i);
				TextView row = new TextView(this);
				row.setPadding(0, 10, 0, 10);
				row.setTextSize(15);
				row.setTextColor(Color.BLACK);
				// Each row reads "named name phone", and optString gives an empty string for any
				// key that is absent.
				row.setText(family.optString("named") + " " + family.optString("name") + " " + family.optString("phone"));
				familyLayout.addView(row);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The count comes from the rows actually added, so it matches what is shown even after a
		// parse error.
		setTextById(R.id.tvContactFamilyCount, "家长联系方式(" + familyLayout.getChildCount() + ")");
	}

	@Override
	public void things(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.title_edit:
			Intent intent = new Intent(this, ContactAddEditStudentActivity.class);
			intent.putExtra("item_key", contact);
			startActivity(intent);
			break;
		case R.id.btnContactCall:
			// 拨打家长电话：多个号码时选择，一个时直接拨号
			try {
				// An empty string shows the toast directly; a JSONException from callContact shows
				// the same message.
				if (TextUtils.isEmpty(contact.getFamily_contacts())) {
					ToastUtil.showToast("无可拨打号码！");
				} else {
					ContactsPageFragment.callContact(this, contact);
				}
			} catch (JSONException e) {
				ToastUtil.showToast("无可拨打号码！");
			}
			break;
		case R.id.btnContactChat:
			ContactUtils.startChat(this, contact);
			break;
		case R.id.btnContactDeleteHistory:
			ContactUtils.showDeleteHistoryDialog(this, contact);
			break;
		default:
			break;
		}
	}

	static String getSexText(String sex) {
		// Codes "1" and "2" map to male and female; any other value, including null, gives an
		// empty label.
		return "1".equals(sex) ? "男" : ("2".equals(sex) ? "女" : "");
	}

	/** 头像，背景表示是否在线 */
	static void showPhoto(Activity activity, ContactEntity contact) {
		ImageView photo = (ImageView) activity.findViewById(R.id.ivContactPhoto);
		// The photo URL is requested at the on-screen size in pixels, square.
		int size = activity.getResources().getDimensionPixelSize(R.dimen.more_info_head_big_size);
		String url = contact.getPhotoURL(size, size);
		if (TextUtils.isEmpty(url)) {
			photo.setImageResource(R.drawable.default_user_head);
		} else {
			ImageLoader.getInstance().displayImage(url, photo);
		}
		// The background, not the image, shows online status, so it is set whichever image branch
		// ran.
		photo.setBackgroundResource(contact.getisClientonline() ? R.drawable.baseicon_online : R.drawable.baseicon_offline);
	}

	/** 所在群组，每组一格，一行五个 */
	static void showGroups(Activity activity, ContactEntity contact) {
		GridLayout grid = (GridLayout) activity.findViewById(R.id.contactinfolayout_gridlayout);
		grid.removeAllViews();
		// Five columns across the screen width minus 20px; for example, a 1080px screen gives
		// (1080-20)/5 = 212px per item.
		int itemWidth = (activity.getResources().getDisplayMetrics().widthPixels - 20) / 5;
		try {
			JSONArray array = new JSONArray(TextUtils.isEmpty(contact.getGroups()) ? "[]" : contact.getGroups());
			for (int i = 0; i < array.length(); i++) {
				View item = LayoutInflater.from(activity).inflate(R.layout.contactinfolayout_griditemlayout, null);
				((TextView) item.findViewById(R.id.contactinfolayout_griditemlayout_groupname)).setText(array.getJSONObject(i).optString("groupname"));
				grid.addView(item);
				// The width is set after addView because an item inflated with a null parent has
				// no layout params until it is added to the grid.
				item.getLayoutParams().width = itemWidth;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((TextView) activity.findViewById(R.id.contactinfolayout_gridtext)).setText("所在群组(" + grid.getChildCount() + ")");
	}
}
