/*
 * Lets the user build a list of message recipients from individual contacts and contact groups.
 * Two radio buttons switch one shared ListView between ContactAdapter and GroupAdapter, and each
 * is filled by an AsyncTask that can filter by the search text. Tapping a row's add icon copies
 * the entry into SelectedAdapter, which drives the lower grid, and both list adapters ask it
 * whether to hide their add icons. Tapping a group row opens a member selector, whose result is
 * merged back into both adapters. Confirming passes the selection through PushUtil's static list,
 * then either returns a result or opens ChatDialogActivity.
 */
package com.welneren.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.welneren.app.ChatManager;
import com.welneren.app.ContactUtils;
import com.welneren.app.image.ImageLoader;
import com.welneren.chat.util.PushUtil;
import com.welneren.chat.util.TaskExecutor;
import com.welneren.project_jsnh.BaseActivity;
import com.welneren.project_jsnh.R;
import com.welneren.project_jsnh.adapter.SideBar;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.ContactGroupEntity;
import com.welneren.project_jsnh.entity.IContactBase;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.util.ApiUrls;
import com.welneren.util.NetworkUtil;
import com.pt.loadimage.ToastUtil;
import com.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatWithSelectorActivity extends BaseActivity {

	/**
	 * True when the "extra_key_chat_with_type" extra equals 1. It picks which contacts and groups
	 * are loaded, and it is passed on again as 1 or 2 when the screen confirms.
	 */
	protected boolean isTeacherChat;

	protected ListView contactListView;

	protected GroupAdapter groupAdapter;
	protected ContactAdapter contactAdapter;
	protected SideBar sideBar;

	private EditText searchEditText;
	private GridView selectedGrid;
	SelectedAdapter selectedAdapter;
	/**
	 * Set only by checkListener: true while the contact list is shown, false for groups. Row
	 * clicks, search and select-all all branch on it.
	 */
	boolean showContacts;

	/** 是否直接返回结果 */
	private boolean returnResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_with_selector);
		setRootClickListener();

		// The extra defaults to 1, so an intent without it opens a teacher chat.
		isTeacherChat = getIntent().getIntExtra("extra_key_chat_with_type", 1) == 1;

		RadioButton contactGroupButton = (RadioButton) findViewById(R.id.rbContactGroup);
		contactGroupButton.setOnCheckedChangeListener(checkListener);
		UserInfo userInfo = ChatManager.getCurrentUser();
		if(userInfo != null){
			// Students who are not OA users never see the group tab; a user of null leaves it
			// visible.
			if(userInfo.isStudent() && !userInfo.isOAUser()){
				contactGroupButton.setVisibility(View.GONE);
			}
		}

		RadioButton contactButton = (RadioButton) findViewById(R.id.rbContact);
		contactButton.setOnCheckedChangeListener(checkListener);

		searchEditText = (EditText) findViewById(R.id.etContactSearch);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// Only the IME search action is handled. It runs the same path as the search
				// button, so the rapid-click guard in things applies here too; any other action
				// returns false and the default editor handling proceeds.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					things(findViewById(R.id.btnContactSearch));
					// Making the parent focusable and requesting focus pulls focus off the
					// EditText before the keyboard is hidden.
					View parent = (View) v.getParent();
					parent.setFocusable(true);
					parent.setFocusableInTouchMode(true);
					parent.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		contactListView = (ListView) findViewById(R.id.lvContactOrGroupList);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only group rows react to a tap; contacts are added through their add icon.
				// Request code 2 is what onActivityResult checks for.
				if (!showContacts) {
					Intent intent = new Intent(getApplicationContext(), ChatWithGroupMemberSelectorActivity.class);
					intent.putExtra("extra_key_contact_group", groupAdapter.getGroup(position));
					startActivityForResult(intent, 2);
				}
			}
		});

		sideBar = (SideBar) findViewById(R.id.sidebar);
		groupAdapter = new GroupAdapter(this);
		contactAdapter = new ContactAdapter(this);

		selectedGrid = (GridView) findViewById(R.id.gvSelected);
		selectedAdapter = new SelectedAdapter(this);
		selectedGrid.setAdapter(selectedAdapter);
		selectedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a cell in the selected grid removes that recipient, which also brings
				// back its add icon in the list.
				selectedAdapter.removeAt(position);
			}
		});
		selectedGrid.setOnTouchListener(new View.OnTouchListener() {

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(final View view, final MotionEvent event) {
				// Hides the keyboard on touch down but returns false, so the grid still gets the
				// touch and item clicks keep working.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ChatManager.hideKeyboard(view, ChatWithSelectorActivity.this);
				}
				return false;
			}
		});

		// The title shows which kind of chat this is, derived from isTeacherChat.
		setTextById(R.id.tvTitle, "发消息(" + (isTeacherChat ? "教师" : "学生") + ")");

		// 默认显示联系人
		checkListener.onCheckedChanged(contactButton, true);

		// Preselected recipients come from the intent extra or, failing that, from PushUtil's
		// static list. That list is cleared right after it is read, so a later open does not pick
		// it up again. If either source gives a list, returnResult makes confirm return the
		// selection to the caller instead of starting a chat.
		List<IContactBase> contacts = (List<IContactBase>) getIntent().getSerializableExtra("extra_key_contacts");
		if (contacts == null) {
			contacts = PushUtil.getContactList();
			PushUtil.setContactList(null);
		}
		if (contacts != null) {
			returnResult = true;
			// By now checkListener has already started the contact load, which runs in the
			// background. addItems refreshes both list adapters itself, so the add icons hide
			// whichever finishes first.
			selectedAdapter.addItems(contacts);
		}
	};

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The member selector returns the edited group. Its member selection is copied into the
		// matching group in the selected grid (if that group was added) and into the matching row
		// of the group list.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			ContactGroupEntity group = (ContactGroupEntity) data.getSerializableExtra("extra_key_contact_group");
			selectedAdapter.updateGroup(group);
			groupAdapter.updateGroup(group);
		}
	}

	/**
	 * Fires on both check and uncheck, but only the newly checked button acts. It clears the
	 * search text and reloads its tab unfiltered. onCreate also calls it directly to show contacts
	 * first.
	 */
	CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			if (isChecked) {
				searchEditText.setText("");
				if (buttonView.getId() == R.id.rbContact) {
					showContacts = true;
					searchEditText.setHint("搜索联系人");
					new ContactLoadTask().execute();
				} else if (buttonView.getId() == R.id.rbContactGroup) {
					showContacts = false;
					searchEditText.setHint("搜索群组");
					new GroupLoadTask().execute();
				}
			}
		}
	};

	@Override
	public void things(final View view) {
		if (this.isRapidClick()) {
			return;
		}
		switch (view.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnAffirmChatWith:
			// The count comes from PushUtil.countContacts over the selected items. At zero, a
			// toast is shown and the screen stays open.
			if (selectedAdapter.getSelectedCount() <= 0) {
				ToastUtil.showToast("至少要选择一个接收人！");
			} else {
				// Both branches hand the selection over through PushUtil's static list rather than
				// the intent, and encode the chat type as 1 for teacher or 2 for student. The
				// screen finishes either way.
				if (returnResult) {
					Intent intent = new Intent();
					PushUtil.setContactList(selectedAdapter.getItems());
					intent.putExtra("extra_key_chat_with_type", isTeacherChat ? 1 : 2);
					setResult(RESULT_OK, intent);
				} else {
					Intent intent = new Intent(this, ChatDialogActivity.class);
					PushUtil.setContactList(selectedAdapter.getItems());
					intent.putExtra("extra_key_chat_with_type", isTeacherChat ? 1 : 2);
					startActivity(intent);
				}
				finish();
			}
			break;
		case R.id.btnEmptySelected:
			selectedAdapter.clearAll();
			break;
		// 搜索
		case R.id.btnContactSearch:
			performSearch();
			break;

		case R.id.btnSelectAllContact:
			// Select-all acts on whichever list is currently shown.
			if (showContacts) {
				contactAdapter.selectAll();
			} else {
				groupAdapter.selectAll();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Trims the search text and reloads the current tab with it as the filter. An empty string
	 * means no filter, because both tasks test the key with TextUtils.isEmpty.
	 */
	final void performSearch() {
		String name = searchEditText.getText().toString().trim();
		if (showContacts) {
			new ContactLoadTask().execute(name);
		} else {
			new GroupLoadTask().execute(name);
		}
	}

	/**
	 * Filled by the first GroupLoadTask and reused by every later group load and search, so groups
	 * are fetched once per activity instance. GroupAdapter.setGroups copies references from this
	 * list, so selection changes made through the adapter also change these cached objects.
	 */
	private List<ContactGroupEntity> allGroups = null;

	private final class ContactLoadTask extends AsyncTask<String, Void, List<ContactEntity>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading dialog stays up until onPostExecute, or until ContactFetchTask finishes
			// if this load fails.
			ToastUtil.showLoading(ChatWithSelectorActivity.this, "正在获取联系人...");
		}

		/** 查询所有联系人 */
		@Override
		protected List<ContactEntity> doInBackground(final String... params) {
			List<ContactEntity> allContacts = null;
			try {
				// execute() with no arguments gives an empty params array, so the key is null and
				// no filtering happens.
				String key = params.length > 0 ? params[0] : null;
				if (isTeacherChat) {
					// Only the first flag differs between the two branches; it follows
					// isTeacherChat.
					allContacts = ContactEntity.getAllContacts(true, true);
					if (!TextUtils.isEmpty(key)) {
						allContacts = ContactUtils.filterByName(allContacts, key);
					}
				} else {
					allContacts = ContactEntity.getAllContacts(false, true);
					if (!TextUtils.isEmpty(key)) {
						allContacts = ContactUtils.filterByName(allContacts, key);
					}
				}
			} catch (Exception e) {
				// If getAllContacts throws, the result stays null. If only the name filter throws,
				// the unfiltered list is returned.
				e.printStackTrace();
			}
			return allContacts;
		}

		@Override
		protected void onPostExecute(final List<ContactEntity> result) {
			// A null result leaves the dialog showing and falls back to fetching from the server.
			// The "" argument is not read by ContactFetchTask.
			if (result != null) {
				ToastUtil.dismissLoading();
				contactAdapter.setContacts(result);
				contactListView.setAdapter(contactAdapter);
				// The side bar is rebound every time the list's adapter is swapped.
				sideBar.setListView(contactListView);
			} else {
				// 异常情况
				new ContactFetchTask().execute("");
			}
		}
	}

	private final class GroupLoadTask extends AsyncTask<String, Void, List<ContactGroupEntity>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ToastUtil.showLoading(ChatWithSelectorActivity.this, "正在获取群组...");

		}

		@Override
		protected List<ContactGroupEntity> doInBackground(final String... params) {
			List<ContactGroupEntity> allSearchGroup = null;
			try {
				if(allGroups == null){
					// The first flag is isTeacherChat itself; the second is always true.
					allGroups = ContactGroupEntity.getAllContactGroup(isTeacherChat, true);
				}
				allSearchGroup = allGroups;
				String key = params.length > 0 ? params[0] : null;
				// Matching is a case-sensitive substring test on the group name: the key "abc"
				// matches "xabcx" but not "ABC".
				if (!TextUtils.isEmpty(key)) {
					List<ContactGroupEntity> result = new ArrayList<ContactGroupEntity>();
					for (ContactGroupEntity group : allSearchGroup) {
						if (group.getGroupName().contains(key)) {
							result.add(group);
						}
					}
					allSearchGroup = result;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Returning null on any failure makes onPostExecute keep whatever the list showed
				// before.
				allSearchGroup = null;
			}
			return allSearchGroup;
		}

		@Override
		protected void onPostExecute(final List<ContactGroupEntity> result) {
			if (result != null) {
				groupAdapter.setGroups(result);
				contactListView.setAdapter(groupAdapter);
				sideBar.setListView(contactListView);
			}
			// The dialog is dismissed on success and on failure alike.
			ToastUtil.dismissLoading();
		}
	}

	/** 联系人获取 */
	public final class ContactFetchTask extends AsyncTask<String, Void, List<ContactEntity>> {

		@Override
		protected List<ContactEntity> doInBackground(String... params) {
			// Downloads the contact list from the server on the background thread.
			return fetchContacts();
		}

		@Override
		protected void onPostExecute(List<ContactEntity> result) {
			super.onPostExecute(result);
			ToastUtil.dismissLoading();
			// Only a non-empty download schedules performSearch 300 ms later. That reruns the
			// normal load for the current tab with the current search text, rather than showing
			// this result directly. An empty or failed download leaves the list as it was.
			if (result != null && result.size() > 0) {
				contactListView.postDelayed(new Runnable() {

					@Override
					public void run() {
						// 查询
						performSearch();
					}
				}, 300);
			}

		}

		/**
		 * Synchronized on this task instance. It reads the current role from the stored user JSON;
		 * if parsing fails, role stays null and is sent as is.
		 */
		private synchronized List<ContactEntity> fetchContacts() {
			List<ContactEntity> resultList = new ArrayList<ContactEntity>();
			String role = null;
			try {
				String userInfo = PrefsHelper.getString("current_user_key");
				JSONObject jo = new JSONObject(userInfo);
				role = jo.optString("role");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			List<org.apache.http.NameValuePair> args = new ArrayList<org.apache.http.NameValuePair>();
			args.add(new BasicNameValuePair("role", role));
			args.add(new BasicNameValuePair("lastid", "0"));

			String json = null;
			try {
				// The request is signed and posted as a form to the MembersList endpoint.
				json = ApiUrls.postSignedForm(ApiUrls.contactsApiUrl + "MembersList", args);
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (!NetworkUtil.isNetworkAvailable(ChatWithSelectorActivity.this)) {
							ToastUtil.showToast("网络异常，加载失败");
						}
					}
				});
				return null;
			}

			// An empty response, or a "result" value other than 0, falls through to return null
			// without a toast.
			if (!TextUtils.isEmpty(json)) {
				try {
					JSONObject jo = new JSONObject(json);
					int result = jo.getInt("result");
					if (result == 0) {
						JSONArray array = jo.getJSONArray("contacts");
						int length = array.length();
						for (int i = 0; i < length; i++) {
							// Each text field is read with optString, so a missing one becomes an
							// empty string. The five flags use getBoolean, so a missing flag
							// throws and discards the whole list, even though earlier entries were
							// already passed to saveInDB.
							JSONObject object = array.getJSONObject(i);
							ContactEntity contactEntity = new ContactEntity();
							contactEntity.set_id(object.optString("id"));
							contactEntity.setName(object.optString("username"));
							contactEntity.setNumber(object.optString("phone"));
							contactEntity.setPhotoFileId(object.optString("headpicture"));
							contactEntity.setbrithDay(object.optString("birthday"));
							contactEntity.setTeacher(object.getBoolean("isTeacher"));
							contactEntity.setisSchool(object.getBoolean("isresidented"));
							contactEntity.setisSMSonline(object.getBoolean("issmsonline"));
							contactEntity.setisWebonline(object.getBoolean("iswebonline"));
							contactEntity.setisClientonline(object.getBoolean("isclientonline"));
							contactEntity.setLetter(object.optString("letter"));
							contactEntity.setPosition(object.optString("position"));
							contactEntity.setEmail(object.optString("email"));
							contactEntity.setIcCard(object.optString("iccard"));
							contactEntity.setSex(object.optString("sex"));
							contactEntity.setStuNum(object.optString("stunum"));
							contactEntity.setLandline(object.optString("landline"));
							contactEntity.setGroups(object.optString("groups"));
							contactEntity.setFamily_contacts(object.optString("family_contacts"));
							contactEntity.saveInDB();
							resultList.add(contactEntity);
						}
						// The list is sorted with ContactUtils before it is returned.
						ContactUtils.sortContacts(resultList);
						return resultList;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastUtil.showToast("通讯录获取失败！");
						}
					});
				}
			}
			return null;
		}
	}

	/** 群组适配器 */
	final class GroupAdapter extends BaseAdapter implements SectionIndexer {

		/**
		 * Holds the group rows shown in the list. These are the same objects as those in
		 * allGroups, not copies.
		 */
		List<ContactGroupEntity> groups = new ArrayList<ContactGroupEntity>();
		private Context context;

		public GroupAdapter(final Context context) {
			super();
			this.context = context;
		}

		/**
		 * Finds the first row with the same id and merges the returned member selection into it.
		 * The list is refreshed even when no row matches.
		 */
		public void updateGroup(final ContactGroupEntity group) {
			for (ContactGroupEntity groupItem : groups) {
				if (groupItem.getId() == group.getId()) {
					groupItem.updateMemberSelect(group);
					break;
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Copies the given groups but skips any group whose id is 0. It does not notify; the
		 * caller sets the adapter right after.
		 */
		public void setGroups(final List<ContactGroupEntity> groups) {
			this.groups.clear();
			for (ContactGroupEntity item : groups) {
				if (item.getId() == 0) {
					continue;
				}
				this.groups.add(item);
			}
		}

		/**
		 * Set while a select-all is running, so that repeated taps do not queue overlapping runs.
		 * It is cleared only by the final posted refresh.
		 */
		boolean loading;

		/**
		 * Walks the groups on a TaskExecutor thread and posts one addGroup per clone, with no
		 * refresh each time. Then it posts a single refresh of both adapters. Posts from one
		 * thread run in order, so that refresh comes after every add. Duplicates are skipped
		 * silently by addGroup, and each adds a clone rather than the row object.
		 */
		public void selectAll() {
			if (!loading) {
				loading = true;
				TaskExecutor.execute(new Runnable() {

					@Override
					public void run() {
						try {
							for (ContactGroupEntity group : groups) {
								final ContactGroupEntity clone = group.clone();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										selectedAdapter.addGroup(clone, false);
									}
								});
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									notifyDataSetChanged();
									selectedAdapter.notifyDataSetChanged();
									loading = false;
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		public ContactGroupEntity getGroup(final int i) {
			return groups.get(i);
		}

		@Override
		public Object getItem(final int i) {
			return getGroup(i);
		}

		@Override
		public long getItemId(final int i) {
			return i;
		}

		class ViewHolder {
			LinearLayout layout;
			TextView titleText;
			TextView countText;
			TextView nameText;
		}

		@Override
		public View getView(final int i, final View view, final ViewGroup viewgroup) {
			View v = view;
			ViewHolder holder;
			if (v == null) {
				holder = new ViewHolder();
				v = LayoutInflater.from(context).inflate(R.layout.contactgrouplistitemlayout, viewgroup, false);

				holder.layout = (LinearLayout) v.findViewById(R.id.contactgrouplistitemlayout_titlelayout);
				holder.titleText = (TextView) v.findViewById(R.id.contactgrouplistgrouplayout_title);

				holder.nameText = (TextView) v.findViewById(R.id.contactgrouplistchildlayout_groupname);
				holder.countText = (TextView) v.findViewById(R.id.contactgrouplistchildlayout_childcount);
				// The checkbox is hidden and the add icon and arrow shown once, when the row view
				// is inflated; recycled rows keep those settings.
				v.findViewById(R.id.contactgrouplistchildlayout_checkbox).setVisibility(View.GONE);
				v.findViewById(R.id.contactgrouplistchildlayout_add2group).setVisibility(View.VISIBLE);
				v.findViewById(R.id.tvGroupNameLeftArrow).setVisibility(View.VISIBLE);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			ImageView add = (ImageView) v.findViewById(R.id.contactgrouplistchildlayout_add2group);
			// The row position travels in the icon's tag, because the listener is reattached on
			// every bind and recycled views are reused for other positions.
			add.setTag(i);
			add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					int location = (Integer) v.getTag();
					// Unlike select-all, this adds the list's own group object. A false return,
					// whether a duplicate or an exception inside addGroup, shows the duplicate
					// toast.
					boolean success = selectedAdapter.addGroup(getGroup(location));
					if (!success) {
						ToastUtil.showToast("同一个群组不能重复添加！");
					}
					notifyDataSetChanged();
				}
			});

			ContactGroupEntity group = groups.get(i);
			// INVISIBLE rather than GONE keeps the row layout unchanged while the group is already
			// selected.
			add.setVisibility(selectedAdapter.containsGroup(group) ? View.INVISIBLE : View.VISIBLE);

			holder.titleText.setText(group.getGroupTag());
			holder.nameText.setText(group.getGroupName());
			// Shows the group's selected-member count in parentheses.
			holder.countText.setText("(" + group.getSelectedNum() + ")");

			// From the second row on, the section header shows only when this row's tag differs
			// from the previous row's and is non-empty. For tags A, A, B, the rows at positions 1
			// and 2 hide and show the header.
			if (i != 0) {
				ContactGroupEntity preGroup = groups.get(i - 1);
				if (!TextUtils.equals(preGroup.getGroupTag(), group.getGroupTag())) {
					if ((group.getGroupTag() != null && !TextUtils.isEmpty(group.getGroupTag()))) {
						holder.layout.setVisibility(View.VISIBLE);
					} else {
						holder.layout.setVisibility(View.GONE);
					}
				} else {
					holder.layout.setVisibility(View.GONE);
				}
			}
			return v;
		}

		/**
		 * Section 35 maps to the top. Otherwise it returns the first row whose upper-cased pinyin
		 * initial has the section's char code (section 66, 'B', matches a pinyin starting with
		 * "b"), or -1 if none does.
		 */
		@Override
		public int getPositionForSection(final int section) {
			if (section == 35) {
				return 0;
			} else {
				for (int j = 0; j < groups.size(); j++) {
					char prefix = groups.get(j).getNamePinyin().toUpperCase(Locale.getDefault()).charAt(0);
					if (prefix == section) {
						return j;
					}
				}
				return -1;
			}
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public int getSectionForPosition(final int position) {
			return 0;
		}
	}

	/** 联系人适配器 */
	final class ContactAdapter extends BaseAdapter implements SectionIndexer {

		List<ContactEntity> contacts = new ArrayList<ContactEntity>();
		private Context context;

		public ContactAdapter(final Context context) {
			super();
			this.context = context;
		}

		/**
		 * Keeps the given list itself, not a copy, and refreshes the list.
		 */
		public void setContacts(final List<ContactEntity> contacts) {
			this.contacts = contacts;
			notifyDataSetChanged();
		}

		boolean loading;

		/**
		 * Same scheme as GroupAdapter.selectAll: clones are added on the UI thread without
		 * refreshing, followed by one refresh of both adapters. The loading flag blocks a second
		 * run until that refresh.
		 */
		public void selectAll() {
			if (!loading) {
				loading = true;
				TaskExecutor.execute(new Runnable() {

					@Override
					public void run() {
						try {
							for (ContactEntity contact : contacts) {
								final ContactEntity clone = contact.clone();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										selectedAdapter.addContact(clone, false);
									}
								});
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									notifyDataSetChanged();
									selectedAdapter.notifyDataSetChanged();
									loading = false;
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		public ContactEntity getContact(final int i) {
			return contacts.get(i);
		}

		@Override
		public Object getItem(final int i) {
			return getContact(i);
		}

		@Override
		public long getItemId(final int i) {
			return i;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(final int i, final View view, final ViewGroup viewgroup) {
			View v = view;
			if (v == null) {
				// No view holder is used, so every bind looks up each child view again.
				v = LayoutInflater.from(context).inflate(R.layout.groupeditlistitemlayout, viewgroup, false);
			}
			ContactEntity contact = contacts.get(i);

			ImageView image = (ImageView) v.findViewById(R.id.groupeditlistitemlayout_image);
			TextView group = (TextView) v.findViewById(R.id.groupeditlistitemlayout_grouptext);
			TextView name = (TextView) v.findViewById(R.id.groupeditlistitemlayout_name);
			TextView tv = (TextView) v.findViewById(R.id.sectionbg_title);
			ImageView add = (ImageView) v.findViewById(R.id.groupeditlistitemlayout_add2group);
			// The position tag and fresh listener are needed because recycled rows are rebound to
			// other positions.
			add.setTag(i);
			add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					int position = (Integer) v.getTag();
					ContactEntity contact = getContact(position);
					// Adds the list's own contact object. A false return, for a duplicate id or an
					// exception, shows the duplicate toast.
					boolean success = selectedAdapter.addContact(contact);
					if (!success) {
						ToastUtil.showToast("同一联系人不能重复添加！");
					}
					notifyDataSetChanged();
				}
			});

			// The icon stays INVISIBLE while the contact's id is in the selected set.
			add.setVisibility(selectedAdapter.containsContact(contact) ? View.INVISIBLE : View.VISIBLE);
			ImageLoader.with(context).display(contact.getPhotoURL(), image, 70);
			name.setText(contact.getName());
			String groupText = "";
			String groupJsonStr = contact.getGroups();
			// The groups field holds a JSON array string. Null, "" or "[]" leave the text blank.
			// Otherwise the "groupname" values are joined with commas:
			// [{"groupname":"A"},{"groupname":"B"}] gives "A,B". A parse error keeps whatever was
			// joined so far.
			if (TextUtils.isEmpty(groupJsonStr)
					|| TextUtils.isEmpty(groupJsonStr.replace("[", "").replace("]", ""))) {

			} else {
				try {
					JSONArray array = new JSONArray(groupJsonStr);
					int length = array.length();
					for (int j = 0; j < length; j++) {
						JSONObject object = array.optJSONObject(j);
						if (j != (length - 1)) {
							groupText += object.optString("groupname") + ",";
						} else {
							groupText += object.optString("groupname");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			group.setText(groupText);
			String pinyin = contact.getNamePinyin();
			if (!TextUtils.isEmpty(pinyin)) {
				// The header letter is the first pinyin character, upper-cased; an empty pinyin
				// leaves the recycled text as it was.
				tv.setText(pinyin.subSequence(0, 1).toString().toUpperCase());
			}
			// Row 0 always shows its header. Later rows show it only when the previous pinyin is
			// non-empty and its first character differs from this one's. The comparison uses raw
			// characters, so "a" and "A" count as different.
			if (i != 0) {
				ContactEntity preContact = getContact(i - 1);
				if (!TextUtils.isEmpty(preContact.getNamePinyin())
						&& !TextUtils.equals(pinyin.subSequence(0, 1), preContact.getNamePinyin().subSequence(0, 1))) {
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.GONE);
				}
			} else {
				tv.setVisibility(View.VISIBLE);
			}

			return v;
		}

		@Override
		public int getPositionForSection(final int section) {
			// Same lookup as GroupAdapter: section 35 goes to the top, a letter goes to the first
			// contact whose upper-cased pinyin starts with it, and no match gives -1.
			if (section == 35) {
				return 0;
			} else {
				for (int j = 0; j < contacts.size(); j++) {
					char prefix = contacts.get(j).getNamePinyin().toUpperCase(Locale.getDefault()).charAt(0);
					if (prefix == section) {
						return j;
					}
				}
				return -1;
			}
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public int getSectionForPosition(final int position) {
			return 0;
		}
	}

	/** 已选择联系人适配器 */
	final class SelectedAdapter extends BaseAdapter {
		/**
		 * Display order for the grid. The two SparseArrays index the same entries by id for
		 * duplicate checks. Contacts and groups use separate maps, so a contact and a group with
		 * the same id do not clash.
		 */
		private ArrayList<IContactBase> items;
		private SparseArray<ContactEntity> contactsById;
		private SparseArray<ContactGroupEntity> groupsById;
		private Context context;

		public SelectedAdapter(final Context context) {
			this.context = context;
			items = new ArrayList<IContactBase>();
			contactsById = new SparseArray<ContactEntity>();
			groupsById = new SparseArray<ContactGroupEntity>();
		}

		/**
		 * Only a group already in the selection is updated. If it was added through the add icon,
		 * it is the same object as the list row, so GroupAdapter.updateGroup merges into it a
		 * second time.
		 */
		public void updateGroup(final ContactGroupEntity group) {
			if (groupsById.indexOfKey(group.getId()) >= 0) {
				groupsById.get(group.getId()).updateMemberSelect(group);
			}
			notifyDataSetChanged();
		}

		/**
		 * Each entry is added with a refresh, then both lists are refreshed so the add icons of
		 * preselected entries hide.
		 */
		public void addItems(final List<IContactBase> contacts) {
			for (IContactBase contact : contacts) {
				if (contact.isGroup()) {
					addGroup((ContactGroupEntity) contact, true);
				} else {
					addContact((ContactEntity) contact, true);
				}
			}
			contactAdapter.notifyDataSetChanged();
			groupAdapter.notifyDataSetChanged();
		}

		public List<IContactBase> getItems() {
			return items;
		}

		/**
		 * Every refresh also rewrites the recipient count label, so adds, removes and clearing all
		 * keep it current.
		 */
		@Override
		public void notifyDataSetChanged() {
			setTextById(R.id.tvSelectdInfo,
					String.format("已选接收人(%d)", PushUtil.countContacts(items)));
			super.notifyDataSetChanged();
		}

		public int getSelectedCount() {
			// The same PushUtil count drives the label and the empty-selection check on confirm.
			return PushUtil.countContacts(items);
		}

		/**
		 * Clears the list and both id maps together so they stay consistent, then refreshes both
		 * lists so every add icon reappears.
		 */
		public void clearAll() {
			items.clear();
			groupsById.clear();
			contactsById.clear();
			notifyDataSetChanged();
			contactAdapter.notifyDataSetChanged();
			groupAdapter.notifyDataSetChanged();
		}

		/**
		 * Removes the id from the map for its kind and refreshes only that list, so its add icon
		 * returns. Then it drops the grid entry.
		 */
		public void removeAt(final int position) {
			IContactBase contact = itemAt(position);
			if (contact == null) {
				return;
			}
			if (contact.isGroup()) {
				groupsById.remove(contact.getId());
				groupAdapter.notifyDataSetChanged();
			} else {
				contactsById.remove(contact.getId());
				contactAdapter.notifyDataSetChanged();
			}
			items.remove(position);
			notifyDataSetChanged();
		}

		public boolean addContact(final ContactEntity contact) {
			return addContact(contact, true);
		}

		/**
		 * 添加联系人
		 * 
		 * @param notify  是否刷新展示
		 */
		public boolean addContact(final ContactEntity contact, final boolean notify) {
			// A contact whose id is already present is rejected with false, as is any exception;
			// that is what the row's duplicate toast reports. After each add the whole list is
			// sorted again. Collections.sort is stable, so contacts keep their insertion order
			// ahead of groups. With notify false, the caller must refresh later.
			try {
				int key = contact.getId();
				if (contactsById.indexOfKey(key) < 0) {
					contactsById.append(key, contact);
					items.add(contact);
					Collections.sort(items, itemComparator);
					if (notify) {
						notifyDataSetChanged();
					}
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Selection is tested by id only, so a clone and the original count as the same contact.
		 */
		public boolean containsContact(final ContactEntity contact) {
			int key = contact.getId();
			return contactsById.indexOfKey(key) >= 0;
		}

		public boolean addGroup(final ContactGroupEntity group) {
			return addGroup(group, true);
		}

		/**
		 * 添加联系人群组
		 * 
		 * @param notify 是否刷新展示
		 */
		public boolean addGroup(final ContactGroupEntity group, final boolean notify) {
			try {
				// Same rules as addContact, keyed on the group id in the group map.
				int key = group.getId();
				if (groupsById.indexOfKey(key) < 0) {

					groupsById.append(key, group);
					items.add(group);
					Collections.sort(items, itemComparator);
					if (notify) {
						notifyDataSetChanged();
					}
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}

		public boolean containsGroup(final ContactGroupEntity group) {
			// Selection is tested by id only, so the clones added by select-all hide the matching
			// row's icon.
			int key = group.getId();
			return groupsById.indexOfKey(key) >= 0;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		private IContactBase itemAt(final int position) {
			return items.get(position);
		}

		@Override
		public Object getItem(final int i) {
			return itemAt(i);
		}

		@Override
		public long getItemId(final int i) {
			return i;
		}

		/** 联系人排在群组之前 */
		private Comparator<IContactBase> itemComparator = new Comparator<IContactBase>() {

			@Override
			public int compare(final IContactBase lhs, final IContactBase rhs) {
				// Contacts sort before groups, and items of the same kind compare equal. For
				// example, adding contact C2 to [C1, G1] gives [C1, C2, G1].
				if (!lhs.isGroup() && rhs.isGroup()) {
					return -1;
				} else if (!rhs.isGroup() && lhs.isGroup()) {
					return 1;
				}
				return 0;
			}
		};

		@Override
		public View getView(final int i, final View view, final ViewGroup viewgroup) {
			IContactBase contact = items.get(i);
			View v = view;
			if (v == null) {
				v = LayoutInflater.from(context).inflate(R.layout.chat_with_selected_item, viewgroup, false);
			}
			// One cell layout holds both a contact section and a group section; exactly one is
			// shown per item.
			v.findViewById(R.id.llContactSelected).setVisibility(contact.isGroup() ? View.GONE : View.VISIBLE);
			v.findViewById(R.id.llContactGroupSelected).setVisibility(contact.isGroup() ? View.VISIBLE : View.GONE);
			if (contact.isGroup()) {
				ContactGroupEntity group = (ContactGroupEntity) contact;
				((TextView) v.findViewById(R.id.tvGroupName)).setText(group.getGroupName());
				((TextView) v.findViewById(R.id.tvGroupStat)).setText(group.getSelectedNum());
			} else {
				ContactEntity contactEntity = (ContactEntity) contact;
				((TextView) v.findViewById(R.id.tvContactName)).setText(contactEntity.getName());
				String groupText = "";
				String groupJsonStr = contactEntity.getGroups();
				TextView tvGroupText = (TextView) v.findViewById(R.id.tvGroupText);
				// Same joining of group names as the contact list, shown under the contact's name.
				if (TextUtils.isEmpty(groupJsonStr)
						|| TextUtils.isEmpty(groupJsonStr.replace("[", "").replace("]", ""))) {

				} else {
					try {
						JSONArray array = new JSONArray(contactEntity.getGroups());
						int length = array.length();
						for (int j = 0; j < length; j++) {
							JSONObject object = array.optJSONObject(j);
							if (j != (length - 1)) {
								groupText += object.optString("groupname") + ",";
							} else {
								groupText += object.optString("groupname");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				tvGroupText.setText(groupText);
			}
			return v;
		}
	}
}
