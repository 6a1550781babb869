/*
 * Shows the members of one contact group, picked by the id in the "itemid_key" extra. The user can
 * filter the members by name, open a member's detail screen or open the group editor. A background
 * task reloads the group on every resume and refills the shared contacts list that the adapter
 * draws. Search and cancel rewrite that same list in place, so the adapter shows a change only
 * after notifyDataSetChanged. Until the first load finishes, group is null, so search, cancel's
 * refill and edit do nothing.
 */
package com.welneren.project_jsnh;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welneren.app.ContactUtils;
import com.welneren.project_jsnh.adapter.ContactsAdapter;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.ContactGroupEntity;
import com.pt.loadimage.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactSubGroupListActivity extends BaseActivity
{
	TextView titleView,editButton;
	ListView contactListView;
	ContactsAdapter contactAdapter;
	EditText searchEdit;
	ImageView searchImage;
	ContactGroupEntity group;
	String groupId;
	/**
	 * The adapter holds this one list instance, so every change clears and refills it; assigning a
	 * new list would leave the adapter showing the old one.
	 */
	ArrayList<ContactEntity> contacts=new ArrayList<ContactEntity>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactsubgrouplistlayout);
		groupId=getIntent().getStringExtra("itemid_key");
		
		//--------通讯录搜索框---------
		searchEdit=(EditText)findViewById(R.id.search_edit);
		searchEdit.setHint("搜索组员");
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId,KeyEvent event)
				{
					String keyName=searchEdit.getText().toString().trim();
					// A blank or whitespace-only key, or one before the group has loaded, does
					// nothing. A search with no match only shows a toast and keeps the current list.
					if(!TextUtils.isEmpty(keyName)&&group!=null)
					{
						List<ContactEntity>tmpList=ContactUtils.filterByName(group.getList(), keyName);
						if(tmpList==null||tmpList.size()==0)
						{
							ToastUtil.show("未找到联系人！");
						}
						else
						{
							contacts.clear();
							contacts.addAll(tmpList);
							contactAdapter.notifyDataSetChanged();
						}
					}
					// Returning false lets the editor's default handling of the action run after
					// the search.
					return false;
				}
			});
		searchImage=(ImageView)findViewById(R.id.search_image);
		// The search icon runs the same filter as the keyboard action, with the same empty-key and
		// no-match handling.
		searchImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String keyName=searchEdit.getText().toString().trim();
					if(!TextUtils.isEmpty(keyName)&&group!=null)
					{
						List<ContactEntity>tmpList=ContactUtils.filterByName(group.getList(), keyName);
						if(tmpList==null||tmpList.size()==0)
						{
							ToastUtil.show("未找到联系人！");
						}
						else
						{
							contacts.clear();
							contacts.addAll(tmpList);
							contactAdapter.notifyDataSetChanged();
						}
					}
					
				}
			});
		//--------取消搜索---------------
		findViewById(R.id.search_cancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cancel clears the key and restores every member of the last loaded group;
					// before any load it leaves the list empty.
					searchEdit.setText("");
					contacts.clear();
					if(group!=null)
						contacts.addAll(group.getList());
					contactAdapter.notifyDataSetChanged();
				}
			});
		//--------标题----------------
		titleView=(TextView)findViewById(R.id.title_title);
		editButton=(TextView)findViewById(R.id.group_edit);
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(group==null){//群组尚未读取
					return;
				}
				// Default groups only get a toast; other groups open GroupEditActivity with type 0
				// and the whole group entity.
				if(group.getisdefault()){
					ToastUtil.show("此群组为默认群组，无法进行编辑");
				}else{
					Intent itnt=new Intent(ContactSubGroupListActivity.this, GroupEditActivity.class);
					itnt.putExtra("type_key", 0);
					itnt.putExtra("item_key", group);
					startActivity(itnt);
				}
			}
		});
		
		//-----------联系人列表--------------
		contactListView=(ListView)findViewById(R.id.contactlist);
		contactAdapter=new ContactsAdapter(ContactSubGroupListActivity.this, contacts);
		contactListView.setAdapter(contactAdapter);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id)
				{
					// The position indexes contacts directly, which matches the adapter's rows
					// because both use the same list. isTeacher picks between the teacher and
					// student detail screens.
					ContactEntity item=contacts.get(position);
					if(item.isTeacher())
					{
						Intent itnt=new Intent(ContactSubGroupListActivity.this,ContactTeacherInfoActivity.class);
						itnt.putExtra("item_key", item);
						startActivity(itnt);
					}
					else
					{
						Intent itnt=new Intent(ContactSubGroupListActivity.this,ContactStudentInfoActivity.class);
						itnt.putExtra("item_key", item);
						startActivity(itnt);
					}
				}
			});	
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ContactSubGroupListActivity.this.finish();
				}
			});	
	}
	
	@Override
	public void things(View view)
	{
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// The group reloads on every resume, so changes made in the editor show up on return.
		// doInBackground never reads the empty-string argument.
		new LoadGroupTask().execute("");
	}
	public final class LoadGroupTask extends AsyncTask
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			ToastUtil.show("正在读取群组成员");
		}
		@Override
		protected Object doInBackground(Object... params)
		{
			// The lookup runs off the main thread. onPostExecute deals with a null result.
			return ContactGroupEntity.getContactGroupEntityById(groupId);
		}
		@Override
		protected void onPostExecute(Object result)
		{
			ContactGroupEntity loadedGroup=(ContactGroupEntity)result;
			super.onPostExecute(loadedGroup);
			// A group whose last member was removed no longer exists, so its member list closes.
			if(loadedGroup==null){
				finish();
				return;
			}
			// group is set only after the null check, so it keeps the last good value until a load
			// succeeds.
			group=loadedGroup;
			// A reload drops any active filter and shows all members again, while the old key
			// stays in the search box.
			contacts.clear();
			titleView.setText(group.getGroupName());
			contacts.addAll(group.getList());
			contactAdapter.notifyDataSetChanged();
			//未分组隐藏编辑按钮
			if(TextUtils.isEmpty(group.getGroupId())&&TextUtils.equals("未分组", group.getGroupName()))
				findViewById(R.id.group_edit).setVisibility(View.GONE);
			else
				findViewById(R.id.group_edit).setVisibility(View.VISIBLE);
		}
	}
}
