/*
 * Lets the user create a teacher or student contact group, or edit an existing one, by picking
 * members from a loaded contact list and posting the result to the contacts API. onCreate reads
 * the mode from the intent, fills the selection from the passed group when editing, and starts
 * ContactLoadTask; its result goes into allContacts and is filtered into shownContacts by the
 * radio buttons. MemberAdapter and SelectedAdapter hold shownContacts and selectedContacts
 * themselves, so each add or remove edits those lists and then refreshes both adapters. On save,
 * SaveGroupTask compares the selection with the original members and posts add and delete id
 * strings. On success it rewrites each affected contact's stored groups JSON and closes the
 * screen.
 */
package com.welneren.project_jsnh;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.welneren.app.ChatManager;
import com.welneren.app.ContactUtils;
import com.welneren.app.image.ImageLoader;
import com.welneren.project_jsnh.adapter.SideBar;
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
 * 
 * 添加或者编辑群组
 */
public class GroupEditActivity extends BaseActivity {
	TextView titleView;// 标题
	EditText nameEdit;// 群组名称
	GridView gridView;// 所选用户
	ListView listView;// 所有成员

	SideBar sideBar; // 侧边字母快速定位

	SelectedAdapter selectedAdapter;// 已选用户
	MemberAdapter memberAdapter; // 所有用户

	/**
	 * Unfiltered contacts from the last ContactLoadTask, cleared and refilled on each load; they
	 * are never shown directly, only copied into shownContacts by the filter buttons.
	 */
	List<ContactEntity> allContacts = new ArrayList<ContactEntity>();// 加载到的所有通讯录
	/**
	 * Same list object that MemberAdapter holds, so the filter listener refreshes the list by
	 * clearing and refilling it in place and then calling notifyDataSetChanged.
	 */
	List<ContactEntity> shownContacts = new ArrayList<ContactEntity>(); // 要显示的用户列表
	/**
	 * Same list object that SelectedAdapter holds; getAddIds and getDelIds compare it against the
	 * original members when saving.
	 */
	List<ContactEntity> selectedContacts = new ArrayList<ContactEntity>();// 已加入群组的用户(在GridView中显示)

	// 编辑前原群组中的成员
	List<ContactEntity> originalContacts = new ArrayList<ContactEntity>();
	/**
	 * Set only in mode 0. getAddIds treats null as a new group, while isTeacherGroup and getDelIds
	 * read it without a null check, so they are only reached in mode 0.
	 */
	ContactGroupEntity group; // 当前修改或添加的群组(修改群组时使用)

	RadioButton allRadio, ungroupedRadio, groupedRadio;// 选择联系人类型

