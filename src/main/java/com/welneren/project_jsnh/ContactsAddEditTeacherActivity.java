/*
 * Provides the form for adding or editing a teacher contact and the groups it belongs to. onCreate
 * fills the fields and a grid of group tiles from the ContactEntity passed in, and LoadGroupsTask
 * then fetches every group so refreshGroupViews can list the non-default ones with an add button.
 * The grid, the list and selectedGroups are kept in step: each add or remove updates the list and
 * the grid, then rebuilds the list. On save, SaveTeacherTask compares selectedGroups with the
 * contact's stored groups string, posts the form and the added and removed ids, and stores the
 * returned teacher locally.
 */
package com.welneren.project_jsnh;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.ContactGroupEntity;
import com.welneren.util.ApiUrls;
import com.pt.loadimage.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's API-level check is silenced for the whole class, which uses android.widget.GridLayout and
 * other newer widgets.
 */
@SuppressLint("NewApi")
public class ContactsAddEditTeacherActivity extends BaseActivity {

	GridLayout groupGridLayout;
	LinearLayout listLayout;
	EditText nameEdit, stuNumEdit, icCardEdit, positionEdit, emailEdit;
	TextView birthDayText,titleText,saveText,sexText;
	ImageView  dateImage;
	TextView groupCountText;
	/**
	 * Null when adding a new teacher; otherwise the entity from the intent, whose groups string is
	 * the baseline that both diff methods compare against.
	 */
	ContactEntity contact;
	/**
	 * Width in pixels of one group tile: a fifth of the screen width after a 20 px margin, so a
	 * 1080 px screen gives (1080 - 20) / 5 = 212.
	 */
	int itemWidth;

