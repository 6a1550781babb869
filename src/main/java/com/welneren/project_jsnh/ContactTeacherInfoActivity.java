/*
 * Shows one teacher contact using the same flow as the student screen. The ContactEntity from the
 * intent is refreshed from the local store in onResume and the fields are filled. The student
 * screen's static helpers then draw the photo and the group grid into this layout. Clicks go
 * through things, and the edit button opens the teacher editor with the current contact.
 */
package com.welneren.project_jsnh;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.welneren.app.ChatManager;
import com.welneren.app.ContactUtils;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.pt.loadimage.ToastUtil;

/**
 * 教师联系人详情：资料、头像和所在群组；打电话、发消息、删除聊天记录，能管理群组的角色可编辑其群组。
 */
public class ContactTeacherInfoActivity extends BaseActivity {
	ContactEntity contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_teacher_info);
		contact = (ContactEntity) getIntent().getSerializableExtra("item_key");
		// 与通讯录页的“群组”按钮一样，家长和校长不能编辑群组
		String role = ChatManager.getCurrentUser().role;
		// Any other role, including a null one, sees the edit button.
		setViewVisible(R.id.title_edit, !TextUtils.equals(role, "家长") && !TextUtils.equals(role, "校长"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 编辑保存后本地通讯录已更新，回到本页时重新读取
		ContactEntity saved = ContactEntity.getContactById(contact.get_id());
		// Falls back to the intent's copy when the contact is not in the local store.
		if (saved != null) {
			contact = saved;
		}
		setTextById(R.id.title_title, contact.getName());
		setTextById(R.id.tvContactName, contact.getName());
		setTextById(R.id.tvContactSex, ContactStudentInfoActivity.getSexText(contact.getSex()));
		setTextById(R.id.tvContactBirthday, contact.getbrithDay());
		setTextById(R.id.tvContactPosition, contact.getPosition());
		setTextById(R.id.tvContactPhone, contact.getNumber());
		setTextById(R.id.tvContactLandline, contact.getLandline());
		setTextById(R.id.tvContactEmail, contact.getEmail());
		ContactStudentInfoActivity.showPhoto(this, contact);
		ContactStudentInfoActivity.showGroups(this, contact);
	}

	@Override
	public void things(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.title_edit:
			Intent intent = new Intent(this, ContactsAddEditTeacherActivity.class);
			intent.putExtra("item_key", contact);
			startActivity(intent);
			break;
		case R.id.btnContactCall:
			if (TextUtils.isEmpty(contact.getNumber())) {
				ToastUtil.showToast("无可拨打号码！");
			} else {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.getNumber())));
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
}
