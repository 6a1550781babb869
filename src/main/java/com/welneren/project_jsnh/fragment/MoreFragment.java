/*
 * Shows the signed-in user's profile header and one of four menu panels, and routes each menu tap
 * to another screen or to logout. onCreateView inflates the layout, wires the menu items it looks
 * up to the shared menuClickListener and shows the app version; loadUserInfo then fills the name,
 * avatar and score line and picks the panel from the current user's role, and onResume repeats it.
 * Logout posts an exit request, and only when the server answers with result 0 does returnToLogin
 * blank the stored login data and replace the host activity with the login screen.
 */
package com.welneren.project_jsnh.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneren.app.ChatManager;
import com.welneren.app.TextFailureJsonHandler;
import com.welneren.util.ApiUrls;
import com.welneren.util.NetworkUtil;
import com.welneren.project_jsnh.BaseActivity;
import com.welneren.project_jsnh.ChoiseActivity;
import com.welneren.project_jsnh.LoginActivity;
import com.welneren.project_jsnh.More_AttendanceActivity;
import com.welneren.project_jsnh.More_AttendanceStudentActivity;
import com.welneren.project_jsnh.More_GiftActivity;
import com.welneren.project_jsnh.More_MyInfoActivity;
import com.welneren.project_jsnh.More_RechargeActivity;
import com.welneren.project_jsnh.More_ResultsActivity;
import com.welneren.project_jsnh.More_SettingActivity;
import com.welneren.project_jsnh.R;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.project_jsnh.receiver.PushMessageReceiver;
import com.welneren.project_jsnh.view.MyImageView;
import com.pt.loadimage.ToastUtil;
import com.utils.PrefsHelper;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多页面
 */
public class MoreFragment extends Fragment {
	MyImageView headImage;
	TextView nameText;
	TextView scoreText;
	/**
	 * The four panels share two id sets: tab1 and tab3 hold morelayout_tab1_* items, tab2 and tab4
	 * hold morelayout_tab2_* items, so one switch in menuClickListener serves both panels of each
	 * pair.
	 */
	View tab1Layout;
	View tab2Layout;
	View tab3Layout;
	View tab4Layout;
	
