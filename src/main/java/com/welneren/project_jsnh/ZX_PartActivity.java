/*
 * Shows the "zx" sections as tappable rows and lets the user subscribe to or unsubscribe from each
 * one. On creation, LoadSectionsTask fetches the section list and replaces the local "zx" rows in
 * the "part_list" table. renderItems then builds the rows from that table, not from the reply. A
 * tap runs SubscribeTask or UnsubscribeTask, which post to the server. On a "0" result each task
 * updates the database row and restyles the tapped view, so the screen and the table stay in step
 * without a reload.
 */
package com.welneren.project_jsnh;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.welneren.util.ApiUrls;
import com.welneren.project_jsnh.view.TextGroupView;
import com.pt.net.DatabaseHelper;
import com.pt.entity.part;
import com.pt.loadimage.ToastUtil;
import com.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZX_PartActivity extends BaseActivity {

	/**
	 * One inflated row per part, in the order loadParts returned them; it is rebuilt on each
	 * renderItems call.
	 */
	View[] itemViews;
	TextGroupView sectionContainer;
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or the window rejects the
		// feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zx_part_choise);
		sectionContainer=(TextGroupView) findViewById(R.id.text_content);
		// The rows are drawn only after this task finishes, so the first render already reflects a
		// successful fetch.
		new LoadSectionsTask().execute();
	}

	/**
	 * Builds rows from the local table; rows are added to sectionContainer without removing
	 * existing children.
	 */
	public final void renderItems() {
		List<part> parts=loadParts();
		int len = parts.size();
        itemViews = new View[len];
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < len; i++) {
        	part item = parts.get(i);
            itemViews[i] = LayoutInflater.from(this).inflate(R.layout.zx_part_choise_item, null);
            View flag=itemViews[i].findViewById(R.id.choise_flag);
            TextView label=(TextView) itemViews[i].findViewById(R.id.choise_text);
            // part_choise must be non-null; parseParts always sets "1" (subscribed: red text, flag
            // shown) or "0" (grey, flag gone).
            if(item.part_choise.equals("1")){
            	flag.setVisibility(View.VISIBLE);
            	label.setTextColor(Color.parseColor("#FF0000"));
    			label.setBackgroundResource(R.drawable.zx_part_bg);
            }else{
            	label.setTextColor(Color.parseColor("#474747"));
            	label.setBackgroundResource(R.drawable.show_bg);
    			flag.setVisibility(View.GONE);
            }
            label.setText(item.part_name);
            itemViews[i].setLayoutParams(params);
            // The tag carries the part so the click listener can recover its id and name.
            itemViews[i].setTag(item);
            itemViews[i].setOnClickListener(itemClickListener);
            sectionContainer.addView(itemViews[i]);
        }
	}
	
	/**
	 * The flag's visibility is the on-screen subscription state, and each task keeps it matched to
	 * the database.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View itemView) {
			// Written on every click, including the refused ones below.
			PrefsHelper.put("CHANGE_STATE_CHANGE_KEY", "CHANGE");
			part section = (part) itemView.getTag();
			View choiseView=itemView.findViewById(R.id.choise_flag);
			// A section with exactly this name cannot be unsubscribed while it shows as
			// subscribed, though subscribing it is still allowed.
			if(TextUtils.equals(section.part_name, "金色年华资讯")&&choiseView.getVisibility()==View.VISIBLE){
				ToastUtil.show("晨光资讯不能被取消订阅");
			}else{
				// A GONE flag means the section is not subscribed, so the click subscribes.
				// Otherwise the unsubscribe runs only while more than one subscribed "zx" row
				// exists. For example, 2 rows lets it run, but 1 shows the toast.
				if(choiseView.getVisibility()==View.GONE){
					new SubscribeTask(itemView).execute(new String[] { section.part_sa});
				}else{
					// Counts the subscribed "zx" rows only.
					if(DatabaseHelper.getInstance().query("part_list", part.class, "part_type=? and part_choise=?",
							new String[] { "zx", "1" }, 0, 100).size()<=1){
						ToastUtil.show("至少保留一个栏目");
					}else{
						new UnsubscribeTask(itemView).execute(new String[] { section.part_sa});
					}
				}
			}
		}
	};

	/**
	 * Static, so it needs no activity instance. On any exception it returns the empty list, and
	 * renderItems then draws nothing.
	 */
	public static List<part> loadParts() {
		List<part> partsList = new ArrayList<part>();
		try {
			partsList = DatabaseHelper
					.getInstance()
					.query("part_list", part.class, "part_type='zx' ", 0,
							100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return partsList;
	}
	
	/**
	 * A "code" of 0 throws with the server's "msg", while an absent or other code continues. A
	 * missing key throws JSONException. For example,
	 * {"sections":[{"id":"7","name":"A","issubscribe":true}]} yields one part with part_sa "7",
	 * part_choise "1" and part_type "zx".
	 */
	public static List<part> parseParts(String data) throws Exception {
		part part=null;
		List<part> mParts = new ArrayList<part>();
		JSONObject jobj = new JSONObject(data);
		if (jobj.has("code")) {
			int code = jobj.getInt("code");
			if (code == 0) {
				String msg = jobj.getString("msg");
				throw new RuntimeException(msg);
			}
		}
		JSONArray items = jobj.getJSONArray("sections");
		int len = items.length();
		for (int i = 0; i < len; i++) {
			part = new part();
			JSONObject item = items.getJSONObject(i);
			part.part_sa = item.getString("id");
			part.part_name = item.getString("name");
			boolean isSubscribe = item.getBoolean("issubscribe");
			if (isSubscribe) {
				part.part_choise = "1";
			} else {
				part.part_choise = "0";
			}
			part.part_type="zx";
			mParts.add(part);
		}
		return mParts;
	}
	 /**
	  * onPreExecute shows a progress toast, the background step fetches and stores, and
	  * onPostExecute dismisses the toast and renders from the database.
	  */
	 public final class LoadSectionsTask extends AsyncTask<Object, Object, String>{

		@Override
		protected String doInBackground(Object... params) {
			return requestSections();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			ToastUtil.dismiss();
			renderItems();
		}

		/**
		 * Always returns null, because the outcome lives in the database. The delete runs only
		 * after parsing succeeds, so a failed request or error reply leaves the previous "zx"
		 * rows, and those are what renderItems shows. The raw reply is also kept under "ZX_JSON".
		 */
		private String requestSections() {
			String result = null;
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			try {
				result = ApiUrls.postSignedForm(ApiUrls.infoApiUrl + "InformationSection",
						paramList);
				List<part> mParts=parseParts(result);
				DatabaseHelper.getInstance().delete("part_list",
	        			"part_type=?", new String[]{"zx"});
				DatabaseHelper.getInstance().insert(mParts,
						"part_list", part.class);
				PrefsHelper.put("ZX_JSON", result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ToastUtil.show(ZX_PartActivity.this,"正在获取最新栏目...");
		}
		 
	}
	/**
	 * Built on the UI thread from the click listener, which is why its constructor can show the
	 * toast; execute it with a one-element array holding the section id.
	 */
	public final class SubscribeTask extends AsyncTask<Object, Object, String>{

		public SubscribeTask(View itemView){
			ToastUtil.show(ZX_PartActivity.this,"正在订阅...");
			this.itemView=itemView;
		}
		
		View itemView;
		/**
		 * Written in the background step and read in onPostExecute; AsyncTask orders the two.
		 */
		String sectionId="";
		private String requestSubscribe(String... params) {
			String result = null;
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			// A subscribe sends the id as the section to add and an empty delete list;
			// UnsubscribeTask swaps the two.
			paramList.add(new BasicNameValuePair("addsectionids",params[0]));
			sectionId=params[0];
			paramList.add(new BasicNameValuePair("delsectionids",""));
			try {
				result = ApiUrls.postSignedForm(ApiUrls.infoApiUrl + "SubscribeUpdate",
						paramList);
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			return result;
		}

		@Override
		protected String doInBackground(Object... params) {
			return requestSubscribe((String[])params);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jobj = new JSONObject(result);
				// Only a "result" of "0" counts as success. The row whose part_sa equals sectionId
				// is set to "1" and restyled as renderItems styles subscribed rows. Any other
				// result shows the server's "message", and an unparsable reply lands in the catch.
				if (jobj.has("result") && "0".equals(jobj.getString("result"))) {
					ToastUtil.show("订阅成功");
					DatabaseHelper.getInstance().update("part_list", "part_sa",
		        			sectionId, "part_choise","1");
					View flag=itemView.findViewById(R.id.choise_flag);
					flag.setVisibility(View.VISIBLE);
		            TextView label=(TextView) itemView.findViewById(R.id.choise_text);
					label.setTextColor(Color.parseColor("#FF0000"));
					label.setBackgroundResource(R.drawable.zx_part_bg);
				} else{
					ToastUtil.show(jobj.getString("message"));
				}
			} catch (Exception e) {
				ToastUtil.show("订阅失败");
				e.printStackTrace();
			}
		}
		
	 }
	/**
	 * Mirrors SubscribeTask, but it stores "0" and applies the grey, flag-hidden style on success.
	 */
	public final class UnsubscribeTask extends AsyncTask<Object, Object, String>{

		public UnsubscribeTask(View itemView){
			ToastUtil.show(ZX_PartActivity.this,"正在取消订阅...");
			this.itemView=itemView;
		}
		
		View itemView;
		String sectionId="";
		@Override
		protected String doInBackground(Object... params) {
			return requestUnsubscribe((String[])params);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jobj = new JSONObject(result);
				if (jobj.has("result") && "0".equals(jobj.getString("result"))) {
					ToastUtil.show("取消订阅成功");
					DatabaseHelper.getInstance().update("part_list", "part_sa",
		        			sectionId, "part_choise","0");
					View flag=itemView.findViewById(R.id.choise_flag);
					flag.setVisibility(View.GONE);
		            TextView label=(TextView) itemView.findViewById(R.id.choise_text);
					label.setTextColor(Color.parseColor("#474747"));
					label.setBackgroundResource(R.drawable.show_bg);
				} else{
					ToastUtil.show(jobj.getString("message"));
				}
			} catch (Exception e) {
				ToastUtil.show("取消订阅失败");
				e.printStackTrace();
			}
		}

		/**
		 * Sends an empty add list and the id as the section to delete.
		 */
		private String requestUnsubscribe(String... params) {
			String result = null;
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("addsectionids",""));
			sectionId=params[0];
			paramList.add(new BasicNameValuePair("delsectionids",params[0]));
			try {
				result = ApiUrls.postSignedForm(
						ApiUrls.infoApiUrl + "SubscribeUpdate", paramList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
	 }
	@Override
	public void things(View v) {
		int id=v.getId();
		switch (id) {
		case R.id.back:
			// Back hands result code 100 to the launching activity before closing.
			setResult(100);
			finish();
			break;
		}
	}
}
