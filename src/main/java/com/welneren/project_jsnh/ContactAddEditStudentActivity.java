/*
 * A screen for creating a student contact, or for editing the one passed in the intent under
 * "item_key", and posting it to the contacts API's UpdateStudent endpoint. In edit mode onCreate
 * fills the fields. It builds one parent row for each stored family contact that has a phone, and
 * one group chip for each stored group, and puts those groups in selectedGroups. LoadGroupsTask
 * then fetches every group, and refreshGroupViews lists the non-default ones, hiding the add icon
 * of groups already chosen. Adding or removing a chip keeps selectedGroups, the grid and the "(n)"
 * count in step, then rebuilds that list. On save, getParentInfo packs the parent rows, and
 * getAddGroupIds and getDelGroupIds compare selectedGroups with the contact's original groups.
 * SaveStudentTask then posts the form, stores the returned contact locally, broadcasts
 * "addcontactscomplete" and closes the screen when the save succeeds.
 */
package com.welneren.project_jsnh;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.ContactGroupEntity;
import com.welneren.util.ApiUrls;
import com.pt.loadimage.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ContactAddEditStudentActivity extends BaseActivity {
	/**
	 * The contact being edited, taken from the intent. Null means a new student, which changes the
	 * studentid sent and how the group ids are computed.
	 */
	ContactEntity contact;
	TextView titleText,saveText;
	EditText nameEdit,stuNumEdit,icCardEdit;
	TextView sexText;
	TextView birthdayText;
	RadioButton schoolRadio,residentRadio;
	GridLayout gridLayout;
	TextView addParentText,gridText;
	LinearLayout parentLayout,listLayout;
	ImageView dateImage;
	/**
	 * Every group from the last successful load, used only as the source of the pickable list in
	 * refreshGroupViews.
	 */
	List<ContactGroupEntity> allGroups=new ArrayList<ContactGroupEntity>();
	/**
	 * Groups currently shown as chips in the grid. In edit mode it starts as the contact's stored
	 * groups, and at save time it is compared against those stored groups.
	 */
	List<ContactGroupEntity> selectedGroups=new ArrayList<ContactGroupEntity>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.contactaddeditlayout);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Chip width is the screen width less 20 px, split five ways. For example, a 1080 px
		// screen gives (1080-20)/5 = 212 px per chip.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int dw = dm.widthPixels;
		int sw=dw-20;
		itemWidth=sw/5;
		gridLayout=(GridLayout)findViewById(R.id.contactinfolayout_gridlayout);
		listLayout=(LinearLayout)findViewById(R.id.contactaddeditlayout_list);
		nameEdit=(EditText)findViewById(R.id.contactaddeditlayout_edit1);
		sexText=(TextView)findViewById(R.id.contactaddeditlayout_edit2);
		stuNumEdit=(EditText)findViewById(R.id.contactaddeditlayout_edit4);
		icCardEdit=(EditText)findViewById(R.id.contactaddeditlayout_edit5);
		birthdayText=(TextView)findViewById(R.id.contactaddeditlayout_text2);
		
		titleText=(TextView)findViewById(R.id.title_title);
		saveText=(TextView)findViewById(R.id.title_save);
		saveText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String name=nameEdit.getText().toString();
				if(TextUtils.isEmpty(name)){
					ToastUtil.show("姓名不能为空");
					return;
				}
				// getParentInfo throws when any non-empty phone is not 11 characters, and returns
				// null when no row has a phone. The save task calls it again itself, so this check
				// only decides whether the task starts.
				String parentInfo=null;
				try {
					parentInfo=getParentInfo();
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.show("家长电话号码格式错误");
					return;
				}
				System.err.println("parentInfo:"+parentInfo);
				if(parentInfo==null|| TextUtils.isEmpty(parentInfo)||TextUtils.equals(parentInfo, "-")){
					ToastUtil.show("家长信息不能为空");
					return;
				}
				// The argument is ignored by doInBackground, which reads the form fields directly.
				new SaveStudentTask().execute("");
			}
		});
		
		
		schoolRadio=(RadioButton)findViewById(R.id.contactaddeditlayout_rb1);
		residentRadio=(RadioButton)findViewById(R.id.contactaddeditlayout_rb2);
		parentLayout=(LinearLayout)findViewById(R.id.contactaddeditlayout_contactgroup);
		
		addParentText=(TextView)findViewById(R.id.contactaddeditlayout_addpartent);
		addParentText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each tap appends a blank parent row with no tag, so getParentInfo sends it with
				// id "0". Its delete button removes only that row.
				final View view= LayoutInflater.from(ContactAddEditStudentActivity.this).inflate(R.layout.contactaddeditparentlayout, null);
				view.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						parentLayout.removeView(view);
					}
				});
				parentLayout.addView(view);
			}
		});
		dateImage=(ImageView)findViewById(R.id.contactaddeditlayout_date);
		gridText=(TextView)findViewById(R.id.contactinfolayout_gridtext);
		birthdayText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new DatePickerDialog(ContactAddEditStudentActivity.this , new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The picker's month is zero-based, hence the +1. Parts are not
						// zero-padded, so March 7, 2005 is stored as "2005-3-7".
						birthdayText.setText(new StringBuilder().append(year).append("-").append(monthOfYear + 1).append("-").append(dayOfMonth));
					}
				}, 1990, 1, 1).show();
			}
		});
		dateImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new DatePickerDialog(ContactAddEditStudentActivity.this , new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						birthdayText.setText(new StringBuilder().append(year).append("-").append(monthOfYear + 1).append("-").append(dayOfMonth));
					}
				}, 1990, 1, 1).show();
			}
		});
		sexText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showGenderDialog();
			}
		});
		contact=(ContactEntity)getIntent().getSerializableExtra("item_key");
		if(contact!=null){
			titleText.setText(contact.getName());
			nameEdit.setText(contact.getName());
			String sex=contact.getSex();
			// Stored sex codes "1" and "2" are shown as the two labels the gender dialog uses. Any
			// other value leaves the text blank, which the save turns back into code 0.
			if(TextUtils.equals("1",sex)){
				sexText.setText("男");
			}else if(TextUtils.equals("2",sex)){
				sexText.setText("女");
			}else{
				sexText.setText("");
			}
			birthdayText.setText(contact.getbrithDay());
			stuNumEdit.setText(contact.getStuNum());
			icCardEdit.setText(contact.getIcCard());
			if(contact.getisSchool()){
				schoolRadio.setChecked(true);
			}else{
				residentRadio.setChecked(true);
			}
			
			// The family contacts are a JSON array of objects. Only entries with a non-empty phone
			// get a row, so an entry without a phone is not shown and is not sent back on save.
			String family=contact.getFamily_contacts();
			if(!TextUtils.isEmpty(family)){
				try {
					JSONArray arr=new JSONArray(family);
					for(int i=0,count=arr.length();i<count;i++){
						JSONObject job=arr.getJSONObject(i);
						String nameF=job.optString("name");
						String idF=job.optString("id");
						String phone=job.optString("phone");
						String named=job.optString("named");
						String feetypes=job.optString("feetypes");
						if(phone.length()>0){
							final View view=LayoutInflater.from(this).inflate(R.layout.contactaddeditparentlayout, null);
							EditText nameEditF=(EditText)view.findViewById(R.id.name);
							EditText phoneEdit=(EditText)view.findViewById(R.id.phone);
							TextView delText=(TextView)view.findViewById(R.id.del);
							delText.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									parentLayout.removeView(view);
								}
							});
							nameEditF.setText(nameF);
							phoneEdit.setText(phone);
							// The tag carries this parent's server id, so getParentInfo can send
							// it back with the row. A row added by hand has no tag.
							view.setTag(idF);
							parentLayout.addView(view);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String groups=contact.getGroups();
			// Cleared before refilling, so each stored group appears once in the selection and
			// once as a chip.
			selectedGroups.clear();
			if(groups!=null&&!TextUtils.isEmpty(groups)){
				try {
					JSONArray arr=new JSONArray(groups);
					for(int i=0,count=arr.length();i<count;i++){
						JSONObject job=arr.optJSONObject(i);
						final ContactGroupEntity group=new ContactGroupEntity();
						group.setGroupId(job.optString("id"));
						group.setGroupName(job.optString("groupname"));
						group.setisdefault(job.optBoolean("isdefault"));
						final View view=LayoutInflater.from(ContactAddEditStudentActivity.this).inflate(R.layout.contactinfolayout_griditemlayout, null);
						TextView gridItemText=(TextView)view.findViewById(R.id.contactinfolayout_griditemlayout_groupname);
						gridItemText.setText(group.getGroupName());
						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Chips for default groups cannot be removed and only show a
								// toast.
								if(group.getisdefault()){
									ToastUtil.show("默认群组无法操作");
								}else{
									// The chip is removed from the grid and from selectedGroups,
									// and the count comes from the grid's remaining children. The
									// list is then rebuilt so the group's add icon shows again.
									gridLayout.removeView(view);
									removeGroup(selectedGroups,group);
									int count=gridLayout.getChildCount();
									gridText.setText("自定义群组("+count+")");
									refreshGroupViews();
								}
							}
						});
						gridLayout.addView(view);
						selectedGroups.add(group);
						android.widget.GridLayout.LayoutParams rp=(android.widget.GridLayout.LayoutParams)view.getLayoutParams();
						rp.width=itemWidth;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The count label falls back to zero when no stored group was parsed, including when
			// the groups JSON failed to parse.
			if(selectedGroups==null||selectedGroups.size()==0){
				gridText.setText("自定义群组(0)");
			}else{
				gridText.setText("自定义群组("+gridLayout.getChildCount()+")");
			}
			
		}
		// Started only after selectedGroups is filled, so the first refreshGroupViews already
		// hides the add icons of the contact's current groups.
		new LoadGroupsTask().execute("");//加载全部群组
	}
	
	/**
	 * Removes only the first entry with the same group id. The break is needed because removal
	 * shifts later items while count keeps the old size.
	 */
	static void removeGroup(List<ContactGroupEntity> selectedGroups,ContactGroupEntity group){
		for(int i=0,count=selectedGroups.size();i<count;i++){
			ContactGroupEntity selectedGroup=selectedGroups.get(i);
			if(selectedGroup.getGroupId().equals(group.getGroupId())){
				selectedGroups.remove(i);
				break;
			}
		}
	}
	int itemWidth;
	/**
	 * Rebuilds the pickable list from allGroups each time, so it must be called after any change
	 * to selectedGroups to keep the add icons correct.
	 */
	void refreshGroupViews(){
		int count=allGroups.size();
		listLayout.removeAllViews();
		for(int i=0;i<count;i++){
			final ContactGroupEntity entity=allGroups.get(i);
			// Groups with no id, and default groups, are never offered for adding.
			if(TextUtils.isEmpty(entity.getGroupId())){
				continue;
			}
			if(entity.getisdefault()){
				continue;
			}
			View view=LayoutInflater.from(this).inflate(R.layout.contactaddeditlayout_listitemlayout, null);
			ImageView iv=(ImageView)view.findViewById(R.id.contactaddeditlayout_listitemlayout_addimage);
			TextView nameText=(TextView)view.findViewById(R.id.contactaddeditlayout_listitemlayout_name);
			nameText.setText(entity.getGroupName());
			// An already selected group is listed without an add icon, so the only way to drop it
			// is to tap its chip.
			if(containsGroup(entity.getGroupId(), selectedGroups)){
				iv.setVisibility(View.GONE);
				iv.setOnClickListener(null);
			}else{
				iv.setVisibility(View.VISIBLE);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(entity.getisdefault()){
							ToastUtil.show("此群组是默认群组无法操作");
							return;
						}
						// This guards against adding the same group twice while the list still
						// shows a stale icon.
						if(containsGroup(entity.getGroupId(), selectedGroups)){
							return;
						}else{
							final View view=LayoutInflater.from(ContactAddEditStudentActivity.this).inflate(R.layout.contactinfolayout_griditemlayout, null);
							TextView gridItemText=(TextView)view.findViewById(R.id.contactinfolayout_griditemlayout_groupname);
							gridItemText.setText(entity.getGroupName());
							view.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if(!entity.getisdefault()){
										gridLayout.removeView(view);
										removeGroup(selectedGroups,entity);
										int count=gridLayout.getChildCount();
										gridText.setText("自定义群组("+count+")");
										refreshGroupViews();
									}else{
										ToastUtil.show("默认群组无法操作");
									}
								}
							});
							// The group is added to selectedGroups before the chip goes into the
							// grid, so the count read just after includes it.
							selectedGroups.add(entity);
							gridLayout.addView(view);
							int count=gridLayout.getChildCount();
							gridText.setText("自定义群组("+count+")");
							android.widget.GridLayout.LayoutParams rp=(android.widget.GridLayout.LayoutParams)view.getLayoutParams();
							rp.width=itemWidth;
						}
						// The list is rebuilt so this group's add icon disappears now that it is
						// selected.
						refreshGroupViews();
					}
				});
			}
			listLayout.addView(view);
		}
	}
	@Override
	public void things(View view) {
		
	}
	/**
	 * Loads every contact group off the main thread, then refreshes the pickable list on the main
	 * thread.
	 */
	@SuppressWarnings("rawtypes")
	public final class LoadGroupsTask extends AsyncTask{
		
		@Override
		protected Object doInBackground(Object... params) {
			return loadAllGroups();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			// Null when getAllContactGroup threw a JSONException. In that case the previous
			// allGroups and list are left as they were.
			List<ContactGroupEntity> groups=(List<ContactGroupEntity>)result;
			super.onPostExecute(groups);
			if(groups!=null){
				allGroups.clear();
				allGroups.addAll(groups);
				refreshGroupViews();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ToastUtil.show("正在读取全部群组");
		}
		private List<ContactGroupEntity> loadAllGroups(){
			List<ContactGroupEntity> list=null;
			try {
				list=ContactGroupEntity.getAllContactGroup(false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return list;
		}
	}
	
	/**
	 * Compares ids with TextUtils.equals, so a null id matches only a null id instead of throwing.
	 */
	static boolean containsGroup(String groupId,List<ContactGroupEntity> selectedGroups){
		boolean found=false;
		for(int i=0,count=selectedGroups.size();i<count;i++){
			ContactGroupEntity group=selectedGroups.get(i);
			if(TextUtils.equals(group.getGroupId(), groupId)){
				found=true;
				break;
			}
		}
		return found;
	}
	/**
	 * Ids to add, joined with commas. When editing, these are selected ids that are not in the
	 * contact's original groups. For example, original [3,5] and selected [5,8,9] give "8,9". For
	 * a new contact every selected id is sent, giving "5,8,9". A JSONException while parsing the
	 * original groups returns whatever ids were collected before it.
	 */
	public final String getAddGroupIds(){
		String addgroupids="";
		if(contact!=null){//修改
			try {
				List<ContactGroupEntity> oldModes=parseGroups(contact.getGroups());
				for(int i=0,count=selectedGroups.size();i<count;i++){
					ContactGroupEntity selectedItem=selectedGroups.get(i);
					boolean found=false;
					for(int j=0,n=oldModes.size();j<n;j++){
						ContactGroupEntity item=oldModes.get(j);
						if(selectedItem.getGroupId().equals(item.getGroupId())){
							found=true;
							break;
						}
					}
					if(!found){//未包含
						if(addgroupids.length()>0){
							addgroupids+=",";
						}
						addgroupids+=selectedItem.getGroupId();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{//添加
			for(int i=0,count=selectedGroups.size();i<count;i++){
				ContactGroupEntity selectedItem=selectedGroups.get(i);
				if(addgroupids.length()>0){
					addgroupids+=",";
				}
				addgroupids+=selectedItem.getGroupId();
			}
		}
		System.err.println("addids:"+addgroupids);
		return addgroupids;
	}
	/**
	 * Ids to remove, joined with commas: original group ids that are no longer selected. For
	 * example, original [3,5] and selected [5,8,9] give "3". A new contact always gives "".
	 */
	public final String getDelGroupIds(){
		String delgrouids="";
		if(contact!=null){
			try {
				List<ContactGroupEntity> oldModes=parseGroups(contact.getGroups());
				for(int i=0,count=oldModes.size();i<count;i++){
					ContactGroupEntity oldItem=oldModes.get(i);
					boolean found=false;
					for(int j=0,n=selectedGroups.size();j<n;j++){
						ContactGroupEntity item=selectedGroups.get(j);
						if(oldItem.getGroupId().equals(item.getGroupId())){
							found=true;
							break;
						}
					}
					if(!found){//未包含
						if(delgrouids.length()>0){
							delgrouids+=",";
						}
						delgrouids+=oldItem.getGroupId();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		System.err.println("delids:"+delgrouids);
		return delgrouids;
	}
	/**
	 * Rebuilds the group entities from the stored JSON. getJSONObject throws if an array element
	 * is not an object, and that makes both id methods give up.
	 */
	private static List<ContactGroupEntity> parseGroups(String groups) throws JSONException{
		List<ContactGroupEntity> list=new ArrayList<ContactGroupEntity>();
		// a contact with no stored groups (null or "") is in none
		JSONArray groupArr=new JSONArray(TextUtils.isEmpty(groups)?"[]":groups);
		for(int i=0,count=groupArr.length();i<count;i++){
			ContactGroupEntity group=new ContactGroupEntity();
			group.setGroupId(groupArr.getJSONObject(i).optString("id"));
			group.setGroupName(groupArr.getJSONObject(i).optString("groupname"));
			group.setisdefault(groupArr.getJSONObject(i).optBoolean("isdefault"));
			list.add(group);
		}
		return list;
	}
	/**
	 * Posts the student form and turns the reply into a toast message. A success message also
	 * broadcasts the change and closes the screen.
	 */
	@SuppressWarnings("rawtypes")
	public final class SaveStudentTask extends AsyncTask{
		@Override
		protected Object doInBackground(Object... params) {
			return saveStudent();
		}
		@Override
		protected void onPostExecute(Object result) {
			String err=(String)result;
			super.onPostExecute(err);
			ToastUtil.show(err);
			ToastUtil.dismissProgress();
			// Success is detected by the exact message set in case 0 of saveStudent. Server
			// messages or a null result keep the screen open.
			if(TextUtils.equals(err, "操作成功")){
				Intent intent=new Intent("addcontactscomplete");
				sendBroadcast(intent);
				finish();
			}			
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ToastUtil.showProgress(ContactAddEditStudentActivity.this,"正在保存学生信息...");
		}
		private String saveStudent(){
			String error=null;
			boolean isUpdate=contact!=null;
			// A new student is sent with id "0"; an edited one keeps its own id.
			String studentId=isUpdate?contact.get_id():"0";
			String studentname=nameEdit.getText().toString();
			String icCard=icCardEdit.getText().toString();
			
			String sexStr=sexText.getText().toString();
			// The sex code is derived from the shown label: 1, 2, or 0 when no gender was picked.
			int sex=0;
			if(TextUtils.equals(sexStr, "男")){
				sex=1;
			}else if(TextUtils.equals(sexStr, "女")){
				sex=2;
			}
			String stunum=stuNumEdit.getText().toString();
			String birthday=birthdayText.getText().toString();
			// "0" when the first radio is checked, otherwise "1". When editing, onCreate checks
			// that radio from the contact's isSchool flag.
			String isresident=schoolRadio.isChecked()?"0":"1";
			String addids=getAddGroupIds();
			String delids=getDelGroupIds();
			
			String parentInfo=null;
			try {
				parentInfo=getParentInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String parentids=null,parentnames=null,parentphones=null;
			System.err.println("parentInfo:"+parentInfo);
			// Parent info comes as "ids-names-phones". Null, meaning no parent row has a phone,
			// sends three empty strings.
			if(parentInfo==null){
				parentids="";
				parentnames="";
				parentphones="";
			}else{
				String parents[]=parentInfo.split("-");
				// An empty part is sent as a single space rather than an empty value.
				parentids=TextUtils.isEmpty(parents[0])?" ":parents[0];
				parentnames=TextUtils.isEmpty(parents[1])?" ":parents[1];
				parentphones=TextUtils.isEmpty(parents[2])?" ":parents[2];
			}
			List<org.apache.http.NameValuePair> pairs=new ArrayList<org.apache.http.NameValuePair>();
			pairs.add(new BasicNameValuePair("studentid", studentId));
			pairs.add(new BasicNameValuePair("studentname", studentname));
			pairs.add(new BasicNameValuePair("iccard", icCard));
			pairs.add(new BasicNameValuePair("sex", String.valueOf(sex)));
			pairs.add(new BasicNameValuePair("stunum", stunum));
			pairs.add(new BasicNameValuePair("birthday", birthday));
			pairs.add(new BasicNameValuePair("isresidented", isresident));
			pairs.add(new BasicNameValuePair("addstudentgroupids", addids));
			pairs.add(new BasicNameValuePair("delstudentgroupids", delids));
			pairs.add(new BasicNameValuePair("parentids", parentids));
			pairs.add(new BasicNameValuePair("parentnames", parentnames));
			pairs.add(new BasicNameValuePair("parentphones", parentphones));
			
			String json=null;
			try {
				// Any exception from the request leaves json null, so error stays null.
				json=ApiUrls.postSignedForm(ApiUrls.contactsApiUrl+"UpdateStudent", pairs);
				System.err.println("json:"+json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(!TextUtils.isEmpty(json)){
				try{
					JSONObject rootJob=new JSONObject(json);
					int result=rootJob.optInt("result");
					String message=rootJob.optString("message");
					// Result 0 stores the returned contact and reports success. Result 500 passes
					// on the server's message. Any other code leaves error null.
					switch(result){
					case 0:
						JSONObject contactJob=rootJob.optJSONObject("contacts");
						ContactEntity savedContact=new ContactEntity();
						savedContact.set_id(contactJob.optString("id"));
						savedContact.setName(contactJob.optString("username"));
						savedContact.setPhotoFileId(contactJob.optString("headpicture"));
						savedContact.setbrithDay(contactJob.optString("birthday"));
						savedContact.setTeacher(contactJob.optBoolean("isTeacher"));
						// The reply's isresidented flag is stored as the contact's isSchool flag.
						savedContact.setisSchool(contactJob.optBoolean("isresidented"));
						savedContact.setisSMSonline(contactJob.optBoolean("issmsonline"));
						savedContact.setisWebonline(contactJob.optBoolean("iswebonline"));
						savedContact.setisClientonline(contactJob.optBoolean("isclientonline"));
						savedContact.setLetter(contactJob.optString("letter"));
						savedContact.setPosition(contactJob.optString("position"));
						savedContact.setEmail(contactJob.optString("email"));
						savedContact.setIcCard(contactJob.optString("iccard"));
						savedContact.setSex(contactJob.optString("sex"));
						savedContact.setStuNum(contactJob.optString("stunum"));
						
						
						savedContact.setNumber(contactJob.optString("landline"));
						savedContact.setGroups(contactJob.optString("groups"));
						savedContact.setFamily_contacts(contactJob.optString("family_contacts"));
						// Saves the returned contact locally so other screens can read the saved
						// values.
						savedContact.saveInDB();
						error="操作成功";
						break;
					case 500:
						error=message;
						break;
					}
					}catch(JSONException e){
						e.printStackTrace();
				}
			}
			return error;
		}
	}
	/**
	 * Shows a two-button gender picker. Each button sets both the label and a matching code tag,
	 * but saveStudent reads only the label.
	 */
	void showGenderDialog(){
		final Dialog dialog=new Dialog(ContactAddEditStudentActivity.this,R.style.part_dialog);
		final View view=LayoutInflater.from(ContactAddEditStudentActivity.this).inflate(R.layout.addgrouplayout , null);
		Button maleButton=(Button)view.findViewById(R.id.addgrouplayout_button1);
		maleButton.setText("男");
		maleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sexText.setText("男");
				sexText.setTag("1");
				dialog.cancel();
				dialog.dismiss();
			}
			
		});
		Button femaleButton=(Button)view.findViewById(R.id.addgrouplayout_button2);
		femaleButton.setText("女");
		femaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sexText.setText("女");
				sexText.setTag("2");
				dialog.cancel();
				dialog.dismiss();
			}
			
		});
		view.findViewById(R.id.addgrouplayout_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				dialog.dismiss();
			}
		});
		TextView titleText=(TextView)view.findViewById(R.id.addgrouplayout_title);
		titleText.setText("请选择性别");
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int dw = dm.widthPixels;
		// The dialog is made 100 px narrower than the screen, with height sized to its content.
		params.width=dw-100;
		params.height=WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		dialog.show();
	}
	/**
	 * Packs the parent rows into "ids-names-phones", each part comma-joined in the same row order.
	 * For example, a stored row tagged "12" named A and a new unnamed row give "12,0-A,-p1,p2",
	 * where p1 and p2 are their phones.
	 */
	String getParentInfo() throws Exception{
		StringBuilder builder=new StringBuilder();
		int count=parentLayout.getChildCount();
		String ids="";
		String names="";
		String phones="";
		for(int i=0;i<count;i++){
			View view=parentLayout.getChildAt(i);
			String name=((EditText)view.findViewById(R.id.name)).getText().toString();
			String phone=((EditText)view.findViewById(R.id.phone)).getText().toString();
			Object tag=view.getTag();
			// Rows without a tag, or whose tag text is "null", are sent with id "0".
			String id="0";
			if(tag!=null){
				if(!TextUtils.equals("null", tag.toString())){
					id=(String)tag;
				}
			}
			// A row whose phone is empty or the text "null" is skipped entirely, so its name is
			// not sent either.
			boolean isPhoneEmpty=phone==null||TextUtils.equals(phone, "null")||TextUtils.isEmpty(phone);
			if(!isPhoneEmpty){
				// Any kept phone must be exactly 11 characters. The exception stops packing and is
				// handled by each caller.
				if(phone.length()!=11){
					throw new Exception("length error");
				}
			}else{
				continue;
			}
			// A comma goes before every kept row but the first (each kept row has a phone), so an
			// empty name or id keeps its place in the three lists.
			if(phones.length()>0){
				ids+=",";
				names+=",";
				phones+=",";
			}
			ids+=id;
			names+=name;
			phones+=phone;
		}
		builder.append(ids);
		builder.append("-");
		builder.append(names);
		builder.append("-");
		builder.append(phones);
		String info=builder.toString();
		// "--" means no row was kept, which is reported as null.
		if(info.equals("--")){
			info=null;
		}
		return info;
	}
}
