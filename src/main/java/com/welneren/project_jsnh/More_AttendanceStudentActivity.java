/*
 * Shows the logged-in user's attendance. It posts the user's role to the StudentDetail endpoint
 * and turns the reply into a DataList. From that it builds a calendar page and a month-list page
 * inside a ViewFlipper. Both the success and the failure handler end in setupCalendar, which
 * creates the two adapters; until then the flipper stays invisible and month navigation does
 * nothing. Tapping a calendar day fills the single-day list. The switch button flips to the month
 * list, and the arrow buttons step through indexes of dataList.getMonthList().
 */
package com.welneren.project_jsnh;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.welneren.app.ChatManager;
import com.welneren.util.ApiUrls;
import com.welneren.project_jsnh.entity.AttendanceStudentData;
import com.pt.loadimage.ToastUtil;
import com.roomorama.caldroid.CaldroidFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

/**
 * 学生考勤信息
 *
 */
public class More_AttendanceStudentActivity extends BaseActivity {
	private final String TAG = More_AttendanceStudentActivity.class.getSimpleName();

	/**
	 * Built from the response in applyRecords and null until the request finishes, which showMonth
	 * checks before doing anything.
	 */
	AttendanceStudentData.DataList dataList;
	private AttendanceAdapter singleDateAdapter;
	private AttendanceAdapter datesAdapter;
	private ViewFlipper viewFlipper;
	/**
	 * True while the flipper shows child 1, the month list; it also picks which drawable the
	 * switch button gets.
	 */
	private boolean switched = false;
	/**
	 * Index into dataList.getMonthList() of the month on screen; -1 means none has been shown yet,
	 * so the first switch to the list loads offset 0.
	 */
	private int currentMonth = -1;

