/*
 * Shows the current user's profile, choosing a student-parent layout or a teacher layout from
 * isStudent, and shows nothing when there is no current user. In the parent layout it shows the
 * expiration only for the "收费" fee type and fills a child section from the first non-null student.
 * Both layouts show whether the email is authenticated and offer the authentication button only
 * when it is not and an email is displayed. Clicks open the edit, recharge or email-authentication
 * screens, finishing this one.
 */
package com.welneren.project_jsnh;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneren.app.ChatManager;
import com.welneren.project_jsnh.entity.UserInfo;

public class More_MyInfoActivity extends BaseActivity{

	 
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_myinfo);
		final UserInfo userInfo = ChatManager.getCurrentUser();
		if(userInfo!=null){
			final boolean isStudent = userInfo.isStudent();
			setViewVisible(R.id.llStudentLayout, isStudent);
			setViewVisible(R.id.rlTeacherLayout, !isStudent);
			if(isStudent){//学生家长
				// For "收费" the expiration date is shown. For other types the fee type is written
				// into the field, but its row is hidden.
				if(userInfo.feetypes.equals("收费")){
					setTextById(R.id.tvExpiration, userInfo.getExpirationString());
					setViewVisible(R.id.llExpiration, true);
				}else{
					setTextById(R.id.tvExpiration, userInfo.feetypes);
					setViewVisible(R.id.llExpiration, false);
				}
				setTextById(R.id.tvStudentParentName, userInfo.name);
				setTextById(R.id.tvStudentParentEmail, userInfo.getEmail());
				UserInfo student = null;
				if(userInfo.getStudents()!=null){
					// Only the first non-null student is used; if there is none, the child section
					// is hidden.
					for(UserInfo su : userInfo.getStudents()){
						if(su!=null){
							student = su;
							break;
						}
					}
				}
				boolean hasStudent = student!=null;
				if(!hasStudent){
					setViewVisible(R.id.llMyChild, hasStudent);
				}else{
					final ImageView headImageView = (ImageView) findViewById(R.id.ivStudentHead);
					// The head picture comes from the parent's own record, sized by a dimension
					// resource; an empty path skips loading.
					String path = userInfo.getFullHeadPicture(getResources().getDimensionPixelSize(R.dimen.contact__head_image_size));
					if(!"".equals(path)){
						ImageLoader.getInstance().displayImage(path, headImageView);
					}
					setTextById(R.id.tvStudentName, student.name);
					setTextById(R.id.tvStudentSex, student.getSex());
					setTextById(R.id.tvStudentBirthday, student.getBirthday());
					setTextById(R.id.tvStudentNum, student.getStudentNum());
					setTextById(R.id.tvStudentIccard, student.getIccard());
					setTextById(R.id.tvStudentIsResidented, student.getResidented());
					//加载邮箱认证信息
					setTextById(R.id.tvStudentEmailAuthInfo, userInfo.isEmailAuthenticated() ? "已认证" : "未认证");
					((TextView)findViewById(R.id.tvStudentEmailAuthInfo)).setTextColor(userInfo.isEmailAuthenticated() ? Color.GREEN : Color.RED);
					// Reads back the email just written to the view, so an empty email hides the
					// button.
					setViewVisible(R.id.btnStudentEmailAuth, !userInfo.isEmailAuthenticated() && !TextUtils.isEmpty(getTextById(R.id.tvStudentParentEmail)));
				}
			}else{//教师
			    //加载头像
				final ImageView headImageView = (ImageView) findViewById(R.id.mivTeacherHead);
				String path = userInfo.getFullHeadPicture(getResources().getDimensionPixelSize(R.dimen.more_info_head_big_size));
				if(!"".equals(path)){
					ImageLoader.getInstance().displayImage(path, headImageView);
				}
				setTextById(R.id.tvTeacherName, userInfo.name);
				setTextById(R.id.tvTeacherSex, userInfo.getSex());
				setTextById(R.id.tvTeacherBirthday, userInfo.getBirthday());
				setTextById(R.id.tvTeacherPosition, userInfo.getTeacherPosition());
				setTextById(R.id.tvTeacherPhone, userInfo.phone);
				setTextById(R.id.tvTeacherNumber, userInfo.getLandline());
				setTextById(R.id.tvTeacherEmail, userInfo.getEmail());
				//加载邮箱认证信息
				setTextById(R.id.tvTeacherEmailAuthInfo, userInfo.isEmailAuthenticated() ? "已认证" : "未认证");
				((TextView)findViewById(R.id.tvTeacherEmailAuthInfo)).setTextColor(userInfo.isEmailAuthenticated() ? Color.GREEN : Color.RED);
				setViewVisible(R.id.btnTeacherEmailAuth, !userInfo.isEmailAuthenticated() && !TextUtils.isEmpty(getTextById(R.id.tvTeacherEmail)));
				
			}
		}
	}	
	@Override	
	public void things(View v){
		if(v.getId()==R.id.btnBack){
			onBackPressed();
		}else if(v.getId()==R.id.btnEditMyInfo){
			startActivity(new Intent(this,More_MyInfoEditActivity.class));
			// Passing 0 for both transitions switches to the edit screen without animation.
			overridePendingTransition(0, 0);
			finish();
		/*更多充值按钮*/
		}else if(v.getId()==R.id.btnRecharge){
			startActivity(new Intent(this,More_RechargeActivity.class));
			finish();
		}else if(v.getId() == R.id.btnTeacherEmailAuth || v.getId() == R.id.btnStudentEmailAuth){
		    startActivity(new Intent(this,More_EmailAuthActivity.class));
            finish();
		}
	}

	
	
	
}
