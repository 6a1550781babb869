/*
 * Edits the signed-in user's profile on a clone of the current UserInfo and shows the teacher-only
 * fields unless the user is a student. It posts the form to the user API's Update endpoint. On a
 * zero result the response is applied to the current user, a fresh detail request is sent, and
 * onBackPressed returns to the profile page; on failure the current user is left untouched. Both
 * the back button and a successful save go through onBackPressed, which reopens the profile
 * screen.
 */
package com.welneren.project_jsnh;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioGroup;

import com.loopj.android.http.RequestParams;
import com.welneren.app.ChatManager;
import com.welneren.app.TextFailureJsonHandler;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.util.ApiUrls;
import com.pt.loadimage.ToastUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 编辑我的资料。家长只改姓名和邮箱；教师还可改性别、生日、职务和固定电话。保存后刷新当前用户并回到我的资料。
 */
public class More_MyInfoEditActivity extends BaseActivity {
	/** 编辑用的副本，保存成功前不改动当前用户 */
	UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_myinfo_edit);
		setRootClickListener();
		UserInfo current = ChatManager.getCurrentUser();
		// With no signed-in user there is nothing to edit, so the screen closes before any field
		// is filled.
		if (current == null) {
			finish();
			return;
		}
		userInfo = current.clone();
		boolean isStudent = userInfo.isStudent();
		setViewVisible(R.id.llMyInfoTeacherFields, !isStudent);
		setTextById(R.id.etMyInfoName, userInfo.name);
		setTextById(R.id.etMyInfoEmail, userInfo.getEmail());
		if (!isStudent) {
			int sex = userInfo.getSexIndex();
			((RadioGroup) findViewById(R.id.rgMyInfoSex)).check(sex == 1 ? R.id.rbMyInfoMale : (sex == 2 ? R.id.rbMyInfoFemale : -1));
			setTextById(R.id.tvMyInfoBirthday, userInfo.getBirthday());
			setTextById(R.id.etMyInfoPosition, userInfo.getTeacherPosition());
			setTextById(R.id.etMyInfoLandline, userInfo.getLandline());
		}
	}

	@Override
	public void onBackPressed() {
		// 我的资料打开本页时已关闭，返回时重新打开
		startActivity(new Intent(this, More_MyInfoActivity.class));
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public void things(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.tvMyInfoBirthday:
			showBirthdayPicker();
			break;
		case R.id.btnSaveMyInfo:
			// The form is sent only when isRapidClick is false and validateViews accepts the form
			// layout.
			if (!isRapidClick() && validateViews(findViewById(R.id.llMyInfoForm))) {
				saveMyInfo();
			}
			break;
		default:
			break;
		}
	}

	private void showBirthdayPicker() {
		// These defaults are used unless the shown birthday is three dash-separated numbers. The
		// month is zero-based, as DatePickerDialog expects.
		int year = 1980, month = 0, day = 1;
		String[] parts = getTextById(R.id.tvMyInfoBirthday).split("-");
		try {
			if (parts.length == 3) {
				year = Integer.parseInt(parts[0].trim());
				// The stored month is 1-based, so "1990-05-12" opens the picker on year 1990,
				// month index 4, day 12.
				month = Integer.parseInt(parts[1].trim()) - 1;
				day = Integer.parseInt(parts[2].trim());
			}
		} catch (NumberFormatException e) {
			// 无法识别的生日从默认日期开始选
		}
		new QuietDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Writes the date back zero-padded as yyyy-MM-dd with the month made 1-based
				// again; index 4 becomes "05".
				setTextById(R.id.tvMyInfoBirthday, String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
			}
		}, year, month, day).show();
	}

	/** 字段名与/user/Detail返回的一致 */
	private void saveMyInfo() {
		RequestParams params = new RequestParams();
		params.put("name", getTextById(R.id.etMyInfoName).trim());
		params.put("email", getTextById(R.id.etMyInfoEmail).trim());
		if (!userInfo.isStudent()) {
			int checked = ((RadioGroup) findViewById(R.id.rgMyInfoSex)).getCheckedRadioButtonId();
			// No selection sends "0", alongside the 1 and 2 codes that are read back as the sex
			// index.
			params.put("sex", checked == R.id.rbMyInfoMale ? "1" : (checked == R.id.rbMyInfoFemale ? "2" : "0"));
			params.put("birthday", getTextById(R.id.tvMyInfoBirthday));
			params.put("position", getTextById(R.id.etMyInfoPosition).trim());
			params.put("landline", getTextById(R.id.etMyInfoLandline).trim());
		}
		ChatManager.postAuthenticated(ApiUrls.userApiUrl + "Update", params, new TextFailureJsonHandler() {
			@Override
			public void onStart() {
				ToastUtil.showLoading(More_MyInfoEditActivity.this, "保存中...");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				// A missing result key reads as -1 and counts as a failure.
				if (json.optInt("result", -1) == 0) {
					// 返回的是/user/Detail的格式，先应用，再向服务器取一次最新资料
					ChatManager.getCurrentUser().applyChanged(json);
					ChatManager.requestUserDetail();
					ToastUtil.show("保存成功！");
					// Leaving goes through onBackPressed so the profile page is reopened showing
					// the applied values.
					onBackPressed();
				} else {
					String message = json.optString("message");
					ToastUtil.show(TextUtils.isEmpty(message) ? "保存失败！" : "保存失败！" + message);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
				ToastUtil.show("保存失败，请检查网络！");
			}

			@Override
			public void onFinish() {
				ToastUtil.hideLoading();
			}
		});
	}
}
