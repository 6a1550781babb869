/*
 * Lets the user buy yearly service products by online payment or by recharge card. On create it
 * posts to the payment Product endpoint and fills the product checkboxes with prices, showing the
 * exam and attendance boxes only when the response flags them. A ViewFlipper holds three pages:
 * child 0 offers the choices, child 1 is online payment with a month radio group, child 2 takes a
 * card password. The things click handler moves between pages and submits. Online payment opens
 * More_WapPayActivity with request code 1, and its return triggers a user-detail refresh; card
 * payment posts the card number to the EMISCard endpoint.
 */
package com.welneren.project_jsnh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.andreabaccega.widget.FormEditText;
import com.loopj.android.http.RequestParams;
import com.welneren.app.ChatManager;
import com.welneren.app.TextFailureJsonHandler;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.util.ApiUrls;
import com.pt.loadimage.ToastUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class More_RechargeActivity extends BaseActivity {
	private ViewFlipper rechargeFlipper;
	private RadioGroup payOptions;
	FormEditText cardPassword;
	/**
	 * Only read in the radio-group listener, where true stops it hiding the keyboard; it defaults
	 * to false.
	 */
	boolean keyboardSuppressed;
	InputMethodManager inputMethodManager;
	/**
	 * Set once online payment is launched and never reset here, so from then on back finishes the
	 * activity instead of returning to page 0.
	 */
	private boolean payStarted;
	private CheckBox smsBox, examBox, attendanceBox;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_recharge);
		smsBox = (CheckBox) findViewById(R.id.sms);
		examBox = (CheckBox) findViewById(R.id.exam);
		attendanceBox = (CheckBox) findViewById(R.id.attendance);
		RequestParams params = new RequestParams();
		// Sends an empty parameter set; only the checkbox labels and visibility change with the
		// reply.
		ChatManager.postAuthenticated(ApiUrls.paymentApiUrl + "Product", params, new TextFailureJsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				try {
					// A result of 0 means success; a missing or other result shows the failure
					// toast, and a missing price key throws JSONException, handled the same way.
					if (json.has("result") && json.getInt("result") == 0) {
						smsBox.setText("短信" + '(' + json.getInt("price") + "元/年)");
						if (json.getBoolean("isexam")) {
							examBox.setVisibility(View.VISIBLE);
							examBox.setText("成绩分析" + '(' + json.getInt("examprice") + "元/年)");
						}
						if (json.getBoolean("isattendance")) {
							attendanceBox.setVisibility(View.VISIBLE);
							attendanceBox.setText("平安点到" + '(' + json.getInt("attendanceprice") + "元/年)");
						}
					} else {
						ToastUtil.showToast("产品加载失败!");
					}
				} catch (JSONException e) {
					ToastUtil.showToast("产品加载失败!");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
				ToastUtil.showToast("产品加载失败!");
			}
		});

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		rechargeFlipper = (ViewFlipper) findViewById(R.id.vfRecharge);
		payOptions = (RadioGroup) findViewById(R.id.rgRechargeOp);
		payOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
				// Checking an option hides the keyboard; -1 is the id RadioGroup reports when the
				// selection is cleared, which is skipped.
				if ((!keyboardSuppressed) && (radioGroup.getCheckedRadioButtonId() != -1)) {
					radioGroup.requestFocus();
					inputMethodManager.hideSoftInputFromWindow(radioGroup.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		cardPassword = (FormEditText) findViewById(R.id.etCardPassword);
		// The raw input type gives a numeric keyboard without changing how the text is shown.
		cardPassword.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		UserInfo userInfo = ChatManager.getCurrentUser();
		// For the fee type "收费" the expiry date is shown; any other fee type is shown as it is,
		// and a null user leaves the field untouched.
		if ((userInfo != null) && (userInfo.feetypes.equals("收费"))) {
			setTextById(R.id.tvExpiration, userInfo.getExpirationString());
		} else if (userInfo != null) {
			setTextById(R.id.tvExpiration, userInfo.feetypes);
		}
	}

	public void onBackPressed() {
		// Back steps from page 1 or 2 to the choice page only while no payment has been launched.
		if ((rechargeFlipper.getDisplayedChild() != 0) && (!payStarted)) {
			rechargeFlipper.setDisplayedChild(0);
			setTextById(R.id.tvTitle, "充值中心");
			inputMethodManager.hideSoftInputFromWindow(rechargeFlipper.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			super.onBackPressed();
		}
	}

	public void things(View view) {
		// 2 is the default kept for rbRechargeOp3; rbRechargeOp2 gives 1, rbRechargeOp4 gives 3,
		// and no selection falls back to 1.
		int month = 2;
		switch (view.getId()) {
		case R.id.btnAlipayRecharge:
			rechargeFlipper.setDisplayedChild(1);
			setTextById(R.id.tvTitle, "支付宝在线充值");
			// Preselects the one-month option, which also fires the listener that hides the
			// keyboard.
			payOptions.check(R.id.rbRechargeOp2);
			break;
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnCommitAlipayRecharge:
			switch (payOptions.getCheckedRadioButtonId()) {
			case R.id.rbRechargeOp2:
				month = 1;
				break;
			case R.id.rbRechargeOp3:
				break;
			case R.id.rbRechargeOp4:
				month = 3;
				break;
			default:
				month = 1;
				break;
			}
			// Products form a comma list: sms and attendance give "sms,attendance", while sms
			// alone gives "sms," with a trailing comma.
			String products = "";
			if (smsBox.isChecked())
				products += "sms,";
			if (examBox.isChecked())
				products += "exam,";
			if (attendanceBox.isChecked())
				products += "attendance";
			if (products != "") {
				Intent wapPayIntent = new Intent(this, More_WapPayActivity.class);
				wapPayIntent.putExtra("extra_key_title", "支付宝充值");
				RequestParams params = new RequestParams("month", month + "");
				params.put("products", products);
				wapPayIntent.putExtra("extra_key_url", ChatManager.buildAuthenticatedUrl(ApiUrls.wapPayUrl + "AlipayWap", params));
				// Request code 1 is the one onActivityResult checks before refreshing user
				// details.
				startActivityForResult(wapPayIntent, 1);
				payStarted = true;
			} else {
				ToastUtil.showToast("请选择充值产品!");
			}
			break;
		case R.id.btnCardRecharge:
		{
			rechargeFlipper.setDisplayedChild(2);
			cardPassword.requestFocus();
			setTextById(R.id.tvTitle, "充值卡在线充值");
			final View v = cardPassword;
			// The 300 ms delay lets the page switch and focus take effect before the keyboard is
			// requested for the field.
			v.postDelayed(new Runnable(){
				@Override
				public void run() {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 300L);
			break;
		}
		case R.id.btnCommitCardRecharge:
		{
			// testValidity runs the FormEditText validators; on failure, focus goes back to the
			// field and nothing is sent.
			if (cardPassword.testValidity()) {
				RequestParams params = new RequestParams();
				params.put("card", cardPassword.getEditableText().toString());
				ChatManager.postAuthenticated(ApiUrls.paymentApiUrl + "EMISCard", params, new TextFailureJsonHandler() {
					@Override
					public void onStart() {
						// The progress shown here is dismissed in onFinish, after either success
						// or failure.
						ToastUtil.showProgress(cardPassword.getContext(), "充值中...");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
						try {
							if (json.has("result") && json.getInt("result") == 0) {
								ToastUtil.showToast("充值成功！");
							} else {
								ToastUtil.showToast("充值失败！" + json.optString("message"));
							}
						} catch (JSONException e) {
							// A malformed reply is only logged, so the user sees no result toast.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
						ToastUtil.showToast("充值失败！");
					}

					@Override
					public void onFinish() {
						ToastUtil.dismissProgress();
					}
				});
			} else
				cardPassword.requestFocus();
			break;
		}
		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// User details are refreshed for any result code once the payment page returns.
		if (requestCode == 1)
			ChatManager.requestUserDetail();
		super.onActivityResult(requestCode, resultCode, intent);
	}

}
