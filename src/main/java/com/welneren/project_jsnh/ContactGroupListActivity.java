/*
 * Shows the contact groups the signed-in user may see, narrows them by a search key, and lets some
 * roles add or delete groups. The role in the stored current-user JSON decides which of the two
 * radio tabs appears and whether the add and delete controls show. Checking a tab sets userType
 * and starts LoadGroupTask, which also runs on every onResume. Loaded groups fill allGroups and
 * are copied into displayGroups, the list GroupAdapter draws; searches narrow that copy. The
 * delete button toggles selection mode, and its confirm press joins the ticked ids into deleteIds
 * for DeleteGroupTask, which reloads after the server reports success.
 */
package com.welneren.project_jsnh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welneren.project_jsnh.entity.ContactGroupEntity;
import com.welneren.util.ApiUrls;
import com.pt.loadimage.ToastUtil;
import com.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ContactGroupListActivity extends BaseActivity {

	RadioButton studentRadio;
	RadioButton teacherRadio;
	LinearLayout moveLayout;
	LinearLayout radioGroupLayout;
	EditText searchEdit;
	ImageView searchImage;
	ImageView studentMoveImage;
	ImageView teacherMoveImage;
	TextView deleteText;
	TextView addGroupText;

	/**
	 * Wires up views and listeners, then applies the role settings. The role block comes last
	 * because setChecked fires checkedChangeListener, which uses the indicator images and starts a
	 * load whose result needs adapter to exist.
	 */
	protected void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contactgrouplayout);
		
		this.findViewById(R.id.title_back).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(android.view.View v)
			{
				ContactGroupListActivity.this.finish();
			}
		});
		
		moveLayout = (LinearLayout)this.findViewById(R.id.movell);
		radioGroupLayout = (LinearLayout)this.findViewById(R.id.rbgroup);
		teacherRadio = (RadioButton)this.findViewById(R.id.contactgrouplayout_teachertext);
		studentRadio = (RadioButton)this.findViewById(R.id.contactgrouplayout_studenttext);
		
		teacherRadio.setOnCheckedChangeListener(checkedChangeListener);
		studentRadio.setOnCheckedChangeListener(checkedChangeListener);
		
		this.findViewById(R.id.search_cancel).setOnClickListener(cancelSearchListener);
		this.deleteText = (TextView)findViewById(R.id.group_delbt);
		this.deleteText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// First press enters selection mode and relabels the button "确定". The next press
				// deletes the ticked groups, restores the "删除" label and leaves selection mode.
				if(adapter.isSelectionMode())
				{
					deleteSelectedGroups();
					deleteText.setText("删除");
					adapter.setSelectionMode(false);
				}
				else
				{
					deleteText.setText("确定");
					adapter.setSelectionMode(true);
				}
			}
		});
		
		searchEdit = (EditText)this.findViewById(R.id.contactgrouplayout_search);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// An empty key restores the full list; any other key shows
				// ContactGroupEntity.searchGroup's matches from allGroups. Returning false does
				// not consume the action, so the editor's default handling still runs.
				String key = searchEdit.getText().toString();
				
				if(TextUtils.isEmpty(key))
				{
					displayGroups.clear();
					displayGroups.addAll(allGroups);
					adapter.notifyDataSetChanged();
				}
				else
				{
					displayGroups.clear();
					displayGroups.addAll(ContactGroupEntity.searchGroup(key,allGroups));
					adapter.notifyDataSetChanged();
				}
				
				return false;
			}
		});
		
		searchImage = (ImageView)this.findViewById(R.id.contactgrouplayout_searchimage);
		searchImage.setOnClickListener(searchClickListener);
		
		this.teacherMoveImage = (ImageView)this.findViewById(R.id.contactgrouplayout_titlemove1);
		this.studentMoveImage = (ImageView)this.findViewById(R.id.contactgrouplayout_titlemove2);
		
		this.addGroupText = (TextView)findViewById(R.id.addgorup);
		this.addGroupText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Only two roles can open GroupEditActivity. "班主任" passes type_key 2 and "OA用户"
				// passes 1, the same numbers userType holds for the tab each of these roles sees.
				// Any other role does nothing, and stored text that is not valid JSON is caught
				// and also opens nothing.
				try {
					String user = PrefsHelper.getString("current_user_key");
					JSONObject object = new JSONObject(user);
					String role = object.optString("role");
					
					if(TextUtils.equals(role, "班主任"))
					{
						Intent intent = new Intent(ContactGroupListActivity.this,GroupEditActivity.class);
						intent.putExtra("type_key", 2);
						
						startActivity(intent);
					}
					else if(TextUtils.equals(role, "OA用户"))
					{
						Intent intent = new Intent(ContactGroupListActivity.this,GroupEditActivity.class);
						intent.putExtra("type_key", 1);
						
						startActivity(intent);
					}	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// The adapter wraps displayGroups itself, so refilling that list and calling
		// adapter.notifyDataSetChanged is how every view of the list is updated.
		groupListView = (ListView)findViewById(R.id.contactgrouplist);
		groupListView.setDivider(null);
		adapter = new GroupAdapter(this,displayGroups);
		groupListView.setAdapter(adapter);
		groupListView.setOnItemClickListener(itemClickListener);
		
		// Each tab indicator is as wide as "教师群组" measured at the radio's text size and 5 pixels
		// high; the width is truncated, so 112.7 becomes 112. Both images share one LayoutParams,
		// so their widths always match.
		Paint paint = new Paint();
		paint.setTextSize(teacherRadio.getTextSize());
		float length = paint.measureText("教师群组");
		layoutParams = new LinearLayout.LayoutParams((int)length, 5);
		
		this.teacherMoveImage.setLayoutParams(layoutParams);
		this.studentMoveImage.setLayoutParams(layoutParams);
		
		// In each named-role branch, setChecked runs checkedChangeListener first, which makes one
		// indicator visible. The GONE calls that follow override that, so these roles end with
		// both indicators hidden. Any other role hides the whole radio group and checks the
		// teacher tab, keeping the listener's indicator state. A parse failure checks nothing
		// here, leaving the first load to onResume.
		try {
			String user = PrefsHelper.getString("current_user_key");
			JSONObject object = new JSONObject(user);
			String role = object.optString("role");

			if (TextUtils.equals(role, "班主任")) {

				this.radioGroupLayout.setVisibility(View.VISIBLE);
				teacherRadio.setVisibility(View.GONE);
				studentRadio.setVisibility(View.VISIBLE);
				deleteText.setVisibility(View.VISIBLE);
				studentRadio.setChecked(true);
				
				teacherMoveImage.setVisibility(View.GONE);
				this.studentMoveImage.setVisibility(View.GONE);
				
				addGroupText.setVisibility(View.VISIBLE);
			} else if (TextUtils.equals(role, "年级主任")||TextUtils.equals(role, "科任老师")) {
				
				this.radioGroupLayout.setVisibility(View.VISIBLE);
				teacherRadio.setVisibility(View.GONE);
				studentRadio.setVisibility(View.VISIBLE);
				deleteText.setVisibility(View.GONE);
				addGroupText.setVisibility(View.GONE);
				studentRadio.setChecked(true);
				
				teacherMoveImage.setVisibility(View.GONE);
				this.studentMoveImage.setVisibility(View.GONE);

			} else if (TextUtils.equals(role, "OA用户")) {

				this.radioGroupLayout.setVisibility(View.VISIBLE);
				teacherRadio.setVisibility(View.VISIBLE);
				studentRadio.setVisibility(View.GONE);
				deleteText.setVisibility(View.VISIBLE);
				addGroupText.setVisibility(View.VISIBLE);
				teacherRadio.setChecked(true);
				
				teacherMoveImage.setVisibility(View.GONE);
				this.studentMoveImage.setVisibility(View.GONE);
			} 
			else 
			{
				
				this.radioGroupLayout.setVisibility(View.GONE);
				teacherRadio.setChecked(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	};
	
	/**
	 * Does the same filtering as the editor action, for a tap on the search icon.
	 */
	View.OnClickListener searchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
			String key = searchEdit.getText().toString();
			
			if(TextUtils.isEmpty(key))
			{
				displayGroups.clear();
				displayGroups.addAll(allGroups);
				adapter.notifyDataSetChanged();
			}
			else
			{
				displayGroups.clear();
				displayGroups.addAll(ContactGroupEntity.searchGroup(key,allGroups));
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Joins the ticked group ids with commas in ticking order; for example ids 12, 15 and 20 give
	 * "12,15,20". The trims cover an empty id at either end: a blank first id gives ",15,20",
	 * which becomes "15,20". With nothing ticked, delids stays null and only a toast shows.
	 * selectedGroups is cleared before the task starts, and the result goes into the deleteIds
	 * field that DeleteGroupTask reads.
	 */
	protected final void deleteSelectedGroups()
	{
		String delids = null;
		if(selectedGroups!=null&&!selectedGroups.isEmpty())
		{
			delids = "";
			int length = this.selectedGroups.size();
			for(int i=0;i<length;i++)
			{
				ContactGroupEntity entity = selectedGroups.get(i);
				if(i==length-1)
				{
					delids = delids + entity.getGroupId();
				}
				else
				{
					delids = delids + entity.getGroupId() +",";
				}
			}
			
			if(delids.startsWith(","))
			{
				delids = delids.substring(1, delids.length());
			}
			
			if(delids.endsWith(","))
			{
				delids = delids.substring(0, delids.length() -1);
			}
			
			selectedGroups.clear();
		}
		
		this.deleteIds = delids;
		
		if(deleteIds!=null&&!TextUtils.isEmpty(deleteIds))
		{
			new DeleteGroupTask().execute("");
		}
		else
		{
			ToastUtil.showToast("无删除对象");
		}
	}
	
	/**
	 * Reloads every time the activity returns to the front, so groups added in GroupEditActivity
	 * show up without a manual refresh.
	 */
	protected void onResume() {
		super.onResume();
		
		new LoadGroupTask().execute("");
	};
	
	/**
	 * One shared params object sizes both tab indicators.
	 */
	LinearLayout.LayoutParams layoutParams;
	
	/**
	 * Acts only when a button becomes checked. Switching tabs fires this listener twice, once for
	 * the button that unchecks and once for the one that checks, but only the second starts a
	 * load. userType is set before the load starts because LoadGroupTask reads it when it runs.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked)
			{
				if(buttonView.getId() == R.id.contactgrouplayout_teachertext)
				{
					userType = 1;
					teacherRadio.setTextColor(getResources().getColor(R.color.red));
					studentRadio.setTextColor(getResources().getColor(R.color.black));
					
					teacherMoveImage.setVisibility(View.VISIBLE);
					studentMoveImage.setVisibility(View.INVISIBLE);
				}
				else if(buttonView.getId() == R.id.contactgrouplayout_studenttext)
				{
					userType = 2;
					studentRadio.setTextColor(getResources().getColor(R.color.red));
					teacherRadio.setTextColor(getResources().getColor(R.color.black));
					
					teacherMoveImage.setVisibility(View.INVISIBLE);
					studentMoveImage.setVisibility(View.VISIBLE);
				}
				
				new LoadGroupTask().execute("");
			}
		}
	};
	
	/**
	 * allGroups holds the last successful load. displayGroups is the same list object the adapter
	 * draws, and selectedGroups is filled by the row checkboxes.
	 */
	List<ContactGroupEntity> allGroups = new ArrayList<ContactGroupEntity>();
	List<ContactGroupEntity> displayGroups = new ArrayList<ContactGroupEntity>();
	List<ContactGroupEntity> selectedGroups = new ArrayList<ContactGroupEntity>();
	ListView groupListView;
	GroupAdapter adapter;
	int userType = 1;  //1 教师群组  2学生分组
	
	/**
	 * Clears the search text and shows every loaded group again. Through the adapter's
	 * notifyDataSetChanged this also drops any ticks and leaves selection mode.
	 */
	View.OnClickListener cancelSearchListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
			searchEdit.setText("");
			displayGroups.clear();
			displayGroups.addAll(allGroups);
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Row taps are ignored while ticking groups. Otherwise position indexes displayGroups, the
	 * list the adapter draws, and the group's id is passed to ContactSubGroupListActivity.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterview, View view, int position, long id)
		{
			if(!adapter.isSelectionMode())
			{
				ContactGroupEntity entity = displayGroups.get(position);
				
				Intent intent = new Intent(ContactGroupListActivity.this, ContactSubGroupListActivity.class);
				intent.putExtra("itemid_key", entity.getGroupId());
				startActivity(intent);
			}
		}
		
	};
	
	@Override
	public void things(View view)
	{
		
	}
	
	/**
	 * Loads the groups for the current tab on a background thread and swaps them into the lists on
	 * the main thread. The progress dialog opened in onPreExecute is closed in onPostExecute.
	 */
	public final class LoadGroupTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			return loadGroups();
		}

		/**
		 * Refilling displayGroups from allGroups also clears any active search. The adapter's
		 * notifyDataSetChanged then resets ticks and selection mode.
		 */
		protected void onPostExecute(Object result) 
		{
			super.onPostExecute(result);
			
			try
			{
				ToastUtil.dismissProgress();
			}catch(Exception e){}
			
			// A failed load (null) keeps the groups already shown.
			if(result != null)
			{
				allGroups.clear();
				allGroups.addAll((List<ContactGroupEntity>)result);
			}
			displayGroups.clear();
			displayGroups.addAll(allGroups);
			adapter.notifyDataSetChanged();
		};
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			try
			{
				ToastUtil.showProgress(ContactGroupListActivity.this, "正在获取通讯分组...");
			}catch(Exception e){}
		}
		
		/**
		 * Teacher groups (userType 1) are requested with true and student groups with false. A
		 * JSONException yields null, which onPostExecute treats as a failed load.
		 */
		private List<ContactGroupEntity> loadGroups()
		{
			List<ContactGroupEntity> entities = null;
			try
			{
				entities = ContactGroupEntity.getAllContactGroup(userType==1?true:false);
			}catch(JSONException e){
				e.printStackTrace();
			}
			
			return entities;
		}
		
	}
	
	/**
	 * Draws displayGroups with one checkbox per row. Ticks are kept per position in checkedStates,
	 * while the ticked groups themselves go into the activity's selectedGroups.
	 */
	public final class GroupAdapter extends BaseAdapter
	{
		List<ContactGroupEntity> groups;
		Context context;
		boolean[] checkedStates;
		boolean selectionMode = false;
		
		public GroupAdapter(Context context,List<ContactGroupEntity> groups)
		{
			this.context = context;
			this.groups = groups;
			
			// The list is usually empty at construction, so this array starts at length 0.
			// notifyDataSetChanged resizes it to getCount, so any change to displayGroups must be
			// followed by that call before rows are drawn, or getView would index past the array.
			checkedStates = new boolean[this.groups.size()];
			
			int length = this.groups.size();
			for(int i=0;i<length;i++)
			{
				checkedStates[i] = false;
			}
		}
		
		@Override
		public int getCount()
		{
			return this.groups.size();
		}

		@Override
		public Object getItem(int position)
		{
			return groups.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			
			final ViewHolder viewHolder;
			if(convertView == null)
			{
				viewHolder = new ViewHolder();
				LayoutInflater inflater =  LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.contactgrouplistitemlayout, null);
				viewHolder.titleLayout = (LinearLayout)convertView.findViewById(R.id.contactgrouplistitemlayout_titlelayout);
				viewHolder.titleText = (TextView)convertView.findViewById(R.id.contactgrouplistgrouplayout_title);
				viewHolder.groupNameText = (TextView)convertView.findViewById(R.id.contactgrouplistchildlayout_groupname);
				viewHolder.childCountText = (TextView)convertView.findViewById(R.id.contactgrouplistchildlayout_childcount);
				viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.contactgrouplistchildlayout_checkbox);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			final ContactGroupEntity group = groups.get(position);
			viewHolder.titleText.setText(group.getGroupTag());
			viewHolder.groupNameText.setText(group.getGroupName());
			viewHolder.childCountText.setText(group.getOnlineNum());
			
			// A checkbox is offered only in selection mode and only for non-default groups with a
			// non-empty id. INVISIBLE rather than GONE keeps the row layout the same in both
			// modes.
			if(this.selectionMode&&!TextUtils.isEmpty(group.getGroupId())&&!group.getisdefault())
			{
				viewHolder.checkBox.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.checkBox.setVisibility(View.INVISIBLE);
			}
			
			// The listener left from the row's previous use is taken off first, so applying the
			// checked state does not change the selection of the group that row showed before.
			viewHolder.checkBox.setOnCheckedChangeListener(null);
			viewHolder.checkBox.setChecked(checkedStates[position]);
			viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton button,
						boolean checked) {
					
					// The tick is stored by position, so it survives row recycling. The group is
					// added or removed by entity, and removal matches through equals.
					checkedStates[position] = checked;
					if(checked)
					{
						selectedGroups.add(group);
					}
					else
					{
						if(selectedGroups.contains(group))
						{
							selectedGroups.remove(group);
						}
					}
					
				}
				
			});
			
			// show the section title only where the tag changes from the previous row
			if(position == 0)
			{
				// The first row never shows a section title, even when its group has a tag.
				viewHolder.titleLayout.setVisibility(View.GONE);
			}
			else
			{
				ContactGroupEntity entity = this.groups.get(position-1);
				String lastTag = entity.getGroupTag();
				String currentTag = group.getGroupTag();
				
				// For example, tags "A","A","B","" show a title only on row 2. Row 3's tag differs
				// from row 2's, but an empty tag keeps its title hidden.
				if(!TextUtils.equals(lastTag, currentTag))
				{
					if(group.getGroupTag() == null || TextUtils.isEmpty(group.getGroupTag()))
					{
						viewHolder.titleLayout.setVisibility(View.GONE);
					}
					else
					{
						viewHolder.titleLayout.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					viewHolder.titleLayout.setVisibility(View.GONE);
				}
			}
			
			convertView.findViewById(R.id.contactgrouplistitemlayout_content).setBackgroundResource(R.drawable.sectionbg);
			
			return convertView;
		}
		
		/**
		 * Caches a row's views in its tag, so a recycled row skips findViewById lookups.
		 */
		final class ViewHolder
		{
			LinearLayout titleLayout;
			TextView titleText;
			TextView groupNameText;
			TextView childCountText;
			CheckBox checkBox;
		}
		
		/**
		 * Every data change resets all ticks and the selection, and leaves selection mode. This
		 * includes searches, search cancel and reloads.
		 */
		public void notifyDataSetChanged()
		{
			selectedGroups.clear();
			checkedStates = new boolean[this.getCount()];

			int length = checkedStates.length;
			for (int i = 0; i < length; i++) {
				checkedStates[i] = false;
			}

			selectionMode = false;

			super.notifyDataSetChanged();
		}
		
		/**
		 * Calls notifyDataSetInvalidated, not the overridden notifyDataSetChanged. Entering or
		 * leaving selection mode therefore redraws the rows while keeping the current ticks and
		 * selectedGroups.
		 */
		public final void setSelectionMode(boolean flag)
		{
			this.selectionMode = flag;
			this.notifyDataSetInvalidated();
		}
		
		public final boolean isSelectionMode()
		{
			return selectionMode;
		}
	}
	
	/**
	 * Sends deleteIds and userType to the server off the main thread, then reloads or shows the
	 * outcome.
	 */
	public final class DeleteGroupTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			return requestDelete();
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// deleteIds is emptied once the request finishes, whatever the outcome.
			deleteIds = "";
			
			try
			{
				ToastUtil.dismissProgress();
			}
			catch(Exception e)
			{}
			
			// On success, the reload is posted 500 ms later through a Handler on the main thread.
			// Any other result, the failure text or null, is passed to a toast instead.
			if(TextUtils.equals((String)result, "成功删除"))
			{
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run()
					{
						new LoadGroupTask().execute("");
					}
				},500);
				
			}
			else
			{
				ToastUtil.showToast((String)result);
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			try
			{
				ToastUtil.showProgress(ContactGroupListActivity.this, "正在删除通讯分组...");
			}catch(Exception e){}
		}
		
		/**
		 * Posts the comma-joined ids and the tab type to the contacts Delete endpoint through
		 * ApiUrls.postSignedForm. An empty or failed response and malformed JSON both return null.
		 * A result code of 0 removes each id locally and returns the success text; any other code
		 * returns the failure text.
		 */
		private String requestDelete()
		{
			String result = null;
			List<NameValuePair> pvpList = new ArrayList<NameValuePair>();
			
			if(deleteIds == null||TextUtils.isEmpty(deleteIds))
			{
				return "无删除对象";
			}
			pvpList.add(new BasicNameValuePair("groupids", deleteIds));
			pvpList.add(new BasicNameValuePair("type", ""+userType));
			String jsonString = "";
			try
			{
				jsonString = ApiUrls.postSignedForm(ApiUrls.contactsApiUrl+"Delete", pvpList);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(TextUtils.isEmpty(jsonString))
			{
				result = null;
			}
			else
			{
				try
				{
					JSONObject json = new JSONObject(jsonString);
					
					// optInt gives 0 when "result" is missing or not a number, so such a reply
					// also takes the success branch.
					int code = json.optInt("result");
					
					System.err.println("json code :"+code+"--delids :"+deleteIds);
					
					if(code == 0)
					{
						// "12,15,20" becomes three local removals, while a single id is removed
						// directly.
						if(deleteIds.contains(","))
						{
							String[] ids = deleteIds.split(",");
							int length = ids.length;
							
							for(int i=0;i<length;i++)
							{
								ContactGroupEntity.delGroupInfoByGroupId(ids[i]);
							}
						}
						else
						{
							ContactGroupEntity.delGroupInfoByGroupId(deleteIds);
						}
						
						result = "成功删除";
					}
					else
					{
						result = "删除失败";
					}
					
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					result = null;
				}
			}
			
			return result;
			
		}
	}
	
	/**
	 * Written by deleteSelectedGroups and read by DeleteGroupTask, which empties it after each
	 * request.
	 */
	String deleteIds;
	
}