	int mode; // 0:编辑,1:老师,2:学生

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupeditlayout);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupEditActivity.this.finish();
			}
		});
		titleView = (TextView) findViewById(R.id.title_title);
		nameEdit = (EditText) findViewById(R.id.gourpeditlayout_nameedit);
		gridView = (GridView) findViewById(R.id.gourpeditlayout_groupentitys);
		listView = (ListView) findViewById(R.id.groupeditlayout_list);

		sideBar = (SideBar) findViewById(R.id.sidebar);

		findViewById(R.id.title_save).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The save runs only with a non-empty name; an empty member selection is
						// still sent.
						String name = nameEdit.getText().toString();
						if (name == null || TextUtils.isEmpty(name)) {
							ToastUtil.showToast("群组名不能为空！");
						} else {// 保存群组信息到服务器
							new SaveGroupTask().execute("");
						}
					}
				});

		allRadio = (RadioButton) findViewById(R.id.groupeditlayout_rb1);
		ungroupedRadio = (RadioButton) findViewById(R.id.groupeditlayout_rb2);
		groupedRadio = (RadioButton) findViewById(R.id.groupeditlayout_rb3);
		allRadio.setOnCheckedChangeListener(checkedChangeListener);
		ungroupedRadio.setOnCheckedChangeListener(checkedChangeListener);
		groupedRadio.setOnCheckedChangeListener(checkedChangeListener);

		memberAdapter = new MemberAdapter(this, shownContacts);
		selectedAdapter = new SelectedAdapter(this, selectedContacts);
		gridView.setAdapter(selectedAdapter);
		gridView.setOnItemClickListener(gridItemClickListener);

		// An invisible header row is added before the adapter is set, which shifts every list
		// position by one; getPositionForSection adds that one back so section jumps land on the
		// right row.
		View headerView = new View(this);
		headerView.setVisibility(View.GONE);
		listView.addHeaderView(headerView);
		listView.setAdapter(memberAdapter);

		sideBar.setListView(listView);

		/**
		 * 0:编辑群组(包含原群组成员),<br>
		 * 1:添加教师,<br>
		 * 2:添加学生
		 */
		mode = getIntent().getIntExtra("type_key", 1);
		// In mode 0 the group from item_key is dereferenced at once. Its members pre-fill both the
		// original and the selected lists, and the save diffs read group.getList() itself.
		if (mode == 0) {// 编辑群组
			titleView.setText("编辑群组");
			group = ((ContactGroupEntity) getIntent().getSerializableExtra(
					"item_key"));

			originalContacts.addAll(group.getList());

			selectedContacts.addAll(group.getList());
			selectedAdapter.notifyDataSetChanged();
			nameEdit.setText(group.getGroupName());
		} else if (mode == 1) {// 添加老师
			titleView.setText("添加教师群组");
		} else if (mode == 2) {// 添加学生

			titleView.setText("添加学生群组");
		}
		// Started only after mode and group are set, because doInBackground reads both to choose
		// teacher or student contacts.
		new ContactLoadTask().execute("");
	}

	/**
	 * Left empty; this screen handles its clicks through the listeners set in onCreate.
	 */
	@Override
	public void things(View v) {

	}

	/**
	 * GridView点击事件
	 */
	AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Removes by grid position, which matches the selectedContacts index; refreshing
			// memberAdapter too makes the removed contact's add icon reappear in the list.
			selectedContacts.remove(position);
			selectedAdapter.notifyDataSetChanged();
			memberAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Used both by ContactLoadTask to pick the contact set and by saveGroup to send type 1 or 2.
	 * Only the first member is checked, so a mixed member list takes that member's kind.
	 */
	boolean isTeacherGroup() {
		return group.getList().isEmpty() ? TextUtils.equals(ChatManager.getCurrentUser().role, "OA用户")
				: group.getList().get(0).isTeacher();
	}

	/**
	 * 该类获取通讯录
	 * 
	 */
	public final class ContactLoadTask extends AsyncTask {
		/**
		 * Runs off the main thread and returns the chosen contact list as a raw Object, which
		 * onPostExecute casts back.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			// In edit mode the contact type comes from the first original member; a group with no
			// members takes the kind the user makes, teachers for OA用户 and students otherwise.
			if (mode == 0) {// 编辑群组
				if(isTeacherGroup()){
					//原群组中是教师
					return ContactEntity.getAllContacts(true);// 获取教师通讯录
				}else{
					return ContactEntity.getAllContacts(false);// 获取学生通讯录
				}
				
				
			} else if (mode == 1) {// 添加教师
				return ContactEntity.getAllContacts(true);// 获取老师通讯录
			} else {// 添加学生
				return ContactEntity.getAllContacts(false);// 获取学生通讯录
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Contacts reach the screen only through the filter listener, and CompoundButton fires
			// it only when the checked state actually changes; checking allRadio here is what
			// copies allContacts into shownContacts.
			List<ContactEntity> list = (List<ContactEntity>) result;
			allContacts.clear();
			allContacts.addAll(list);// 将通讯录里的联系人加入到allContacts变量中
			allRadio.setChecked(true);// 选择通讯录列表中的所有选项
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * 筛选框选择改变时动作
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Only the button becoming checked rebuilds shownContacts and the uncheck event is
			// ignored. Each case replaces the shown list rather than appending to it.
			if (isChecked) {
				switch (buttonView.getId()) {
				case R.id.groupeditlayout_rb1:// 所有
					shownContacts.clear();
					shownContacts.addAll(allContacts);
					memberAdapter.notifyDataSetChanged();
					break;
				case R.id.groupeditlayout_rb2:// 未分组
					shownContacts.clear();
					// ContactUtils decides what counts as ungrouped or grouped; the result is
					// added into shownContacts instead of replacing it, keeping the adapter's list
					// reference.
					shownContacts.addAll(ContactUtils
							.filterUngrouped(allContacts));
					memberAdapter.notifyDataSetChanged();
					break;
				case R.id.groupeditlayout_rb3:// 已分组
					shownContacts.clear();
					shownContacts.addAll(ContactUtils.filterGrouped(allContacts));
					memberAdapter.notifyDataSetChanged();
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * 联系人适配类
	 * 
	 */
	public final class MemberAdapter extends BaseAdapter implements
			SectionIndexer {
		List<ContactEntity> contacts;
		Context context;

		public MemberAdapter(Context context, List<ContactEntity> contacts) {
			this.context = context;
			this.contacts = contacts;
		}

		public int getCount() {
			return contacts.size();
		}

		public Object getItem(int position) {
			return contacts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view state below, including the add icon's visibility
			// and click listener, is set on each call and not only when inflating.
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.groupeditlistitemlayout, null);
			}

			final ContactEntity contact = contacts.get(position);
			ImageView contactImage = (ImageView) view
					.findViewById(R.id.groupeditlistitemlayout_image);// 头像
			TextView groupText = (TextView) view
					.findViewById(R.id.groupeditlistitemlayout_grouptext);// 所属群组
			TextView contactName = (TextView) view
					.findViewById(R.id.groupeditlistitemlayout_name);// 姓名
			ImageView add2group = (ImageView) view
					.findViewById(R.id.groupeditlistitemlayout_add2group);// 加入群组

			TextView catalog = (TextView) view.findViewById(R.id.sectionbg_title);// 侧边快速定位字母

			// 判断是否已加入到群组列表中
			if (ContactUtils.containsContactId(contact.get_id(),
					selectedContacts)) {
				add2group.setVisibility(View.GONE);
			} else {
				add2group.setVisibility(View.VISIBLE);
			}

			add2group.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A name is required before adding because each selected tile shows the
					// current group name; duplicates are rejected by id.
					String name = nameEdit.getText().toString();
					if (TextUtils.isEmpty(name)) {
						ToastUtil.showToast("在添加群组成员之前先为群组命名！");
					} else
					// 判断是否已加入到群组列表中
					if (ContactUtils.containsContactId(contact.get_id(),
							selectedContacts)) {
						ToastUtil.showToast("同一联系人不能重复添加！");
					} else {
						selectedContacts.add(contact);
						selectedAdapter.notifyDataSetChanged();
						memberAdapter.notifyDataSetChanged();
					}
				}
			});

			// 设置头像图片
			ImageLoader.getInstance(context).displayImage(contact.getPhotoURL(), contactImage, 70);

			contactName.setText(contact.getName());
			// 设置用户所在的群组
			String groupNames = "";
			String groups = contact.getGroups();
			// Null, empty and bracket-only strings count as no groups. Otherwise the string is
			// parsed as a JSON array and the groupname fields are joined with commas, so
			// [{"id":3,"groupname":"A"},{"id":5,"groupname":"B"}] shows A,B.
			if (TextUtils.isEmpty(groups) || TextUtils.isEmpty(groups.replace("[", "").replace("]", ""))) {
				groupNames = "";
			} else {
				// groups是字符串,需要解析成为JSON数组格式
				try {
					JSONArray array = new JSONArray(groups);
					for (int i = 0, len = array.length(); i < len; i++) {
						JSONObject object = array.optJSONObject(i);
						if (i != len - 1) {
							groupNames += object.optString("groupname") + ",";
						} else {
							groupNames += object.optString("groupname");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			groupText.setText(groupNames);

			// 快速定位条中的文字
			String namepinyin = contact.getNamePinyin();
			// The section letter is the upper-cased first character of the name pinyin; with empty
			// pinyin the letter text is left unchanged.
			if (!TextUtils.isEmpty(namepinyin)) {
				catalog.setText(namepinyin.subSequence(0, 1).toString()
						.toUpperCase());
			}

			// 当前position为第1个位置时
			if (position == 0) {// 显示侧边
				catalog.setVisibility(View.VISIBLE);
			} else {
				// 获取前一个名字的拼音
				ContactEntity preContact = (ContactEntity) getItem(position - 1);
				if (TextUtils.isEmpty(preContact.getNamePinyin())
						|| TextUtils.equals(namepinyin.subSequence(0, 1),
								preContact.getNamePinyin().subSequence(0, 1))) {
					catalog.setVisibility(View.GONE);
				} else {
					catalog.setVisibility(View.VISIBLE);
				}

			}
			return view;
		}

		@Override
		public int getPositionForSection(int section) {
			// Maps a section character to a list row: '#' goes to row 0. Otherwise it finds the
			// first contact whose upper-cased pinyin starts with that character and adds one for
			// the hidden header, or returns -1 when none matches; with li, liu, wang, section W
			// gives 3.
			int position = -1;
			if (section == '#') {
				position = 0;
			} else {
				for (int i = 0; i < contacts.size(); i++) {
					String namepinyin = contacts.get(i).getNamePinyin()
							.toUpperCase();
					char firstchar = namepinyin.charAt(0);
					if (firstchar == section) {

						position = i + 1;
						break;
					}
				}
			}
			return position;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Rows are not mapped back to sections: every position reports section 0 and no
			// section array is provided.
			return 0;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

	}

	/**
	 * 操作GridView的适配类
	 * 
	 */
	public final class SelectedAdapter extends BaseAdapter {
		/**
		 * Holds selectedContacts itself, so changes to that list show after notifyDataSetChanged.
		 */
		List<ContactEntity> contacts;
		Context context;

		public SelectedAdapter(Context context, List<ContactEntity> contacts) {
			this.context = context;
			this.contacts = contacts;
		}

		public int getCount() {
			return contacts.size();
		}

		public Object getItem(int position) {
			return contacts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.groupeidtgriditemlayout, null);
			}
			ContactEntity contactEntity = contacts.get(position);
			TextView nameText = (TextView) view
					.findViewById(R.id.groupeditgriditemlayout_nametext);
			TextView groupText = (TextView) view
					.findViewById(R.id.groupeditgriditemlayout_grouptext);

			nameText.setText(contactEntity.getName());
			// The group label is read from nameEdit at bind time, so tiles show a renamed group
			// only after the grid is next refreshed.
			groupText.setText(nameEdit.getText().toString());
			return view;
		}

	}

	/**
	 * 获取删群群体中被删除的联系人ids 拼成的字符串
	 * 
	 * @return
	 */
	public final String getDelIds() {
		// 用来保存修改群组时被删除的联系人
		List<ContactEntity> deletedContacts = new ArrayList<ContactEntity>();
		// Reads group.getList() directly, so it needs mode 0. An original member is deleted when
		// no selected contact has its id: original a, b, c with selection b, d gives a,c.
		List<ContactEntity> contacts = group.getList();// 修改前原群组中的联系人列表
		for (int i = 0, len = contacts.size(); i < len; i++) {
			ContactEntity contact = contacts.get(i);// 每个群组中原成员

			// 判断群组中原有的成员是否已存在于加入群组的列表中
			boolean isExist = false;

			for (int j = 0, len2 = selectedContacts.size(); j < len2; j++) {
				ContactEntity selected = selectedContacts.get(j);
				// 原群中的联系人已在新添加的群组列表中,则跳过
				if (TextUtils.equals(contact.get_id(), selected.get_id())) {
					isExist = true;
				}
			}
			if (!isExist) {// 如果新增加的群组列表中不存在原群组中的联系人,说明该成员需要被删除
				deletedContacts.add(contact);
			}
		}

		// 删除的联系人的id串
		String delids = "";
		int delLen = deletedContacts.size();
		for (int i = 0; i < delLen; i++) {
			if (i == delLen - 1) {
				delids += deletedContacts.get(i).get_id();
			} else {
				delids += deletedContacts.get(i).get_id() + ",";
			}
		}
		// The joined ids have no leading or trailing comma unless the id at that end is empty;
		// these two checks strip such a comma.
		if (delids.startsWith(",")) {
			delids = delids.substring(1, delids.length());
		}
		if (delids.endsWith(",")) {
			delids = delids.substring(0, delids.length() - 1);
		}

		System.err.println("delids:" + delids);
		return delids;
	}

	/**
	 * 获取新增加的联系人的_id串
	 * 
	 * @return
	 */
	public final String getAddIds() {
		String ids = "";

		// Only in mode 0 is the result a diff: selected contacts whose id is not among the
		// original members. Original a, b, c with selection b, d gives d.
		if (group != null) {//修改之前已存在群组
			// 用来保存新增的联系人列表(通过添加的群组列表与原群组中比较得来)
			List<ContactEntity> addedConcats = new ArrayList<ContactEntity>();

			for (int i = 0, len = selectedContacts.size(); i < len; i++) {
				ContactEntity selectedEntity = selectedContacts.get(i);// 每个新添加成员

				// 判断要添加的联系人是否已存在于原群群组中
				boolean isExist = false;

				for (int j = 0, len2 = group.getList().size(); j < len2; j++) {
					ContactEntity contact = group.getList().get(j);// 每个原群组中的成员
					// 新添加的联系人已在原群里,则跳过
					if (TextUtils
							.equals(selectedEntity.get_id(), contact.get_id())) {
						isExist = true;
					}
				}
				if (!isExist) {// 如果原群组中不存在新添加的联系人,说明该联系人需要添加进去
					addedConcats.add(selectedEntity);// /新添加的群
				}
			}

			int addlen = addedConcats.size();
			for (int i = 0; i < addlen; i++) {// 新添加群组中的成员列表(id串)
				if (i == addlen - 1) {
					ids += addedConcats.get(i).get_id();
				} else {
					ids += addedConcats.get(i).get_id() + ",";
				}

			}
			if (ids.startsWith(",")) {
				ids = ids.substring(1, ids.length());
			}
			if (ids.endsWith(",")) {
				ids = ids.substring(0, ids.length() - 1);
			}
			System.err.println("addids:" + ids);
			return ids;
		} else {//编辑新群组
			// New group: every selected id, in selection order, joined with commas.
			for (int i = 0, len = selectedContacts.size(); i < len; i++) {
				if (i == len - 1) {
					ids += selectedContacts.get(i).get_id();
				} else {
					ids += selectedContacts.get(i).get_id() + ",";
				}

			}
			if (ids.startsWith(",")) {
				ids = ids.substring(1, ids.length());
			}
			if (ids.endsWith(",")) {
				ids = ids.substring(0, ids.length() - 1);
			}
			System.err.println("addids:" + ids);
			return ids;

		}

	}

	/**
	 * 保存群组数据到服务器
	 * 
	 */
	public final class SaveGroupTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			// Runs the network call and the local record updates off the main thread; the returned
			// message decides success in onPostExecute.
			return saveGroup();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			String msg = (String) result;
			ToastUtil.dismissProgressDialog();

			// 发送联系人群组已更新的广播
			Intent intent = new Intent("addcontactscomplete");
			sendBroadcast(intent);

			// Success is recognised only by the message ending in 成功！, which both success strings
			// from saveGroup do. An empty message, from a blank response or an exception, shows
			// the generic failure toast and the screen stays open.
			if (msg == null || !msg.endsWith("成功！")) {
				ToastUtil.showToast(TextUtils.isEmpty(msg) ? "保存失败！" : msg);
			} else {
				ToastUtil.showToast("保存成功");
				GroupEditActivity.this.finish();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog shown here is dismissed in onPostExecute on every outcome.
			ToastUtil.showProgressDialog(GroupEditActivity.this, "正在保存群组信息...");
		}

		private String saveGroup() {
			// In every mode the form carries groupid, groupname, adduserids, deluserids and type,
			// with type 1 for a teacher group and 2 for a student group, and is posted to the
			// contacts Update endpoint.
			List<NameValuePair> signedParams = new ArrayList<NameValuePair>();
			String name = nameEdit.getText().toString();//群组名称

			String adduserids = "";
			String deluserids = "";

			if (mode == 0) {// 编辑群组
				String type = isTeacherGroup() ? "1" : "2";// 群组里面若是老师
				

				if (group.getGroupId() != null && !TextUtils.isEmpty(group.getGroupId())) {//已有群组id
					signedParams.add(new BasicNameValuePair("groupid", group
							.getGroupId()));
				} else {
					// An edited group without an id is sent as 0, the same value the new-group
					// branches send.
					signedParams.add(new BasicNameValuePair("groupid", "0"));
				}

				// Both id strings are kept because after a successful response they drive the
				// local contact updates below.
				adduserids = getAddIds();
				deluserids = getDelIds();


				signedParams.add(new BasicNameValuePair("groupname", name));
				signedParams.add(new BasicNameValuePair("adduserids",
						adduserids));
				signedParams.add(new BasicNameValuePair("deluserids",
						deluserids));
				signedParams.add(new BasicNameValuePair("type", type));

				try {
					String url = ApiUrls.contactsApiUrl + "Update";
					String result = ApiUrls.postSignedForm(url, signedParams);

					// A blank response returns an empty message, which onPostExecute reports as a
					// failed save.
					if (TextUtils.isEmpty(result)) {
						return "";
					}
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("result");
					if (resultCode == 0) {
						
						
						// The local records use the id and groupname from the response, not the
						// values that were sent.
						String groupid = resultJson.optString("id");
						String groupname = resultJson.optString("groupname");
						boolean isdefault = resultJson.optBoolean("isdefault");
						resultJson.optBoolean("isteacher");
						
						//构造新的群组信息的json串
						String newGroupInfo = "{"+"\"id\":"+groupid+",\"groupname\":\""+groupname+"\",\"isdefault\":"+isdefault+"}";
						
						if (!TextUtils.isEmpty(adduserids)) {//更新群组的数据
							//通过ids(逗号分隔)，找到对应的联系人
							String[] ids = adduserids.split(",");
							for (int i = 0; i < ids.length; i++) {
								ContactEntity entity = ContactEntity.getContactById(ids[i]);
								String egroups = entity.getGroups();
								// A contact with no groups gets a one-entry array. Otherwise every
								// bracket character is stripped and the new entry appended, so a
								// stored array holding group 3 becomes one holding groups 3 and
								// 12.
								if (TextUtils.equals(egroups, "[]") || TextUtils.isEmpty(egroups)) {
									entity.setGroups("["+newGroupInfo+"]");
									entity.saveInDB();
								} else {
									//去掉两头的[]
									egroups = egroups.replace("[", "");
									egroups = egroups.replace("]", "");
									entity.setGroups("["+egroups+","+newGroupInfo+"]");
									entity.saveInDB();
								}
							}
						}
						
						//留在群组中的联系人，改写该群组的名称
						for (ContactEntity kept : selectedContacts) {
							// Kept members are selected contacts whose id is not in adduserids;
							// padding both sides with commas avoids partial matches, so with
							// adduserids 12,3 a kept id 1 is not taken for part of 12. Their
							// stored entry for this group gets the returned name, matched by id as
							// a string.
							if (!(","+adduserids+",").contains(","+kept.get_id()+",")) {
								ContactEntity entity = ContactEntity.getContactById(kept.get_id());
								JSONArray egroups = new JSONArray(entity.getGroups());
								for (int j = 0; j < egroups.length(); j++) {
									if (TextUtils.equals(egroups.getJSONObject(j).optString("id"), groupid)) {
										egroups.getJSONObject(j).put("groupname", groupname);
									}
								}
								entity.setGroups(egroups.toString());
								entity.saveInDB();
							}
						}
						
						if (!TextUtils.isEmpty(deluserids)) {
							//通过ids(逗号分隔)，找到对应的联系人
							String[] ids = deluserids.split(",");
							for (int i = 0; i < ids.length; i++) {
								ContactEntity entity = ContactEntity.getContactById(ids[i]);
								String egroups = entity.getGroups();
								// Contacts whose groups string does not contain this id followed
								// by a comma are left unchanged.
								if (TextUtils.isEmpty(egroups)||TextUtils.equals(egroups, "[]")||!egroups.contains("\"id\":"+groupid+",")) {
									// 联系人不在该群组中，无需处理
								}else {
									// Entries are split as text: brackets removed, },{ turned into
									// _, braces removed, then split on _. Pieces containing this
									// id are blanked and the rest rewrapped, so
									// [{"id":3,...},{"id":12,...}] with id 12 becomes
									// [{"id":3,...}].
									egroups = egroups.replace("[", "");
									egroups = egroups.replace("]", "");
									egroups = egroups.replace("},{", "_");
									egroups = egroups.replace("{", "");
									egroups = egroups.replace("}", "");
									String [] groupsnew = egroups.split("_");
									for (int j = 0; j < groupsnew.length; j++) {
										if (groupsnew[j].contains("\"id\":"+groupid)) {
											groupsnew[j] = "";
										}
										
									}
									egroups = "";
									for (int j = 0; j < groupsnew.length; j++) {
										if (!TextUtils.isEmpty(groupsnew[j])) {
											egroups +="{"+groupsnew[j]+"},";
										}
										
									}
									if (egroups.endsWith(",")) {
										egroups = egroups.substring(0, egroups.length()-1);
									}
									
									entity.setGroups("["+egroups+"]");
									entity.saveInDB();
								}
								
							}
							// An edit reports the same success message whether or not members were
							// removed.
							return "更新群组成功！";
						}else {
							return "更新群组成功！";
						}
					} else {
						
						// A result code of 500 gives the no-permission message; any other non-zero
						// code reports a failed add, in edit mode too.
						if (resultCode == 500) {
							return "没有权限进行修改！";
						}else {
							return "添加群组失败！";
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (mode == 1) {// 添加教师
				// New teacher group: nothing is deleted, and getAddIds returns every selected id
				// because group is null.
				adduserids = getAddIds();
				signedParams.add(new BasicNameValuePair("groupid", "0"));
				signedParams.add(new BasicNameValuePair("groupname", name));
				signedParams.add(new BasicNameValuePair("adduserids",
						adduserids));
				signedParams.add(new BasicNameValuePair("deluserids", ""));
				signedParams.add(new BasicNameValuePair("type", "1"));

				try {
					String url = ApiUrls.contactsApiUrl + "Update";
					String result = ApiUrls.postSignedForm(url, signedParams);

					if (TextUtils.isEmpty(result)) {
						return "";
					}
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("result");
					if (resultCode == 0) {
						
						String groupid = resultJson.optString("id");
						String groupname = resultJson.optString("groupname");
						boolean isdefault = resultJson.optBoolean("isdefault");
						resultJson.optBoolean("isteacher");
						
						//构造新的群组信息的json串
						String newGroupInfo = "{"+"\"id\":"+groupid+",\"groupname\":\""+groupname+"\",\"isdefault\":"+isdefault+"}";
						System.err.println("newGroupInfo:"+newGroupInfo);
						// Same local update as in edit mode: each added contact gets the new group
						// entry appended to its stored groups.
						if (!TextUtils.isEmpty(adduserids)) {//更新群组的数据
							//通过ids(逗号分隔)，找到对应的联系人
							String[] ids = adduserids.split(",");
							for (int i = 0; i < ids.length; i++) {
								ContactEntity entity = ContactEntity.getContactById(ids[i]);
								String egroups = entity.getGroups();
								if (TextUtils.equals(egroups, "[]") || TextUtils.isEmpty(egroups)) {
									entity.setGroups("["+newGroupInfo+"]");
									System.err.println("1====entity.id/name"+entity.getId()+"/"+entity.getName()+entity.getGroups());
									entity.saveInDB();
								} else {
									//去掉两头的[]
									egroups = egroups.replace("[", "");
									egroups = egroups.replace("]", "");
									entity.setGroups("["+egroups+","+newGroupInfo+"]");
									System.err.println("2====entity.id/name"+entity.getId()+"/"+entity.getName()+entity.getGroups());
									entity.saveInDB();
								}
							}
						}
						return "添加群组成功！";
					} else {
						return "添加群组失败！";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {// 添加学生
				// New student group: same flow as the teacher case, with type 2.
				adduserids = getAddIds();
				signedParams.add(new BasicNameValuePair("groupid", "0"));
				signedParams.add(new BasicNameValuePair("groupname", name));
				signedParams.add(new BasicNameValuePair("adduserids",
						getAddIds()));
				signedParams.add(new BasicNameValuePair("deluserids", ""));
				signedParams.add(new BasicNameValuePair("type", "2"));

				try {
					String url = ApiUrls.contactsApiUrl + "Update";
					String result = ApiUrls.postSignedForm(url, signedParams);

					if (TextUtils.isEmpty(result)) {
						return "";
					}
					JSONObject resultJson = new JSONObject(result);
					int resultCode = resultJson.optInt("result");
					if (resultCode == 0) {
						
						
						String groupid = resultJson.optString("id");
						String groupname = resultJson.optString("groupname");
						boolean isdefault = resultJson.optBoolean("isdefault");
						resultJson.optBoolean("isteacher");
						
						//构造新的群组信息的json串
						String newGroupInfo = "{"+"\"id\":"+groupid+",\"groupname\":\""+groupname+"\",\"isdefault\":"+isdefault+"}";
						
						if (!TextUtils.isEmpty(adduserids)) {//更新群组的数据
							//通过ids(逗号分隔)，找到对应的联系人
							String[] ids = adduserids.split(",");
							for (int i = 0; i < ids.length; i++) {
								ContactEntity entity = ContactEntity.getContactById(ids[i]);
								String egroups = entity.getGroups();
								if (TextUtils.equals(egroups, "[]") || TextUtils.isEmpty(egroups)) {
									entity.setGroups("["+newGroupInfo+"]");
									entity.saveInDB();
								} else {
									//去掉两头的[]
									egroups = egroups.replace("[", "");
									egroups = egroups.replace("]", "");
									entity.setGroups("["+egroups+","+newGroupInfo+"]");
									System.err.println("2====entity.id/name"+entity.getId()+"/"+entity.getName()+entity.getGroups());
									entity.saveInDB();
								}
							}
						}
						return "添加群组成功！";
					} else {
						return "添加群组失败！";
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Reached only after a caught exception; the empty message makes onPostExecute show
			// the generic failure.
			return "";
		}
	}
}