	private CaldroidFragment calendarFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_attendance_student);

		viewFlipper = (ViewFlipper) this.findViewById(R.id.vfSwitchMode);
		// Stays hidden until setupCalendar has data and adapters to show.
		viewFlipper.setVisibility(View.INVISIBLE);

		this.setViewVisible(R.id.llAttendanceStudentInfo, false);

		// Without a logged-in user there is no role to send, so the screen closes before any
		// request is made.
		if (ChatManager.getCurrentUser() == null) {
			this.finish();
			return;
		}

		RequestParams params = new RequestParams();

		params.put("role", ChatManager.getCurrentUser().role);


		ChatManager.postAuthenticated(ApiUrls.resultApiUrl + "StudentDetail",
				params, new BaseJsonHttpResponseHandler<List<AttendanceStudentData>>() {

					@Override
					public void onStart() {
						ToastUtil.showLoading(
								More_AttendanceStudentActivity.this, "正在加载考勤信息...");
					}

					@Override
					public void onFinish() {
						ToastUtil.hideLoading();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<AttendanceStudentData> result) {
						// parseResponse returns null when result is 0 but no results array came
						// back, so that case is treated as an empty list.
						if (result == null) {
							result = new ArrayList<AttendanceStudentData>();
						}

						if (result.size() == 0)
							ToastUtil.showToast("无考勤记录！");
						applyRecords(result);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable error, String rawJsonData, List<AttendanceStudentData> errorResponse) {
						// An empty record set is still applied on failure, so the calendar and
						// both lists are built and usable.
						applyRecords(new ArrayList<AttendanceStudentData>());

						ToastUtil.showToast("加载失败！");
					}

					private void applyRecords(List<AttendanceStudentData> result) {
						dataList = new AttendanceStudentData.DataList(result);
						setupCalendar();
					}

					@Override
					protected List<AttendanceStudentData> parseResponse(String rawJSONData, boolean isFailure)
							throws Throwable {

						// Expects an object whose integer result is 0 on success, with a results
						// array of records. Any other code yields an empty list rather than an
						// error.
						JSONObject json = JSON.parseObject(rawJSONData);

						List<AttendanceStudentData> result = null;

						int code = json.getInteger("result").intValue();
						if (code == 0) {

							JSONArray arr = json.getJSONArray("results");
							if (arr != null) {
								result = JSON.parseArray(arr.toString(),
										AttendanceStudentData.class);
							}
						} else {
							result = new ArrayList<AttendanceStudentData>();

						}
						return result;
					}
				});

	}

	@Override
	public void things(View button) {
		if (button.getId() == R.id.btnBack) {
			this.onBackPressed();
		} else if (button.getId() == R.id.btnSwitch) {
			switched = !switched;
			button.setBackgroundResource(switched ? R.drawable.attendance_switch2_btn
					: R.drawable.attendance_switch1_btn);

			// Child 0 holds the calendar and child 1 the month list. If data has not arrived yet,
			// showMonth returns and currentMonth stays -1, so a later switch tries offset 0 again.
			viewFlipper.setDisplayedChild(switched ? 1 : 0);

			if (switched && currentMonth == -1) {
				showMonth(0);
			}
		} else if (button.getId() == R.id.btnLeftChangeMonth) {
			// The left button moves to the next index in the month list and the right button to
			// the previous one; showMonth ignores indexes outside the list.
			showMonth(this.currentMonth + 1);
		} else if (button.getId() == R.id.btnRightChangeMonth) {
			showMonth(this.currentMonth - 1);
		}

	}

	/**
	 * Returns early before setupCalendar has run, or when offset is already on screen. With no
	 * month list it clears the rows and labels today's month, leaving currentMonth unchanged. An
	 * in-range offset loads that month: with three months, offset 1 shows months.get(1) and sets
	 * currentMonth to 1. Out-of-range offsets change nothing.
	 */
	private void showMonth(int offset) {
		if (dataList == null || datesAdapter == null
				|| offset == this.currentMonth)
			return;

		List<Date> months = dataList.getMonthList();
		if (months == null) {
			datesAdapter.setRecords(new ArrayList<AttendanceStudentData>());
			setTextById(
					R.id.tvChangeMonth,
					DateFormat.format("yyyy 年 MM 月", new Date())
							.toString());
		} else if (offset >= 0 && offset < months.size()) {
			datesAdapter.setRecords(dataList.getMonthData(months.get(offset)));
			this.setTextById(
					R.id.tvChangeMonth,
					DateFormat.format("yyyy 年 MM 月", months.get(offset))
							.toString());

			currentMonth = offset;
		}
	}

	/**
	 * Shows one row per record. showDates is true for the month list, whose rows also show each
	 * record's date, and false for the single-day list, whose day is already picked on the
	 * calendar.
	 */
	private final class AttendanceAdapter extends BaseAdapter{
		private List<AttendanceStudentData> records;

		private boolean showDates;

		public AttendanceAdapter(boolean showDates) {
			this.showDates = showDates;
		}

		public void setRecords(List<AttendanceStudentData> list) {
			this.records = list;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Reports zero rows until setRecords has been called.
			return records != null ? records.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		private AttendanceStudentData getItemAt(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;
			// Rows are reused when the ListView passes a convertView, so every field, including
			// date visibility and text colour, is set again on each call.
			if (convertView == null) {
				result = getLayoutInflater().inflate(
						R.layout.more_attendance_info_item, null);
			}

			result.findViewById(R.id.tvAttendanceDate).setVisibility(
					showDates ? View.VISIBLE : View.GONE);
			AttendanceStudentData data = getItemAt(position);
			if (showDates) {

				((TextView) result.findViewById(R.id.tvAttendanceDate))
						.setText(data.getDateTimeStr());
			}

			bindTimeState((TextView) result.findViewById(R.id.tvAMIn),
					data.getAm_in());
			bindTimeState((TextView) result.findViewById(R.id.tvAMOut),
					data.getAm_out());
			bindTimeState((TextView) result.findViewById(R.id.tvPMIn),
					data.getPm_in());
			bindTimeState((TextView) result.findViewById(R.id.tvPMOut),
					data.getPm_out());
			bindTimeState((TextView) result.findViewById(R.id.tvEVIn),
					data.getEv_in());
			bindTimeState((TextView) result.findViewById(R.id.tvEVOut),
					data.getEv_out());

			return result;
		}

		/**
		 * Shows only the first entry of a time slot, and a null or empty slot gives blank text.
		 * The text stays black only when that entry's state is exactly 正常 and turns red for any
		 * other state. The empty case resets the colour too, because a reused row may still be
		 * red.
		 */
		private void bindTimeState(TextView text,
				ArrayList<AttendanceStudentData.AttendTimeState> list) {
			boolean valid = (list != null && list.size() > 0);
			text.setText(valid ? list.get(0).time : "");
			
			if (valid) {
				String state = list.get(0).state;
				text.setTextColor("正常".equals(state) ? text.getResources()
						.getColor(R.color.textblack) : Color.RED);
			}
			else
			{
				text.setTextColor(text.getResources()
						.getColor(R.color.textblack));
			}

		}
	}

	/**
	 * Needs dataList set first. The calendar opens on the latest record date, or on today when
	 * there is none, and that date is pre-selected.
	 */
	protected final void setupCalendar() {
		SimpleDateFormat dateFmt = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());

		Bundle calendarArgs = new Bundle();
		Date endDate = dataList.getMaxDate();
		if (endDate == null) {
			endDate = new Date();
		}
		ArrayList<String> selectedDates = new ArrayList<String>();
		selectedDates.add(dateFmt.format(endDate));
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTime(endDate);

		// Calendar.MONTH counts from 0, so a March date gives 2 and the argument becomes 3.
		calendarArgs.putInt("month",
				mCalendar.get(Calendar.MONTH) + 1);
		calendarArgs.putInt("year", mCalendar.get(Calendar.YEAR));
		calendarArgs.putStringArrayList("selectedDates",
				selectedDates);
		
		// Dates with late or early records are passed as the tipsDates argument when there is at
		// least one.
		List<Date> tipsDates = dataList.getLateOrEarlyDats();
		if (tipsDates != null && tipsDates.size() > 0)
		{
			ArrayList<String> tempList = new ArrayList<String>();
			for (Date item : tipsDates)
			{
				tempList.add(dateFmt.format(item));
			}
			calendarArgs.putStringArrayList("tipsDates",
					tempList);
		}
		
		calendarArgs.putBoolean("enableSwipe", true);
		calendarArgs.putBoolean("sixWeeksInCalendar", false);

		calendarFragment = new CaldroidFragment();
		calendarFragment.setArguments(calendarArgs);
		// The published calendar takes no "tipsDates": late or early days are drawn in red instead.
		if (tipsDates != null)
			for (Date item : tipsDates)
				calendarFragment.setTextColorForDate(android.R.color.holo_red_dark, item);

		// Replacing rather than adding means a second call swaps out the earlier calendar instead
		// of stacking another on top.
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.calendar, calendarFragment);
		transaction.commit();

		com.roomorama.caldroid.CaldroidListener calendarListener = new com.roomorama.caldroid.CaldroidListener() {
			@Override
			public void onSelectDate(Date date, View view) {
				// Narrows the selection to the tapped day alone, redraws, then lists that day's
				// records.
				calendarFragment.setSelectedDates(date, date);
				calendarFragment.refreshView();

				singleDateAdapter.setRecords(dataList.getDayData(date));
			}

			@Override
			public void onCaldroidViewCreated() {
				// The single-day block is revealed only once the calendar's own view exists.
				setViewVisible(R.id.llSingleDateAttendanceInfo, true);
			}
		};

		calendarFragment.setCaldroidListener(calendarListener);

		viewFlipper.setVisibility(View.VISIBLE);

		ListView lvSingle = (ListView) this
				.findViewById(R.id.lvSingleDateAttendanceInfo);
		ListView lvDates = (ListView) this
				.findViewById(R.id.lvDatesAttendanceInfo);

		// The adapters are created here, so showMonth has no effect before this point.
		singleDateAdapter = new AttendanceAdapter(false);
		datesAdapter = new AttendanceAdapter(true);

		lvSingle.setAdapter(singleDateAdapter);
		lvDates.setAdapter(datesAdapter);

		LinearLayout llInfo = (LinearLayout) this
				.findViewById(R.id.llSingleDateAttendanceInfo);
		
		// The header inside the single-day block hides its date column to match the rows
		// singleDateAdapter produces.
		llInfo.findViewById(R.id.tvAttendanceDate).setVisibility(View.GONE);

		// The single-day list starts on the same date the calendar opens on.
		singleDateAdapter.setRecords(dataList.getDayData(endDate));
		// 时段统计
		AttendanceStudentData.AttendLateOrLeavingEarlyStat latestStat = dataList.getLateOrEarlyStatLastTwoWeeks();
		// The late/early panel appears only when the stat from getLateOrEarlyStatLastTwoWeeks has
		// a nonzero late or early count; otherwise it stays hidden as set in onCreate.
		if (latestStat != null && (latestStat.lateCount > 0 || latestStat.leavingEarlyCount > 0)) {
			this.setViewVisible(R.id.llAttendanceStudentInfo, true);
			setTextById(R.id.tvBeLate, latestStat.lateCount + "");
			setTextById(R.id.tvLeaveEarlier, latestStat.leavingEarlyCount + "");
		}
	}
}
