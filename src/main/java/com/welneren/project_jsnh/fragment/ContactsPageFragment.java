/*
 * Shows the contact list in a pull-to-refresh list and lets the user search it, open a contact's
 * details, manage groups and dial a contact's family numbers. Contacts come from the local
 * database when the view is built and from a signed server request when the database is empty or
 * the user pulls to refresh. `contacts` holds the full sorted set and is static, so it outlives
 * this fragment instance. `displayedContacts` is the subset the adapter renders. Every update
 * clears and refills `displayedContacts` in place, then notifies the adapter. The current user's
 * role, read from stored JSON, decides which group buttons are shown and is sent with the fetch
 * request.
 */
package com.welneren.project_jsnh.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.welneren.app.ContactUtils;
import com.welneren.util.ApiUrls;
import com.welneren.util.NetworkUtil;
import com.welneren.project_jsnh.ContactAddEditStudentActivity;
import com.welneren.project_jsnh.ContactGroupListActivity;
import com.welneren.project_jsnh.ContactStudentInfoActivity;
import com.welneren.project_jsnh.ContactTeacherInfoActivity;
import com.welneren.project_jsnh.R;
import com.welneren.project_jsnh.adapter.SideBar;
import com.welneren.project_jsnh.adapter.SectionContactsAdapter;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.pt.baseview.XListView;
import com.pt.loadimage.ToastUtil;
import com.utils.PrefsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsPageFragment extends Fragment{
	public XListView contactListView;
	public boolean hasLoaded;
	public LinearLayout loadingLayout;
	/**
	 * The adapter is built on this exact list object, so it must only be changed in place with
	 * clear/addAll. If the field were reassigned, the adapter would keep rendering the old list.
	 */
	public List<ContactEntity> displayedContacts=new ArrayList<ContactEntity>();
	Handler mainHandler=new Handler();
	public SectionContactsAdapter contactAdapter;
	/**
	 * Static, so the loaded set survives a new instance of the fragment, and onResume skips the
	 * network load when it is already filled.
	 */
	public static List<ContactEntity> contacts=new ArrayList<ContactEntity>();
	/**
	 * Refers to the same list object as `contacts`, so it sees every clear/addAll made through
	 * `contacts`.
	 */
	public static final List<ContactEntity> cachedContacts=contacts;
	EditText searchEdit;
	/**
	 * Minute-precision timestamp, saved and shown as the last refresh time after each load.
	 */
	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	SideBar sideBar;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the fragment. Field initializers have already created the receiver and filter by this
		// point.
		getActivity().registerReceiver(contactsUpdateReceiver, addcomIntentFilter);

	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		getActivity().unregisterReceiver(contactsUpdateReceiver);

	}
	IntentFilter addcomIntentFilter = new IntentFilter("addcontactscomplete");

	BroadcastReceiver contactsUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads from the database rather than the network, re-sorts, and resets the display
			// to the full list, which discards any active search filter. It relies on
			// contactAdapter, which onCreateView sets.
			System.err.println("addcomIntentFilter.onReceive");
			contacts.clear();
			contacts.addAll(ContactEntity.getAllContacts());
			ContactUtils.sortContacts(contacts);
			displayedContacts.clear();
			displayedContacts.addAll(contacts);
			contactAdapter.notifyDataSetChanged();

		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.contactpagelayout,null);
		loadingLayout=(LinearLayout) view.findViewById(R.id.loadinglayout);
		// Hidden at first; it is shown again below if the database has no contacts, and the load
		// task hides it when it finishes.
		loadingLayout.setVisibility(View.GONE);

		searchEdit=(EditText) view.findViewById(R.id.search_edit);
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Filters the full `contacts` list, so each editor-action search starts from every
				// contact. Returning false leaves the keyboard's default action handling in place.
				String keyword=searchEdit.getText().toString();
				List<ContactEntity> results = ContactUtils.filterByName(contacts, keyword);

				displayedContacts.clear();
				displayedContacts.addAll(results);
				contactAdapter.notifyDataSetChanged();
				return false;
			}
		});
		contactListView=(XListView) view.findViewById(R.id.contactlist);
		// Only pull-to-refresh is used, which is why onLoadMore is empty.
		contactListView.setPullLoadEnable(false);
		contactListView.setRefreshListener(new XListView.RefreshListener() {
			
			@Override
			public void onRefresh() {
				// Each refresh starts a new task; its onPostExecute calls stopRefresh to end the
				// pull animation.
				new ContactsLoadTask().execute();
				
				
			}
			
			@Override
			public void onLoadMore() {
				
				
			}
		});
		contactAdapter=new SectionContactsAdapter(getActivity(), displayedContacts);
		contactListView.setAdapter(contactAdapter);

		sideBar = (SideBar)view.findViewById(R.id.sidebar);
		sideBar.setListView(contactListView);
		
		contactListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos,
					long id) {
				// The code treats list position 0 as the XListView header row, so position 1 maps
				// to displayedContacts index 0.
				ContactEntity item=displayedContacts.get(pos-1);
				// Teachers and non-teachers open different detail screens, and both receive the
				// entity under "item_key".
				if (item.isTeacher()) {
					Intent intent=new Intent(getActivity(),ContactTeacherInfoActivity.class);
					intent.putExtra("item_key", item);
					startActivity(intent);
				}else{
					Intent intent=new Intent(getActivity(),ContactStudentInfoActivity.class);
					intent.putExtra("item_key", item);
					startActivity(intent);
				}
				
				
			}
		});
		
		view.findViewById(R.id.group_addbt).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(), ContactAddEditStudentActivity.class);
				intent.putExtra("type_key", 2);
				startActivity(intent);
			}
		});
		
		view.findViewById(R.id.groupbt).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(), ContactGroupListActivity.class);
				Bundle extras=new Bundle();
				intent.putExtras(extras);
				startActivity(intent);
			}
		});
		
		
		view.findViewById(R.id.search_image).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the editor action, this filters the currently displayed list, so repeated
				// taps narrow the result further. An empty keyword leaves the list unchanged. The
				// filter runs before clear() because it reads displayedContacts.
				String keyword=searchEdit.getText().toString();
				if (!TextUtils.isEmpty(keyword)) {
					List<ContactEntity> results = ContactUtils.filterByName(displayedContacts, keyword);
					displayedContacts.clear();
					displayedContacts.addAll(results);
					contactAdapter.notifyDataSetChanged();
				}
				
				
			}
		});
		view.findViewById(R.id.search_cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the keyword and restores the full contact set.
				searchEdit.setText("");
				displayedContacts.clear();
				displayedContacts.addAll(contacts);
				contactAdapter.notifyDataSetChanged();
				
			}
		});
		
		// Database rows, when present, fill both lists, so the first screen appears without
		// waiting for the network.
		List<ContactEntity> list=ContactEntity.getAllContacts();
		if (list!=null&&list.size()!=0) {
			displayedContacts.clear();
			displayedContacts.addAll(list);
			contacts.clear();
			contacts.addAll(displayedContacts);
			contactAdapter.notifyDataSetChanged();
			
			if (contacts.size()==0) {
				loadingLayout.setVisibility(View.VISIBLE);
			}
		}else{
			// With a null or empty database result, the loading indicator is shown; onResume then
			// starts the network fetch.
			loadingLayout.setVisibility(View.VISIBLE);
		}
		
		try {
			// If the stored user JSON cannot be parsed, the JSONException is caught and both
			// buttons keep their layout visibility, as they do for any role not listed. "家长" and
			// "校长" hide both buttons, "班主任" shows both, and "年级主任", "科任老师" and "OA用户" show only
			// the group button.
			String userStr=PrefsHelper.getString("current_user_key");
			JSONObject userObj=new JSONObject(userStr);
			String role=userObj.optString("role");
			System.err.println(role);
			if (TextUtils.equals(role, "家长")) {
				view.findViewById(R.id.groupbt).setVisibility(View.GONE);
				view.findViewById(R.id.group_addbt).setVisibility(View.GONE);
			}else if(TextUtils.equals(role, "班主任")){
				view.findViewById(R.id.groupbt).setVisibility(View.VISIBLE);
				view.findViewById(R.id.group_addbt).setVisibility(View.VISIBLE);
			}else if(TextUtils.equals(role, "年级主任")){
				view.findViewById(R.id.groupbt).setVisibility(View.VISIBLE);
				view.findViewById(R.id.group_addbt).setVisibility(View.GONE);
			}else if(TextUtils.equals(role, "校长")){
				view.findViewById(R.id.groupbt).setVisibility(View.GONE);
				view.findViewById(R.id.group_addbt).setVisibility(View.GONE);
			}else if(TextUtils.equals(role, "科任老师")){
				view.findViewById(R.id.groupbt).setVisibility(View.VISIBLE);
				view.findViewById(R.id.group_addbt).setVisibility(View.GONE);
			}else if(TextUtils.equals(role, "OA用户")){
				view.findViewById(R.id.groupbt).setVisibility(View.VISIBLE);
				view.findViewById(R.id.group_addbt).setVisibility(View.GONE);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		
		return view;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// A network load starts only while hasLoaded is false and the static list is empty. The ""
		// argument is ignored by doInBackground.
		if (!hasLoaded) {
			if (contacts.isEmpty()) {
				loadingLayout.setVisibility(View.VISIBLE);
				new ContactsLoadTask().execute("");
			}
		}
		
	}
	
	
	/**
	 * doInBackground runs fetchContacts off the main thread, and onPostExecute applies its result
	 * on the main thread.
	 */
	public final class ContactsLoadTask extends AsyncTask<Object, Void, List<ContactEntity>>{

		@Override
		protected List<ContactEntity> doInBackground(Object... params) {
			
			return fetchContacts();
		}
		
		@Override
		protected void onPostExecute(List<ContactEntity> result) {
			super.onPostExecute(result);
			if (loadingLayout!=null) {
				loadingLayout.setVisibility(View.GONE);	
			}

			// A null or empty result keeps the current lists. The refresh is still stopped and the
			// time still stored below, even after a failed fetch.
			if (result!=null&&result.size()!=0) {
				displayedContacts.clear();
				displayedContacts.addAll(result);
				contacts.clear();
				contacts.addAll(result);
				contactAdapter.notifyDataSetChanged();
			}
			
			contactListView.stopRefresh();
			String lastUpdate=format.format(new Date());
			// Saved under a preference key and shown in the list header as the last update time.
			PrefsHelper.putString("pull_update_timecontacts", lastUpdate);
			contactListView.setRefreshTime(lastUpdate);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			
			
		}
		
		/**
		 * Returns a sorted list only when the server answers with result 0. It returns null on a
		 * request exception, an empty response, a nonzero result or a JSON error. The local
		 * `contacts` shadows the static field, so the shared list is untouched until onPostExecute
		 * copies the result in.
		 */
		private synchronized List<ContactEntity> fetchContacts(){
			List<ContactEntity> contacts=new ArrayList<ContactEntity>();
			
			
			
			String url=ApiUrls.contactsApiUrl+"MembersList";
			String role=null;
			try {
				String json=PrefsHelper.getString("current_user_key");
				JSONObject jsonObj=new JSONObject(json);
				// If the user JSON fails to parse, role stays null and is still sent as the "role"
				// value.
				role=jsonObj.optString("role");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			List<org.apache.http.NameValuePair> values=new ArrayList<org.apache.http.NameValuePair>();
			values.add(new BasicNameValuePair("role", role));
			values.add(new BasicNameValuePair("lastid", "0"));
			String response=null;
			try {
				// This runs on a background thread, so failure feedback is posted to the main
				// thread through mainHandler. The toast appears only when the network is
				// unavailable.
				response= ApiUrls.postSignedForm(url,values);
			} catch (Exception e) {
				e.printStackTrace();
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (!NetworkUtil.isNetworkAvailable(getActivity())) 
							ToastUtil.showToast("网络异常，加载失败");
					}
				});
				
				return null;
			}
			
			
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject object=new JSONObject(response);
					// getInt throws if "result" is missing, which leads to the failure toast
					// below.
					int result=object.getInt("result");
					if (result==0) {//0:成功
						JSONArray array=object.getJSONArray("contacts");
						int size=array.length();
						for (int i = 0; i < size; i++) {
							JSONObject jsonObj=array.getJSONObject(i);
							ContactEntity entity=new ContactEntity();
							entity.set_id(jsonObj.optString("id"));
							entity.setName(jsonObj.optString("username"));
							entity.setNumber(jsonObj.optString("phone"));
							entity.setPhotoFileId(jsonObj.optString("headpicture"));
							entity.setbrithDay(jsonObj.optString("birthday"));
							// The flags use getBoolean, so a missing or non-boolean flag throws
							// and aborts the whole parse. The optString fields fall back to an
							// empty string instead.
							entity.setTeacher(jsonObj.getBoolean("isTeacher"));
							entity.setisSchool(jsonObj.getBoolean("isresidented"));
							entity.setisSMSonline(jsonObj.getBoolean("issmsonline"));
							entity.setisWebonline(jsonObj.getBoolean("iswebonline"));
							entity.setisClientonline(jsonObj.getBoolean("isclientonline"));
							entity.setLetter(jsonObj.optString("letter"));
							entity.setPosition(jsonObj.optString("position"));
							entity.setEmail(jsonObj.optString("email"));
							entity.setIcCard(jsonObj.optString("iccard"));
							entity.setSex(jsonObj.optString("sex"));
							entity.setStuNum(jsonObj.optString("stunum"));
							entity.setLandline(jsonObj.optString("landline"));
							entity.setGroups(jsonObj.optString("groups"));
							entity.setFamily_contacts(jsonObj.optString("family_contacts"));
							// Each entity is saved as soon as it is parsed, so entries parsed
							// before a JSON error are already in the database. The broadcast
							// receiver and onCreateView later read them from there.
							entity.saveInDB();
							contacts.add(entity);
						}
						// Sorted the same way as the broadcast-receiver path, so both sources show
						// the same order.
						ContactUtils.sortContacts(contacts);
						return contacts;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Hides the indicator and shows a toast; onPostExecute will also receive null
					// and hide it again.
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if (loadingLayout!=null) {
								loadingLayout.setVisibility(View.GONE);	
							}
							ToastUtil.showToast( "通讯录获取失败！");
						}
					});
					
				}
			}
			return null;
		}
		
	}
	
	
	/**
	 * Reads the entity's family contacts as a JSON array. An empty string does nothing, and
	 * malformed JSON throws to the caller. Two or more entries open a chooser dialog, one entry
	 * dials directly, and an empty array shows a toast.
	 */
	public static void callContact(final Context context,ContactEntity entity) throws JSONException{
		String contactStr=entity.getFamily_contacts();
		if (!TextUtils.isEmpty(contactStr)) {
			JSONArray arr=new JSONArray(contactStr);
			int size=arr.length();
			if (size>1) {
				
				final Dialog dialog;
				dialog = new Dialog(context, R.style.part_dialog);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				final View dialdialogview = LayoutInflater.from(context).inflate(R.layout.dialdialoglayout, null);
				final LinearLayout dialdialog_ll=(LinearLayout) dialdialogview.findViewById(R.id.dialdialoglayout_ll);
				TextView closebutton = (TextView) dialdialogview.findViewById(R.id.dialdialoglayout_cancelbutton);
				
				closebutton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
						dialog.dismiss();

					}
				});
				String jsonstring = entity.getFamily_contacts();
				if (!TextUtils.isEmpty(jsonstring)) {

					JSONArray jsonArray = new JSONArray(jsonstring);
					int count=jsonArray.length();
					
					JSONObject jsonobject;
					for (int i = 0; i < count; i++) {

						jsonobject = jsonArray.getJSONObject(i);
						final String name = jsonobject.optString("name");
						String id = jsonobject.optString("id");
						final String phone = jsonobject.optString("phone");
						String named = jsonobject.optString("named");
						String feetypes = jsonobject.optString("feetypes");
						// Entries without a phone are skipped, so the dialog can hold fewer rows
						// than the array has.
						if (phone.length() <= 0) {
							continue;
						}
						TextView phoneText = new TextView(context);
						// RadioGroup.LayoutParams extends LinearLayout.LayoutParams, so these
						// params are valid for the LinearLayout the row is added to.
						RadioGroup.LayoutParams phoneParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
						phoneParams.leftMargin = 10;
						phoneParams.rightMargin = 10;
						phoneParams.topMargin = 10;
						phoneParams.bottomMargin = 10;
						phoneText.setLayoutParams(phoneParams);
						phoneText.setPadding(5, 20, 5, 20);
						phoneText.setGravity(Gravity.CENTER);
						phoneText.setText(name + " " + phone);
						phoneText.setTextSize(16);

						phoneText.setSingleLine(true);
						phoneText.setEllipsize(TruncateAt.END);
						phoneText.setTextColor(Color.BLACK);
						phoneText.setBackgroundResource(R.drawable.sectionbg);
						phoneText.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// ACTION_DIAL only opens the dialer with the number filled in; the
								// user still places the call. The dialog closes after the tap.
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
								context.startActivity(intent);
								dialog.cancel();
								dialog.dismiss();
							}
						});
						dialdialog_ll.addView(phoneText);

					}
				}
				
				dialog.setContentView(dialdialogview);
				Window dialogWindow = dialog.getWindow();
				LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
				// Width is the screen width minus 100 pixels; for example, a 1080-pixel screen
				// gives a 980-pixel dialog.
				lp.width = context.getResources().getDisplayMetrics().widthPixels-100;//宽
				lp.height = LayoutParams.WRAP_CONTENT; // 高
				dialogWindow.setAttributes(lp);
				dialog.show();
			}else if (size==1) {
				// With a single entry, no dialog is shown, and its phone goes straight to the
				// dialer.
				JSONObject jsonobject = arr.getJSONObject(0);
				final String phone = jsonobject.optString("phone");
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + phone));
				context.startActivity(intent);
			}else {
				ToastUtil.showToast("无可拨打号码！");
			}
		}
	}

}
