/*
 * Lists the accounts passed as a JSON array in the "users_key" extra, one row each, and lets the
 * user pick one to continue into MainActivity. In switch mode a back control shows and the current
 * user's row is marked; otherwise a login-success text shows and every row has an arrow. Picking
 * an account stores it as the current user, clearing contacts when it differs, then starts
 * MainActivity and finishes this screen.
 */
package com.welneren.project_jsnh;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welneren.app.ChatManager;
import com.welneren.chat.util.PushUtil;
import com.welneren.project_jsnh.entity.ContactEntity;
import com.welneren.project_jsnh.entity.UserInfo;
import com.utils.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoiseActivity extends BaseActivity {

	private boolean isSwitchMode;
	private LinearLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choise_type);
		container = (LinearLayout) findViewById(R.id.content);
		try{
			// A missing or malformed extra throws and is caught below, leaving the list empty. A
			// bad row stops row creation at that point.
			JSONArray jsonArray = new JSONArray(this.getIntent().getStringExtra("users_key"));
			int length = jsonArray.length();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			isSwitchMode = getIntent().getBooleanExtra("switch_key", false);
			
			setViewVisible(R.id.title_back, isSwitchMode);
			setViewVisible(R.id.tvLoginSuccess, !isSwitchMode);

			for(int i = 0; i < length; i++) {
				JSONObject jo = jsonArray.getJSONObject(i);

				View view = LayoutInflater.from(this).inflate(R.layout.choise_item, null);
				TextView teamText = (TextView) view.findViewById(R.id.login_name_text);
				teamText.setText(jo.getString("team"));
				// The tag carries the row's whole account JSON, which the click listener reads
				// back.
				view.setTag(jo.toString());
				view.setLayoutParams(params);
				// The first row gets the top background, the last gets the bottom, and all others
				// get the middle. With three rows that gives top, middle, bottom; a single row is
				// index 0 and gets the top background.
				int resId = R.drawable.list_middle_bg;
				if (i == 0) {
					resId = R.drawable.list_top_bg;
				}else if(i+1 == length){
					resId = R.drawable.list_bottom_bg;
				}
				view.setBackgroundResource(resId);
				ImageView ivChoise = (ImageView) view.findViewById(R.id.ivChoise);
				if(isSwitchMode) {
					int rsID;
					// Marks the row whose id matches the signed-in user; in switch mode
					// ChatManager.getCurrentUser() has to return a user.
					if(jo.optString("id").equals(ChatManager.getCurrentUser().id)) {
						rsID = R.drawable.right_choise;
					} else {
						rsID = R.drawable.transplant;
					}
					ivChoise.setImageResource(rsID);
				}
				else {
					ivChoise.setImageResource(R.drawable.right_arrow);
				}
				container.addView(view);
				view.setOnClickListener(itemClickListener);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	View.OnClickListener itemClickListener = new View.OnClickListener(){

		@Override
		public final void onClick(View v) {
			String currentId = PrefsHelper.getString("current_user_id_key");
			UserInfo userInfo = UserInfo.GetUserInfo(v.getTag().toString());
			
			String newId = userInfo.id;
			
			String oldUserJson = PrefsHelper.getString("current_user_key");
			String newUserJson = v.getTag().toString();
			
			// oldUserJson holds the stored current_user_key JSON. Any change of id or JSON clears
			// contacts before the new user is stored.
			boolean isUserChanged = !currentId.equals(newId) || !oldUserJson.equals(newUserJson);
			if(isUserChanged) {
				System.err.println("用户不同，清除通讯录");
				ContactEntity.clearContactsTable();
				
				PrefsHelper.putString("current_user_key", v.getTag().toString());
				PrefsHelper.putString("current_user_id_key", UserInfo.GetUserInfo(v.getTag().toString()).id);
			} else {
				System.err.println("用户相同，不清除通讯录");
			}

			Intent intent = new Intent();
			intent.setClass(ChoiseActivity.this, MainActivity.class);
			// Tells MainActivity whether the chosen account differs from the stored one.
			intent.putExtra("switch_key", isUserChanged);
			
			// CLEAR_TOP together with SINGLE_TOP closes any screens above an existing MainActivity
			// and hands this intent to that instance instead of creating a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			
			finish();
		}};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Backing out of the first-time chooser without picking stops push, while in switch mode
		// push stays on for the current account.
		if(!isSwitchMode) {
			PushUtil.stopPush(getApplicationContext());
		}
	}
	
	@Override
	public void things(View v) {
		switch(v.getId()) {
		case R.id.title_back:
			onBackPressed();
			break;
		}
	}
}