	/**
	 * Every group from the background load, replaced only in LoadGroupsTask.onPostExecute and read
	 * by refreshGroupViews on the UI thread.
	 */
	List<ContactGroupEntity> allGroups = new ArrayList<ContactGroupEntity>();
	/**
	 * Groups the teacher should belong to after saving, one entry per tile in groupGridLayout; the
	 * tile count text reads the grid's child count, so the two must change together.
	 */
	List<ContactGroupEntity> selectedGroups = new ArrayList<ContactGroupEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.contactaddeditlayout1);

		itemWidth = (getResources().getDisplayMetrics().widthPixels - 20) / 5;

		findViewById(R.id.title_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.groupGridLayout = (GridLayout) findViewById(R.id.contactinfolayout_gridlayout);
		this.listLayout = (LinearLayout) findViewById(R.id.contactaddeditlayout_list);

		this.nameEdit = (EditText) findViewById(R.id.contactaddeditlayout_edit1);
		this.sexText = (TextView) findViewById(R.id.contactaddeditlayout_edit2);
		this.stuNumEdit = (EditText) findViewById(R.id.contactaddeditlayout_edit4);
		this.icCardEdit = (EditText) findViewById(R.id.contactaddeditlayout_edit5);
		this.positionEdit = (EditText) findViewById(R.id.contactaddeditlayout_edit6);
		this.emailEdit = (EditText) findViewById(R.id.contactaddeditlayout_edit7);
		this.birthDayText = (TextView) findViewById(R.id.contactaddeditlayout_text3);
		this.titleText = (TextView) findViewById(R.id.title_title);
		this.saveText = (TextView) findViewById(R.id.title_save);
		
		this.saveText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The argument is ignored; doInBackground posts the form's current contents.
				new SaveTeacherTask().execute("");
			}
			
		});
		
		this.dateImage = (ImageView) findViewById(R.id.contactaddeditlayout_date);
		this.groupCountText = (TextView)findViewById(R.id.contactinfolayout_gridtext);

		birthDayText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				android.app.DatePickerDialog dlg = new DatePickerDialog(ContactsAddEditTeacherActivity
						.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

						// monthOfYear is zero-based, hence the + 1; the parts are not zero-padded,
						// so 7 March 1985 becomes "1985-3-7".
						birthDayText.setText(new StringBuilder().append(year).append("-").append(monthOfYear + 1)
								.append("-").append(dayOfMonth));
					}
				}, 1980, 1, 1);
				dlg.show();
			}
		});
		// Tapping the calendar icon opens the same picker as tapping the birthday text.
		dateImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				android.app.DatePickerDialog dlg = new DatePickerDialog(ContactsAddEditTeacherActivity
						.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

						birthDayText.setText(new StringBuilder().append(year).append("-").append(monthOfYear + 1)
								.append("-").append(dayOfMonth));
					}
				}, 1980, 1, 1);
				dlg.show();
			}
		});
		sexText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showGenderDialog(ContactsAddEditTeacherActivity.this);
			}
		});
		
		// Null when the activity is opened to add a teacher, in which case the form stays blank
		// and only the group list is loaded.
		contact = (ContactEntity) getIntent().getSerializableExtra("item_key");
		if(contact != null){
			titleText.setText(contact.getName());
			this.nameEdit.setText(contact.getName());

			String sex = contact.getSex();
			// The stored sex codes are "1" and "2"; any other value, including null, shows an
			// empty field, which saveTeacher later sends as "0".
			if(TextUtils.equals("1", sex)){
				this.sexText.setText("男");
			}else if(TextUtils.equals("2",sex)){
				this.sexText.setText("女");
			}else{
				this.sexText.setText("");
			}
			this.birthDayText.setText(contact.getbrithDay());
			this.stuNumEdit.setText(contact.getStuNum());
			this.icCardEdit.setText(contact.getIcCard());
			this.positionEdit.setText(contact.getPosition());
			this.emailEdit.setText(contact.getEmail());

			String groups = contact.getGroups();

			// Cleared first so selectedGroups holds exactly the groups that get tiles below.
			selectedGroups.clear();;
			int itemWidth = (getResources().getDisplayMetrics().widthPixels - 20) / 5;

			try {
				// The groups string is a JSON array of objects with id, groupname and isdefault
				// fields.
				if(groups != null && !TextUtils.isEmpty(groups)){
					JSONArray array = new JSONArray(groups);
					int c = array.length();
					for (int i = 0; i < c; i++) {
						JSONObject one = array.optJSONObject(i);
						final ContactGroupEntity group = new ContactGroupEntity();
						group.setGroupId(one.optString("id"));
						group.setGroupName(one.optString("groupname"));
						group.setisdefault(one.optBoolean("isdefault"));

						final View itemView = LayoutInflater.from(this).inflate(R.layout.contactinfolayout_griditemlayout, null);
						final TextView itemText = (TextView) itemView
								.findViewById(R.id.contactinfolayout_griditemlayout_groupname);
						itemText.setText(group.getGroupName());
						// Tapping a tile removes a non-default group from both the grid and
						// selectedGroups, then rebuilds the list so that group's add button shows
						// again.
						itemView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								if (group.getisdefault()) {
									ToastUtil.showToast("默认群组无法操作");
								} else {
									groupGridLayout.removeView(itemView);
									removeGroup(ContactsAddEditTeacherActivity.this, selectedGroups, group);
									groupCountText.setText("自定义群组("
											+ groupGridLayout.getChildCount()
											+ ")");
									refreshGroupViews(ContactsAddEditTeacherActivity.this);
								}
							}
						});

						// Layout params are read only after addView, because a view inflated with
						// a null parent has none until a container assigns them.
						this.groupGridLayout.addView(itemView);
						this.selectedGroups.add(group);
						LayoutParams params = itemView.getLayoutParams();
						params.width = itemWidth;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// selectedGroups is never null here; with no groups the count line is hidden but still
			// given a zero count.
			if(selectedGroups == null || selectedGroups.size() == 0){
				groupCountText.setVisibility(View.GONE);
				groupCountText.setText("自定义群组(" + 0 + ")");
			}else{
				groupCountText.setText("自定义群组("
						+ groupGridLayout.getChildCount() + ")");
			}
		}
		// Runs for both new and existing teachers, after the grid is built, so the list can hide
		// groups already selected.
		new LoadGroupsTask().execute("");
	}

	@Override
	public void things(View v) {

	}

	/**
	 * Linear scan by id using TextUtils.equals, which treats two null ids as equal instead of
	 * throwing.
	 */
	static boolean containsGroupId(String gid, List<ContactGroupEntity> selectedGroups) {

		for (int i = 0, c = selectedGroups.size(); i < c; i++) {
			ContactGroupEntity one = selectedGroups.get(i);
			if (TextUtils.equals(one.getGroupId(), gid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes only the first entry with a matching id; the break also keeps the loop from reading
	 * past the list end after the removal shrinks it.
	 */
	static void removeGroup(ContactsAddEditTeacherActivity activity, List<ContactGroupEntity> groups,
			ContactGroupEntity group) {

		for (int i = 0, c = groups.size(); i < c; i++) {
			ContactGroupEntity one = groups.get(i);
			if (one.getGroupId().equals(group.getGroupId())) {
				groups.remove(i);
				break;
			}
		}
	}

	/**
	 * Rebuilds the list from scratch on every call, showing each group with a non-empty id that is
	 * not a default group. Groups already selected show no add image, so they cannot be added
	 * twice from the list.
	 */
	static void refreshGroupViews(final ContactsAddEditTeacherActivity activity) {
		activity.listLayout.removeAllViews();

		for (int i = 0, c = activity.allGroups.size(); i < c; i++) {
			final ContactGroupEntity group = activity.allGroups.get(i);

			if ( !TextUtils.isEmpty(group.getGroupId()) && !group.getisdefault()) {

				View listItemView = LayoutInflater.from(activity).inflate(
						R.layout.contactaddeditlayout_listitemlayout, null);
				final ImageView addImg = (ImageView) listItemView
						.findViewById(R.id.contactaddeditlayout_listitemlayout_addimage);

				TextView groupNameText = (TextView) listItemView
						.findViewById(R.id.contactaddeditlayout_listitemlayout_name);
				groupNameText.setText(group.getGroupName());

				if (containsGroupId(group.getGroupId(), activity.selectedGroups)) {
					addImg.setVisibility(View.GONE);
					addImg.setOnClickListener(null);
				} else {
					addImg.setVisibility(View.VISIBLE);
					// 添加事件 for 添加群组
					addImg.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							if (group.getisdefault()) {
								ToastUtil.showToast("此群组是默认群组无法操作");
							} else {
								// Checked again at click time because selectedGroups may have
								// changed since this row was built.
								if (containsGroupId(group.getGroupId(), activity.selectedGroups)) {
									ToastUtil.showToast("群组已存在");
								}else{
									// The new tile gets the same remove behaviour as the tiles
									// built in onCreate, so groups added here can be removed the
									// same way.
									activity.selectedGroups.add(group);
									final View itemView = LayoutInflater.from(activity).inflate(
											R.layout.contactinfolayout_griditemlayout, null);
									final TextView itemText = (TextView) itemView
											.findViewById(R.id.contactinfolayout_griditemlayout_groupname);
									itemView.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											if (group.getisdefault()) {
												ToastUtil.showToast("默认群组无法操作");
											} else {
												activity.groupGridLayout.removeView(itemView);
												ContactsAddEditTeacherActivity.removeGroup(activity, activity.selectedGroups, group);
												activity.groupCountText.setText("自定义群组(" +activity.groupGridLayout.getChildCount()+")");
												ContactsAddEditTeacherActivity.refreshGroupViews(activity);
											}
											
										}
									});
									itemText.setText(group.getGroupName());
									activity.groupGridLayout.addView(itemView);
									// Width is set after addView for the same reason as in
									// onCreate: the inflated view has no layout params before it
									// is added.
									itemView.getLayoutParams().width = activity.itemWidth;

									activity.groupCountText.setText("自定义群组("
											+ activity.groupGridLayout.getChildCount()
											+ ")");
									// Rebuilding the list hides the add image of the group just
									// selected.
									refreshGroupViews(activity);
								
								}
							}
						}
					});
				}
				activity.listLayout.addView(listItemView);
			}
		}
	}

	
	/**
	 * doInBackground runs on a worker thread and onPostExecute on the UI thread, so allGroups is
	 * only changed where the views are also built.
	 */
	public final class LoadGroupsTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return this.loadAllGroups();
		}

		@Override
		protected void onPostExecute(Object result) {
			@SuppressWarnings("unchecked")
			List<ContactGroupEntity> groups = (List<ContactGroupEntity>) result;
			super.onPostExecute(groups);
			// A null result, which loadAllGroups returns after a JSONException, keeps the previous
			// allGroups, but the list is still rebuilt.
			if (groups != null) {
				allGroups.clear();
				allGroups.addAll(groups);
			}
			refreshGroupViews(ContactsAddEditTeacherActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ToastUtil.showToast("正在读取全部群组");
		}

		private List<ContactGroupEntity> loadAllGroups() {

			List<ContactGroupEntity> groups = null;
			try {
				// Only a JSONException is caught here; any other exception escapes doInBackground.
				groups = ContactGroupEntity.getAllContactGroup(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return groups;
		}
	}

	/**
	 * A null or empty string gives no groups. A malformed string throws JSONException, and so does
	 * any array element that is not an object. Missing fields become "" or false through optString
	 * and optBoolean.
	 */
	private static List<ContactGroupEntity> parseGroups(String groups) throws JSONException {
		List<ContactGroupEntity> list = new ArrayList<ContactGroupEntity>();
		// An empty or null string is parsed as "[]" so the loop runs zero times.
		JSONArray array = new JSONArray(TextUtils.isEmpty(groups) ? "[]" : groups);
		for (int i = 0, c = array.length(); i < c; i++) {
			ContactGroupEntity one = new ContactGroupEntity();
			one.setGroupId(array.getJSONObject(i).optString("id"));
			one.setGroupName(array.getJSONObject(i).optString("groupname"));
			one.setisdefault(array.getJSONObject(i).optBoolean("isdefault"));
			list.add(one);
		}
		return list;
	}

	/**
	 * For an existing contact, returns the selected ids missing from the stored groups,
	 * comma-joined in selection order, so stored [a,b] and selected [b,c] give "c". For a new
	 * contact, every selected id is sent. A stored string that fails to parse gives "".
	 */
	public final String computeAddGroupIds() {
		String r = "";

		if (this.contact != null) {
			try {
				List<ContactGroupEntity> oldGroups = parseGroups(contact.getGroups());
				for (ContactGroupEntity one : selectedGroups) {
					boolean found = false;
					for (ContactGroupEntity old : oldGroups) {
						if (one.getGroupId().equals(old.getGroupId())) {
							found = true;
							break;
						}
					}
					if (!found) {
						if (r.length() > 0) {
							r += ",";
						}
						r += one.getGroupId();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			for (ContactGroupEntity one : selectedGroups) {
				if (r.length() > 0) {
					r += ",";
				}
				r += one.getGroupId();
			}
		}
		// Both computed id lists are printed to standard error each time they are built.
		System.err.println("addids:" + r);
		return r;
	}

	/**
	 * Returns the reverse difference: stored ids that are no longer selected. For example, stored
	 * [a,b] and selected [b,c] give "a". A new contact has no stored groups, so this is "".
	 */
	public final String computeDelGroupIds() {
		String r = "";
		try {
			// A new contact parses as no stored groups, so nothing can be reported as removed.
			List<ContactGroupEntity> oldGroups = parseGroups(contact == null ? null : contact.getGroups());
			for (ContactGroupEntity old : oldGroups) {
				boolean found = false;
				for (ContactGroupEntity one : selectedGroups) {
					if (old.getGroupId().equals(one.getGroupId())) {
						found = true;
						break;
					}
				}
				if (!found) {
					if (r.length() > 0) {
						r += ",";
					}
					r += old.getGroupId();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.err.println("delids:" + r);
		return r;
	}

	/**
	 * A loading indicator is shown before the request and hidden afterwards, whether or not the
	 * save succeeded.
	 */
	public final class SaveTeacherTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return this.saveTeacher();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			ToastUtil.hideLoading();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ToastUtil.showLoading(ContactsAddEditTeacherActivity.this, "正在保存教师信息...");
		}

		/**
		 * Runs off the UI thread. The form's fields are sent with the group changes, which go as
		 * comma-separated id lists; a new teacher is sent with the id "0". The returned teacher is
		 * written to the local database only when result is 0. A failed post or unparsable reply
		 * leaves the database unchanged.
		 */
		private String saveTeacher() {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// Both diffs compare selectedGroups against the groups string the activity was opened
			// with.
			params.add(new BasicNameValuePair("addgroupids", computeAddGroupIds()));
			params.add(new BasicNameValuePair("delgroupids", computeDelGroupIds()));
			params.add(new BasicNameValuePair("teacherid", contact == null ? "0" : contact.get_id()));
			// Sex goes as the codes read in onCreate: 1 for 男, 2 for 女, and 0 when none is chosen.
			String sex = sexText.getText().toString();
			params.add(new BasicNameValuePair("teachername", nameEdit.getText().toString()));
			params.add(new BasicNameValuePair("sex", "男".equals(sex) ? "1" : ("女".equals(sex) ? "2" : "0")));
			params.add(new BasicNameValuePair("birthday", birthDayText.getText().toString()));
			params.add(new BasicNameValuePair("stunum", stuNumEdit.getText().toString()));
			params.add(new BasicNameValuePair("iccard", icCardEdit.getText().toString()));
			params.add(new BasicNameValuePair("position", positionEdit.getText().toString()));
			params.add(new BasicNameValuePair("email", emailEdit.getText().toString()));

			// The same endpoint serves adding and editing; the teacherid value tells them apart.
			String str = null, api = ApiUrls.contactsApiUrl + "UpdateTeacher";
			try {
				// Any exception from the post leaves str null, so the reply is not parsed and
				// nothing is stored.
				str = ApiUrls.postSignedForm(api, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!TextUtils.isEmpty(str)) {
				try {
					JSONObject json = new JSONObject(str);
					// optInt returns 0 when "result" is missing or not a number, so such a reply
					// is also handled as a success.
					if (json.optInt("result") == 0) {
						JSONObject teacherJson = json.optJSONObject("teachers");
						// This local shadows the activity's contact field, which keeps its
						// original values after the save.
						ContactEntity contact = new ContactEntity();
						contact.set_id(teacherJson.optString("id"));
						contact.setName(teacherJson.optString("username"));
						contact.setPhotoFileId(teacherJson.optString("headpicture"));
						// Every entity built from this reply is marked as a teacher.
						contact.setTeacher(true);
						contact.setisSMSonline(teacherJson.optBoolean("issmsonline"));
						contact.setisWebonline(teacherJson.optBoolean("iswebonline"));
						contact.setisClientonline(teacherJson.optBoolean("isclientonline"));
						contact.setPosition(teacherJson.optString("position"));
						contact.setEmail(teacherJson.optString("email"));
						contact.setNumber(teacherJson.optString("phone"));
						contact.setbrithDay(teacherJson.optString("birthday"));
						contact.setLetter(teacherJson.optString("letter"));
						contact.setSex(teacherJson.optString("sex"));
						contact.setLandline(teacherJson.optString("landline"));
						contact.setStuNum(teacherJson.optString("stunum"));
						contact.setIcCard(teacherJson.optString("iccard"));
						contact.setGroups(teacherJson.optString("groups"));

						contact.saveInDB();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The result is always null; onPostExecute only hides the loading indicator and does
			// not read it.
			return null;
		}
	}

	/**
	 * Reuses the addgrouplayout dialog as a two-choice picker. Each button writes the label and a
	 * matching code tag to sexText; saveTeacher maps the label text, not the tag, to the code it
	 * sends.
	 */
	static void showGenderDialog(final ContactsAddEditTeacherActivity activity){
		final Dialog dialog = new Dialog(activity, R.style.part_dialog);
		View dv = LayoutInflater.from(activity).inflate(R.layout.addgrouplayout, null);

		final Button maleButton = (Button)dv.findViewById(R.id.addgrouplayout_button1);
		maleButton.setText("男");
		maleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.sexText.setText("男");
				activity.sexText.setTag("1");
				dialog.cancel();
				dialog.dismiss();
			}
		});
		
		final Button femaleButton = (Button)dv.findViewById(R.id.addgrouplayout_button2);
		femaleButton.setText("女");
		femaleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.sexText.setText("女");
				activity.sexText.setTag("2");
				dialog.cancel();
				dialog.dismiss();
			}
		});
		dv.findViewById(R.id.addgrouplayout_cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						dialog.dismiss();
					}
				});
		TextView titleText = (TextView)dv.findViewById(R.id.addgrouplayout_title);
		titleText.setText("请选择性别");
		
		dialog.setContentView(dv);
		Window dialogWindow = dialog.getWindow();
		android.view.WindowManager.LayoutParams wmlp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		// The dialog is the screen width minus 100 px and as tall as its content; the attributes
		// are applied after setContentView and before show.
		wmlp.width = activity.getResources().getDisplayMetrics().widthPixels - 100; // 宽度
		wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(wmlp);
		dialog.show();
	}
}
