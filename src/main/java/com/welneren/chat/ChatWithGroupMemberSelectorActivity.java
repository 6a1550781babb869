/*
 * Lets the user pick recipients from the members of one contact group passed in the launching
 * intent, and returns that same group with each member's selected flag rewritten. ContactAdapter
 * lists the group's members, optionally filtered by a name keyword through ContactSearchTask,
 * while SelectedAdapter holds the chosen contacts shown in a grid. The two adapters share state:
 * the contact list hides the add icon of anyone already in SelectedAdapter, so changes to the
 * selection also refresh the contact list. Confirming copies the selection back onto the group's
 * contacts and finishes with RESULT_OK.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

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
import com.pt.loadimage.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatWithGroupMemberSelectorActivity extends BaseActivity {

	private ContactGroupEntity group;

	protected ListView contactListView;

	private GridView selectedGrid;

	protected ContactAdapter contactAdapter;

	SelectedAdapter selectedAdapter;

	protected SideBar sideBar;

	private EditText searchEditText;

	/**
	 * Set once the contact list has been requested; the search and select-all buttons do nothing
	 * until then.
	 */
	private boolean contactsLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a group there is nothing to choose from, so the activity closes before any view
		// is inflated, which also keeps the later group calls from seeing null.
		group = (ContactGroupEntity) getIntent().getSerializableExtra("extra_key_contact_group");
		if (group == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_chat_with_selector);
		setRootClickListener();
		((RadioButton) findViewById(R.id.rbContactGroup)).setOnCheckedChangeListener(checkListener);
		RadioButton rbContact = (RadioButton) findViewById(R.id.rbContact);
		rbContact.setOnCheckedChangeListener(checkListener);

		searchEditText = (EditText) findViewById(R.id.etContactSearch);
		searchEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Pressing search on the keyboard reuses the search button's click path, so
					// both start the same ContactSearchTask; moving focus to the parent and hiding
					// the keyboard then takes the cursor out of the field.
					things(findViewById(R.id.btnContactSearch));
					((View) v.getParent()).setFocusable(true);
					((View) v.getParent()).setFocusableInTouchMode(true);
					((View) v.getParent()).requestFocus();
					final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		contactListView = (ListView) findViewById(R.id.lvContactOrGroupList);
		sideBar = (SideBar) findViewById(R.id.sidebar);

		contactAdapter = new ContactAdapter(this);
		selectedGrid = (GridView) findViewById(R.id.gvSelected);
		selectedAdapter = new SelectedAdapter(this);
		selectedGrid.setAdapter(selectedAdapter);
		selectedGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedAdapter.removeAt(position);
			}
		});

		selectedGrid.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Touching the selected grid dismisses the keyboard; returning false leaves
					// the event to the grid so item clicks still remove entries.
					ChatManager.hideKeyboard(v, ChatWithGroupMemberSelectorActivity.this);
				}
				return false;
			}
		});
		setTextById(R.id.tvTitle, group.getGroupName());
		setViewVisible(R.id.rbContact, false);
		setViewVisible(R.id.rbContactGroup, false);
		// Both tabs are hidden and the contact tab's handler is called directly, which clears the
		// search box, marks contacts as loaded and starts the first unfiltered load.
		checkListener.onCheckedChanged(rbContact, true);
		// The group's preselected contacts seed the grid; this must run after contactAdapter
		// exists because addAll refreshes it.
		selectedAdapter.addAll(group.obtainSelectedContacts());
	}

	CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only the contact tab starts a load; checking any other button just clears the search
			// text.
			if (isChecked) {
				searchEditText.setText("");
				if (buttonView.getId() == R.id.rbContact) {
					contactsLoaded = true;
					searchEditText.setHint("搜索联系人");
					// An empty argument array means no keyword, so the task returns the group's
					// whole member list.
					new ContactSearchTask().execute(new String[0]);
				}
			}
		}
	};

	/**
	 * 搜索任务
	 */
	private final class ContactSearchTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			return searchContacts((String[]) params);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			// A null member list leaves the previous adapter contents in place; otherwise the
			// adapter is reattached and the side bar bound to the list after every search.
			if (result != null) {
				contactAdapter.setContacts((List<ContactEntity>) result);
				contactListView.setAdapter(contactAdapter);
				sideBar.setListView(contactListView);
			}
		}

		private List<ContactEntity> searchContacts(String... txt) {
			List<ContactEntity> list = group.getList();
			// With no keyword, or an empty one, the group's list is returned as is; an exception
			// while filtering is printed and the unfiltered list is returned instead.
			try {
				String keyword = txt.length > 0 ? txt[0] : null;
				if (!TextUtils.isEmpty(keyword)) {
					list = ContactUtils.filterByName(list, keyword);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
	}

	@Override
	public void things(View view) {
		// Returns early when isRapidClick reports true, so none of the actions below runs.
		if (isRapidClick()) {
			return;
		}
		switch (view.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnEmptySelected:
			selectedAdapter.clear();
			break;
		case R.id.btnAffirmChatWith:
			// Confirming with nothing counted as selected shows a toast and keeps the screen open.
			if (selectedAdapter.getSelectedCount() <= 0) {
				ToastUtil.show("至少要选择一个接收人！");
				return;
			}
			// Every member is first reset to unselected so contacts removed from the grid lose
			// their flag, then each entry still in the grid is flagged; the cast holds because
			// SelectedAdapter only ever receives ContactEntity objects.
			for (ContactEntity contact : group.getList()) {
				contact.setSelected(false);
			}
			for (IContactBase contactBase : selectedAdapter.getSelected()) {
				((ContactEntity) contactBase).setSelected(true);
			}
			Intent data = new Intent();
			// The group goes back under the same extra key it arrived with, now carrying the
			// updated flags.
			data.putExtra("extra_key_contact_group", group);
			setResult(RESULT_OK, data);
			finish();
			break;
		case R.id.btnContactSearch: {
			String txt = searchEditText.getText().toString().trim();
			// Searching before the first load does nothing; the trimmed text becomes the filter
			// keyword, and empty text reloads the full list.
			if (contactsLoaded) {
				new ContactSearchTask().execute(new String[] { txt });
			}
			break;
		}
		case R.id.btnSelectAllContact: {
			if (contactsLoaded) {
				contactAdapter.selectAll();
			}
			break;
		}
		}
	}

	/**
	 * Holds the chosen recipients as an ordered list for the grid plus a SparseArray keyed by
	 * contact id used for duplicate checks; both must change together, as in clear and removeAt.
	 */
	final class SelectedAdapter extends BaseAdapter {

		private Context context;

		private List<IContactBase> selected;

		private SparseArray<ContactEntity> selectedById;

		public SelectedAdapter(Context context) {
			this.context = context;
			selected = new ArrayList<IContactBase>();
			selectedById = new SparseArray<ContactEntity>();
		}

		/**
		 * 对于相同的联系人要去除
		 */
		public void addAll(List<ContactEntity> contacts) {
			for (ContactEntity contact : contacts) {
				addContact(contact, true);
			}
			// The contact list is refreshed once so rows of newly selected contacts hide their add
			// icon.
			contactAdapter.notifyDataSetChanged();
		}

		public List<IContactBase> getSelected() {
			return selected;
		}

		@Override
		public void notifyDataSetChanged() {
			// The counter text is rewritten before the grid itself each time this adapter is
			// notified.
			setTextById(R.id.tvSelectdInfo, String.format("已选接收人(%d)", PushUtil.countContacts(selected)));
			super.notifyDataSetChanged();
		}

		/**
		 * 获取选中的个数
		 */
		public int getSelectedCount() {
			return PushUtil.countContacts(selected);
		}

		public void clear() {
			selected.clear();
			selectedById.clear();
			notifyDataSetChanged();
			contactAdapter.notifyDataSetChanged();
		}

		public void removeAt(int position) {
			// getItemAt throws for a position outside the list; the id entry is removed along with
			// the list entry so both collections stay in step.
			IContactBase contact = getItemAt(position);
			if (contact != null) {
				selectedById.remove(contact.getId());
				selected.remove(position);
				notifyDataSetChanged();
				contactAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * 单个联系人要去除重复
		 */
		public boolean add(ContactEntity contact) {
			return addContact(contact, true);
		}

		/**
		 * Orders individual contacts before groups and treats items of the same kind as equal;
		 * because Collections.sort is stable, entries of each kind keep their insertion order.
		 */
		private Comparator<IContactBase> comparator = new Comparator<IContactBase>() {

			@Override
			public int compare(IContactBase lhs, IContactBase rhs) {
				if (!lhs.isGroup() && rhs.isGroup()) {
					return -1;
				} else if (!rhs.isGroup() && lhs.isGroup()) {
					return 1;
				}
				return 0;
			}
		};

		/**
		 * Adds the contact only if its id is not yet in selectedById and returns whether it was
		 * added, re-sorting the list after each insert. Passing false for notifyNow lets a caller
		 * add many contacts and refresh once. Any exception, such as from a null contact, is
		 * swallowed and reported as false.
		 */
		public boolean addContact(ContactEntity contact, boolean notifyNow) {
			boolean added = false;
			try {
				int id = contact.getId();
				if (selectedById.indexOfKey(id) < 0) {
					selectedById.append(id, contact);
					selected.add(contact);
					Collections.sort(selected, comparator);
					if (notifyNow) {
						notifyDataSetChanged();
					}
					added = true;
				}
			} catch (Exception e) {
			}
			return added;
		}

		public boolean contains(ContactEntity contact) {
			return selectedById.indexOfKey(contact.getId()) >= 0;
		}

		@Override
		public int getCount() {
			return selected.size();
		}

		private IContactBase getItemAt(int position) {
			return selected.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they shift when an entry is removed.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			IContactBase item = selected.get(position);
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.chat_with_selected_item, container, false);
			}
			// One layout holds both a contact block and a group block; only the one matching the
			// item's kind is shown.
			view.findViewById(R.id.llContactSelected).setVisibility(item.isGroup() ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.llContactGroupSelected).setVisibility(item.isGroup() ? View.VISIBLE : View.GONE);
			if (item.isGroup()) {
				ContactGroupEntity group = (ContactGroupEntity) item;
				TextView tvGroupName = (TextView) view.findViewById(R.id.tvGroupName);
				tvGroupName.setText(group.getGroupName());
				TextView tvGroupStat = (TextView) view.findViewById(R.id.tvGroupStat);
				tvGroupStat.setText(group.getOnlineNum());
			} else {
				ContactEntity contact = (ContactEntity) item;
				TextView tvContactName = (TextView) view.findViewById(R.id.tvContactName);
				tvContactName.setText(contact.getName());
				TextView tvgroupname = (TextView) view.findViewById(R.id.tvGroupText);
				String groupnames = "";
				// The groups string is read as a JSON array of objects with a groupname field and
				// parsed only when it is neither empty nor just brackets, so "[]" gives an empty
				// label. For [{"groupname":"A"},{"groupname":"B"}] the loop builds "A,B", adding a
				// comma after each name but the last; text that is not valid JSON leaves the label
				// empty.
				if (!TextUtils.isEmpty(contact.getGroups()) && !TextUtils.isEmpty(contact.getGroups().replace("[", "").replace("]", ""))) {
					try {
						JSONArray groupArray = new JSONArray(
								contact.getGroups());
						int size = groupArray.length();
						for(int j = 0;j<size;j++){
							JSONObject groupObject = groupArray
									.optJSONObject(j);
							if(j!=size-1){
								String name = groupObject
										.optString("groupname");
								groupnames += name + ",";
							}else{
								String name = groupObject
										.optString("groupname");
								groupnames += name;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					tvgroupname.setText(groupnames);
				} else {
					tvgroupname.setText(groupnames);
				}
			}
			return view;
		}
	}

	/**
	 * Lists the contacts from the latest search and shows alphabetic section headers taken from
	 * each contact's name pinyin.
	 */
	final class ContactAdapter extends BaseAdapter implements SectionIndexer {

		List<ContactEntity> contacts = new ArrayList<ContactEntity>();

		/**
		 * True while a select-all pass is pending, so repeated presses do not queue a second pass.
		 */
		boolean selecting;

		private Context context;

		public ContactAdapter(Context context) {
			this.context = context;
		}

		public void setContacts(List<ContactEntity> contacts) {
			this.contacts = contacts;
			notifyDataSetChanged();
		}

		public void selectAll() {
			if (selecting) {
				return;
			}
			selecting = true;
			// 全选当前列表中的联系人
			TaskExecutor.executeTask(new TaskExecutor.MainThreadTask() {

				@Override
				public void doInBackground() {
				}

				@Override
				public void onPostExecute() {
					// The whole loop runs in the onPostExecute callback, the background step being
					// empty; each contact is added without an immediate refresh, already-selected
					// ids are skipped, then both adapters are notified once.
					for (ContactEntity contact : contacts) {
						selectedAdapter.addContact(contact, false);
					}
					selectedAdapter.notifyDataSetChanged();
					ContactAdapter.this.notifyDataSetChanged();
					selecting = false;
				}
			});
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return getContact(position);
		}

		public ContactEntity getContact(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(final int position, View view, ViewGroup container) {
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.groupeditlistitemlayout, container, false);
			}
			ContactEntity contact = contacts.get(position);
			ImageView imgHead = (ImageView) view.findViewById(R.id.groupeditlistitemlayout_image);
			TextView contactGroups = (TextView) view.findViewById(R.id.groupeditlistitemlayout_grouptext);
			TextView contactName = (TextView) view.findViewById(R.id.groupeditlistitemlayout_name);
			TextView title = (TextView) view.findViewById(R.id.sectionbg_title);
			ImageView ivAdd2 = (ImageView) view.findViewById(R.id.groupeditlistitemlayout_add2group);
			// The row position is stored in the tag because recycled views keep this icon; the
			// listener reads the position from the tag at click time.
			ivAdd2.setTag(position);
			ivAdd2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					// add returns false when the id is already selected, which triggers the
					// duplicate toast; the list is refreshed either way so the icon state matches
					// the selection.
					if (!selectedAdapter.add(getContact(position))) {
						ToastUtil.show("同一联系人不能重复添加！");
					}
					contactAdapter.notifyDataSetChanged();
				}
			});
			// INVISIBLE rather than GONE keeps the row layout the same whether or not the icon
			// shows.
			ivAdd2.setVisibility(selectedAdapter.contains(contact) ? View.INVISIBLE : View.VISIBLE);
			ImageLoader.getInstance(context).displayImage(contact.getPhotoURL(), imgHead, 70);
			contactName.setText(contact.getName());
			String groupnames = "";
			if (!TextUtils.isEmpty(contact.getGroups()) && !TextUtils.isEmpty(contact.getGroups().replace("[", "").replace("]", ""))) {
				try {
					JSONArray groupArray = new JSONArray(
							contact.getGroups());
					int size = groupArray.length();
					for(int j = 0;j<size;j++){
						JSONObject groupObject = groupArray
								.optJSONObject(j);
						if(j!=size-1){
							String name = groupObject
									.optString("groupname");
							groupnames += name + ",";
						}else{
							String name = groupObject
									.optString("groupname");
							groupnames += name;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			contactGroups.setText(groupnames);
			String namePinyin = contact.getNamePinyin();
			if (!TextUtils.isEmpty(namePinyin)) {
				// The header text is the first pinyin character upper-cased, so "zhang" gives "Z".
				title.setText(namePinyin.subSequence(0, 1).toString().toUpperCase());
			}
			// A header shows on the first row and wherever the first pinyin character differs from
			// the previous row's: for "li" then "liu" the second row hides its header, while
			// "wang" after "liu" shows "W". A previous row with empty pinyin hides it too, and the
			// comparison is on raw characters, so it is case-sensitive.
			if (position != 0) {
				ContactEntity preContact = getContact(position - 1);
				boolean hideHeader = TextUtils.isEmpty(preContact.getNamePinyin()) || TextUtils.equals(namePinyin.subSequence(0, 1), preContact.getNamePinyin().subSequence(0, 1));
				if (hideHeader) {
					title.setVisibility(View.GONE);
				} else {
					title.setVisibility(View.VISIBLE);
				}
			} else {
				title.setVisibility(View.VISIBLE);
			}
			return view;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public int getPositionForSection(int section) {
			// A section of '#' maps to position 0; any other section char is matched against each
			// contact's upper-cased first pinyin letter in list order, returning the first hit or
			// -1 when none matches.
			if (section == '#') {
				return 0;
			}
			for (int i = 0; i < contacts.size(); i++) {
				if (contacts.get(i).getNamePinyin().toUpperCase(Locale.getDefault()).charAt(0) == section) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}
	}

}