	/**
	 * One listener for every menu item, dispatching on the view id; ids that do the same thing in
	 * different panels share a case, for example tab1_nav6 and tab2_nav7 both log out.
	 */
	View.OnClickListener menuClickListener = new View.OnClickListener(){

		@Override
		public final void onClick(View v) {
			switch (v.getId()) {
			case R.id.morelayout_tab1_nav1:
			case R.id.morelayout_tab2_nav1:
				Intent infoIntent =new Intent(getActivity(),More_MyInfoActivity.class);
				startActivity(infoIntent);
				break;
			case R.id.morelayout_tab2_nav2:
			case R.id.morelayout_tab1_nav2:
				// Reads the cached user-detail JSON; if it cannot be parsed as an object or has no
				// "users" array, the JSONException is caught and the tap only prints a stack
				// trace.
				String appConfigDataString = PrefsHelper.getString("current_user_detail_key");
				JSONObject appConfigData;
				try {
					appConfigData = new JSONObject(appConfigDataString);
					JSONArray usersArray = appConfigData.getJSONArray("users");
					// With exactly one identity there is nothing to switch to, so a toast is shown
					// instead of opening the chooser.
					if (usersArray.length() == 1) {
						ToastUtil.showToast("单一身份，无法切换！");
					} else {
						Intent userInfoIntent = new Intent();
						userInfoIntent.setClass(getActivity(), ChoiseActivity.class);
						// The users array is handed over as its JSON text, and switch_key tells
						// ChoiseActivity it was opened for switching.
						userInfoIntent.putExtra("users_key", appConfigData.getString("users"));
						userInfoIntent.putExtra("switch_key", true);
						startActivity(userInfoIntent);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			case R.id.morelayout_tab2_nav3:
			case R.id.morelayout_tab1_nav3:
				Intent attendanceIntent;
				// Students and all other users get different attendance screens, decided from the
				// current user at tap time.
				if (ChatManager.getCurrentUser().isStudent()){
					attendanceIntent = new Intent(getActivity(),More_AttendanceStudentActivity.class);
				}else{
					attendanceIntent = new Intent(getActivity(),More_AttendanceActivity.class);
				}
				startActivity(attendanceIntent);
				break;
			case R.id.morelayout_tab1_nav4:
				Intent giftIntent = new Intent(getActivity(),More_GiftActivity.class);
				startActivity(giftIntent);
				break;
			case R.id.morelayout_tab1_nav5:
			case R.id.morelayout_tab2_nav5:
				Intent settingIntent = new Intent(getActivity(),More_SettingActivity.class);
				startActivity(settingIntent);
				break;
			case R.id.morelayout_tab1_nav6:
			case R.id.morelayout_tab2_nav7:
				logout();
				break;
			case R.id.morelayout_tab2_nav4:
				Intent resultIntent = new Intent(getActivity(),More_ResultsActivity.class);
				startActivity(resultIntent);
				break;
			case R.id.morelayout_tab2_nav6:
				Intent rechargeIntent = new Intent(getActivity(),More_RechargeActivity.class);
				startActivity(rechargeIntent);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.morelayout, container, false);
		this.headImage = (MyImageView) rootView.findViewById(R.id.morelayout_image);
		this.nameText = (TextView) rootView.findViewById(R.id.morelayout_content);
		this.scoreText = (TextView) rootView.findViewById(R.id.morelayout_score);
		

		tab1Layout = rootView.findViewById(R.id.morelayout_tab1);
		View tab1nav1 = tab1Layout.findViewById(R.id.morelayout_tab1_nav1);
		tab1nav1.setOnClickListener(menuClickListener);
		View tab1nav2 = tab1Layout.findViewById(R.id.morelayout_tab1_nav2);
		tab1nav2.setOnClickListener(menuClickListener);
		View tab1nav3 = tab1Layout.findViewById(R.id.morelayout_tab1_nav3);
		tab1nav3.setOnClickListener(menuClickListener);
		View tab1nav4 = tab1Layout.findViewById(R.id.morelayout_tab1_nav4);
		tab1nav4.setOnClickListener(menuClickListener);
		View tab1nav5 = tab1Layout.findViewById(R.id.morelayout_tab1_nav5);
		tab1nav5.setOnClickListener(menuClickListener);
		View tab1nav6 = tab1Layout.findViewById(R.id.morelayout_tab1_nav6);
		tab1nav6.setOnClickListener(menuClickListener);
		
		tab3Layout = rootView.findViewById(R.id.morelayout_tab3);
		// The tab3 panel reuses the tab1 ids, so each lookup is scoped to tab3Layout to reach its
		// own copy; no nav4 item is wired here, so this panel has no gift entry.
		View tab3nav1 = tab3Layout.findViewById(R.id.morelayout_tab1_nav1);
		tab3nav1.setOnClickListener(menuClickListener);
		View tab3nav2 = tab3Layout.findViewById(R.id.morelayout_tab1_nav2);
		tab3nav2.setOnClickListener(menuClickListener);
		View tab3nav3 = tab3Layout.findViewById(R.id.morelayout_tab1_nav3);
		tab3nav3.setOnClickListener(menuClickListener);
		View tab3nav5 = tab3Layout.findViewById(R.id.morelayout_tab1_nav5);
		tab3nav5.setOnClickListener(menuClickListener);
		View tab3nav6 = tab3Layout.findViewById(R.id.morelayout_tab1_nav6);
		tab3nav6.setOnClickListener(menuClickListener);
		
		tab2Layout = rootView.findViewById(R.id.morelayout_tab2);
		View tab2nav1 = tab2Layout.findViewById(R.id.morelayout_tab2_nav1);
		tab2nav1.setOnClickListener(menuClickListener);
		View tab2nav2 = tab2Layout.findViewById(R.id.morelayout_tab2_nav2);
		tab2nav2.setOnClickListener(menuClickListener);
		View tab2nav3 = tab2Layout.findViewById(R.id.morelayout_tab2_nav3);
		tab2nav3.setOnClickListener(menuClickListener);
		View tab2nav4 = tab2Layout.findViewById(R.id.morelayout_tab2_nav4);
		tab2nav4.setOnClickListener(menuClickListener);
		View tab2nav5 = tab2Layout.findViewById(R.id.morelayout_tab2_nav5);
		tab2nav5.setOnClickListener(menuClickListener);
		View tab2nav6 = tab2Layout.findViewById(R.id.morelayout_tab2_nav6);
		tab2nav6.setOnClickListener(menuClickListener);
		View tab2nav7 = tab2Layout.findViewById(R.id.morelayout_tab2_nav7);
		tab2nav7.setOnClickListener(menuClickListener);
		
		tab4Layout = rootView.findViewById(R.id.morelayout_tab4);
		// Likewise tab4 reuses tab2 ids and wires only nav1, nav2, nav5 and nav7: info, switch,
		// settings and logout.
		View tab4nav1 = tab4Layout.findViewById(R.id.morelayout_tab2_nav1);
		tab4nav1.setOnClickListener(menuClickListener);
		View tab4nav2 = tab4Layout.findViewById(R.id.morelayout_tab2_nav2);
		tab4nav2.setOnClickListener(menuClickListener);
		View tab4nav5 = tab4Layout.findViewById(R.id.morelayout_tab2_nav5);
		tab4nav5.setOnClickListener(menuClickListener);
		View tab4nav7 = tab4Layout.findViewById(R.id.morelayout_tab2_nav7);
		tab4nav7.setOnClickListener(menuClickListener);
		
		
		
		try {
			TextView versionTextView = (TextView) rootView.findViewById(R.id.tvVersion);
			// The version name comes from the installed package; if the lookup fails the version
			// text stays as the layout defines it.
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			versionTextView.setText(String.format("版本：%s", packageInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			// Filled here so the header is ready on first display; onResume fills it again after
			// the user returns from the screens this fragment opens.
			this.loadUserInfo();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			this.loadUserInfo();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Populates the header from ChatManager's current user and leaves exactly one panel visible: a
	 * student who is an OA user gets tab4, any other student tab2, a high teacher tab3, and
	 * everyone else tab1. With no current user nothing is changed.
	 */
	private void loadUserInfo() throws JSONException {
		UserInfo userInfo = ChatManager.getCurrentUser();
		if (userInfo != null) {
			String type = userInfo.feetypes;
			String contentFormat = "%s <small>(%s)</small>";
			// The team is wrapped in small tags, which Html.fromHtml renders at a reduced size
			// after the name.
			this.nameText.setText(Html.fromHtml(String.format(contentFormat, userInfo.name,userInfo.team)));
			String imageUrl = userInfo.getFullHeadPicture(getResources().getDimensionPixelSize(R.dimen.more_info_head_big_size));
			// An empty URL skips loading, so the avatar view keeps whatever it already shows.
			if (!"".equals(imageUrl)) {
				ImageLoader.getInstance().displayImage(imageUrl, this.headImage);
			}
			
			// 设置标签菜单和积分的显示
			tab1Layout.setVisibility(View.GONE);
			// All panels are hidden first because this runs on every resume; without it a panel
			// shown for an earlier user would stay visible beside the new one.
			tab2Layout.setVisibility(View.GONE);
			tab3Layout.setVisibility(View.GONE);
			tab4Layout.setVisibility(View.GONE);
			if (userInfo.isStudent()) { // 如果为学生
				this.scoreText.setText(type);
				this.scoreText.setVisibility(View.VISIBLE);
				// For fee-paying students the fee type text is replaced by a day countdown; other
				// students see the fee type itself.
				if (!TextUtils.isEmpty(type) && TextUtils.equals("收费", type)) { // 如果收费类型为收费，显示剩余时间
					// Remaining milliseconds until expiration; a negative value means the expiry
					// has passed.
					long remainTime = userInfo.getExpiration().getTime() - System.currentTimeMillis();
					String remainTimeInfo = "使用倒计时 :  %d天";
					if (remainTime < 0) {
						remainTimeInfo = "使用倒计时:  已过期";
					} else {
						// Integer division truncates to whole days: 90,000,000 ms is about 1.04
						// days and shows 1, and anything from 0 up to 86,399,999 ms shows 0 rather
						// than expired.
						remainTimeInfo = String.format(remainTimeInfo, remainTime / 1000 / 60 / 60 / 24);
					}
					this.scoreText.setText(remainTimeInfo);
				}
				
				if (userInfo.isOAUser()) {
					tab4Layout.setVisibility(View.VISIBLE);
				} else {
					tab2Layout.setVisibility(View.VISIBLE);
				}
			} else {
				// The score is shown only when the network is reachable; offline the line says the
				// refresh failed instead.
				if (NetworkUtil.isNetworkAvailable(getActivity())) {
					this.scoreText.setText("" + "我的积分：" + userInfo.getUserIntegral() + "分");
				} else {
					this.scoreText.setText("无网络，我的积分刷新失败！");
				}
				

				if (userInfo.isHighTeacher()) {
					tab3Layout.setVisibility(View.VISIBLE);
					// High teachers get INVISIBLE rather than GONE, so the score line keeps its
					// space and the layout does not shift.
					this.scoreText.setVisibility(View.INVISIBLE);
				} else {
					tab1Layout.setVisibility(View.VISIBLE);
					this.scoreText.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	
	
	

	/**
	 * 
	* @Title: logout  
	* @Description:注销功能
	 */
	protected final void logout() {
		
		// Taps that BaseActivity.isRapidClick reports as too quick return early, so repeated taps
		// do not post the exit request again.
		if (BaseActivity.isRapidClick()) {
			// 如果是快速点击，不往下执行
			return;
		}
		
		RequestParams requestParams = new RequestParams();
		// The push binding's user and channel ids go with the exit request, together with the
		// client type.
		requestParams.put("buserId", PushMessageReceiver.getBindUserId());
		requestParams.put("channel_Id", PushMessageReceiver.getBindChannelId());
		requestParams.put("client", "android");
		
		ChatManager.postAuthenticated(ApiUrls.userApiUrl + "Exit", requestParams, new TextFailureJsonHandler() {
			
			@Override
			public final void onStart() {
				// Shows the progress dialog that onFinish() below dismisses.
				ToastUtil.showProgress(getActivity(), "正在退出...");
			}
			
			@Override
			public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Only result 0 counts as a successful exit; any other value, a missing result
					// field or a transport failure leaves the user signed in and shows a failure
					// toast.
					if (response.getInt("result") == 0) {
						returnToLogin();
					} else {
						ToastUtil.showToast("退出失败！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast("退出失败！");
				}
			}
			
			@Override
			public final void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
				ToastUtil.showToast("退出失败！");
			}
			
			@Override
			public final void onFinish() {
				// Called after success or failure, so the progress shown in onStart is dismissed
				// whichever way the request ends.
				ToastUtil.dismissProgress();
			}
		});
	}

	protected final void returnToLogin() {
		// Blanks the stored password values, name, id and cached user detail so the old session's
		// data is not read again after sign-out.
		PrefsHelper.putString("current_user_pwd_md5_key", "");
		PrefsHelper.putString("current_user_pwd_key", "");
		PrefsHelper.putString("current_user_name_key", "");
		PrefsHelper.putString("current_user_id_key", "");
		
		PrefsHelper.putString("current_user_detail_key", "");
		PrefsHelper.putString("current_user_key", "");

		// 清除推送绑定状态，返回到登录界面
		PushMessageReceiver.setBound(false);
		// LoginActivity is started from the host activity, which is then finished so Back cannot
		// return to the signed-out screens.
		Intent homeIntent = new Intent(getActivity(), LoginActivity.class);
		getActivity().startActivity(homeIntent);
		getActivity().finish();
	}
}
