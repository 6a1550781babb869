/*
 * Shows attendance records for one day, chosen from a month navigator, at one of three levels
 * picked by detailType. Level 1 lists per-student punch times for a class; levels 2 and 3 list
 * late or early counts per row, and tapping a row reopens this same activity one level lower. The
 * intent carries the date range, the current date, the level, an id and a title to each new
 * instance. loadAttendance is the single entry point that picks the endpoint for the level and
 * fills attendanceListView with the matching adapter.
 */
package com.welneren.project_jsnh;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.welneren.app.ChatManager;
import com.welneren.project_jsnh.adapter.MonthNavigatorAdapter;
import com.welneren.project_jsnh.entity.AttendanceClassDetailData;
import com.welneren.project_jsnh.entity.AttendanceDayTotailData;
import com.welneren.project_jsnh.entity.AttendanceStudentData;
import com.welneren.util.ApiUrls;
import com.pt.loadimage.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import de.halfbit.pinnedsection.PinnedSectionListView;

import org.apache.http.Header;

public class More_AttendanceDetailActivity extends BaseActivity {
	protected static final String TAG = More_AttendanceDetailActivity.class.getSimpleName();
	ListView attendanceListView;
	DayTotalAdapter dayTotalAdapter;
	private ClassDetailAdapter classDetailAdapter;
	/**
	 * 1, 2 or 3, matching the column header labels name, class and grade set in onCreate; it
	 * selects the request and adapter in loadAttendance.
	 */
	private int detailType;
	/**
	 * Sent as the class id at level 1 and as the grade id otherwise; it is 0 when the intent has
	 * no such extra.
	 */
	private long detailId;
	/**
	 * Set only by loadAttendance, so it holds the last day requested and is passed on by
	 * openDetail.
	 */
	private Date currentDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every request reads the current user's role, so without a user the activity closes
		// before building any view.
		if (ChatManager.getCurrentUser() == null) {
			finish();
			return;
		}
		
		setContentView(R.layout.activity_more_attendance_detail);
		Date min = (Date) getIntent().getSerializableExtra("extra_key_min_date");
		Date max = (Date) getIntent().getSerializableExtra("extra_key_max_date");
		Date currentDate = (Date) getIntent().getSerializableExtra("extra_key_current_date");
		String detailTitle = getIntent().getStringExtra("extra_key_attendance_detail_title");
		if (!TextUtils.isEmpty(detailTitle)) {
			setTextById(R.id.tvTitle, detailTitle);
		}
		detailId = getIntent().getLongExtra("extra_key_attendance_detail_param", 0);
		detailType = getIntent().getIntExtra("extra_key_attendance_detail_type", -1);
		// With no level in the intent, the level comes from the user: head teacher gives 3, high
		// teacher gives 2, anyone else gives 1.
		if (detailType == -1) {
			if (ChatManager.getCurrentUser().isHeadTeacher()) {
				detailType = 3;
			} else if (ChatManager.getCurrentUser().isHighTeacher()) {
				detailType = 2;
			} else {
				detailType = 1;
			}
		}
		if(detailType == 1) {
			setTextById(R.id.tvAttendTypeTitle, "姓名");
		} else if(detailType == 2) {	
			setTextById(R.id.tvAttendTypeTitle, "班级");
		} else if(detailType == 3) {
			setTextById(R.id.tvAttendTypeTitle, "年级");
		} else {
			finish();
		}
		attendanceListView = (ListView) findViewById(R.id.lvDatesAttendanceInfo);
		// Only the summary levels drill down; level 1 rows are students and have no click handler.
		if (detailType == 2 || detailType == 3) {
			attendanceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row is looked up by position because both adapters return 0 for every
					// item id.
					AttendanceDayTotailData d = dayTotalAdapter.getDayTotal(position);
					openDetail(d);
				}
			});
		}
		
		final PinnedSectionListView lvDateNavigator = (PinnedSectionListView) findViewById(R.id.lvDateNavigator);
		final MonthNavigatorAdapter monthNavigatorAdapter = new MonthNavigatorAdapter(this, min, max);
		lvDateNavigator.setAdapter(monthNavigatorAdapter);
		lvDateNavigator.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Date date = monthNavigatorAdapter.selectDayAt(position);
				// selectDayAt can return null for a position that is not a day, and then nothing
				// is loaded.
				if (date != null) {
					loadAttendance(date);
				}
			}
		});
		int count = monthNavigatorAdapter.getCount();
		// The first load needs at least two navigator rows and the current date at a position
		// above 0; otherwise the list stays empty until a day is tapped.
		if (count > 1) {
			int position = monthNavigatorAdapter.findPositionOfDate(currentDate);
			if (position > 0) {
				// Scrolls to the row just before the date's position; for example, a date at
				// position 5 puts row 4 at the top.
				int firstMonth = position - 1;
				lvDateNavigator.setSelection(firstMonth);
				
				loadAttendance(currentDate);
			}
		}
	}
	
	@Override
	public void things(View v) {
		int id = v.getId();
		if (id == R.id.btnBack) {
			onBackPressed();
		}
	}
	
	protected final void openDetail(AttendanceDayTotailData d) {
		Date min = (Date) getIntent().getSerializableExtra("extra_key_min_date");
		Date max = (Date) getIntent().getSerializableExtra("extra_key_max_date");
		Intent it = new Intent(this, More_AttendanceDetailActivity.class);
		it.putExtra("extra_key_min_date", min);
		it.putExtra("extra_key_max_date", max);
		it.putExtra("extra_key_current_date", currentDate);
		// Drills one level down: level 3 opens level 2 and level 2 opens level 1, with the tapped
		// row's id as the new detailId.
		int type = detailType == 3 ? 2 : 1;
		it.putExtra("extra_key_attendance_detail_type", type);
		it.putExtra("extra_key_attendance_detail_param", d.getId());
		String detailTitle = getIntent().getStringExtra("extra_key_attendance_detail_title");
		// Titles build up along the chain; a title "Grade 1" and a row named "Class 2" give "Grade
		// 1Class 2", with no separator.
		it.putExtra("extra_key_attendance_detail_title", TextUtils.isEmpty(detailTitle) ? d.getName() : (detailTitle + d.getName()));
		startActivity(it);
	}
	
	protected final void loadAttendance(Date date) {
		currentDate = date;
		// Both requests send only the day of the month, so 15 March goes out as day "15" with no
		// month or year.
		if (detailType == 1) {
			long currentClassId = detailId;
			Calendar dateCal = Calendar.getInstance();
			dateCal.setTime(date);
			int day = dateCal.get(Calendar.DATE);
			RequestParams params = new RequestParams();
			params.put("role", ChatManager.getCurrentUser().role);
			params.put("day", "" + day);
			// Head teachers send no classid; every other role adds detailId as the class.
			if (!"班主任".equals(ChatManager.getCurrentUser().role))
			params.put("classid", "" + currentClassId);
			ChatManager.postAuthenticated(ApiUrls.resultApiUrl + "ClassDetail",
					params, new BaseJsonHttpResponseHandler<List<AttendanceClassDetailData>>() {
						@Override
						public void onStart() {
							ToastUtil.showLoading(More_AttendanceDetailActivity.this, "正在加载班级详情...");
						}
						
						@Override
						protected List<AttendanceClassDetailData> parseResponse(String response, boolean isFailure) throws Throwable {
							JSONObject json = JSON.parseObject(response);
							int code = json.getInteger("result");
							// A result of 0 parses "results" into the entity list, and a missing
							// "results" returns null. Any other code ends in the failure callback.
							if (code == 0) {
								JSONArray results = json.getJSONArray("results");
								if (results != null) {
									return JSON.parseArray(results.toString(), AttendanceClassDetailData.class);
								}
							} else {
								throw new JSONException();
							}
							return null;
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<AttendanceClassDetailData> response) {
							showClassDetails(response);
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable error, String rawJsonData, List<AttendanceClassDetailData> errorResponse) {
							ToastUtil.showToast("加载失败！");
						}
						
						@Override
						public void onFinish() {
							ToastUtil.hideLoading();
						}
					});
			
			// Swaps the header row for the level 1 header layout at the same index in its parent.
			// Later calls find the old id only if the inflated layout has it too; otherwise the
			// swap happens once.
			View title = findViewById(R.id.llInfoTitle);
			if (title != null) {
				ViewGroup p = (ViewGroup) title.getParent();
				int index = p.indexOfChild(title);
				p.removeViewAt(index);
				View inflate = getLayoutInflater().inflate(R.layout.more_attendance_info_item, null);
				p.addView(inflate, index);
			}
		} else {
			long currentGradeId = detailId;
			Calendar dateCal = Calendar.getInstance();
			dateCal.setTime(date);
			int day = dateCal.get(Calendar.DATE);
			RequestParams params = new RequestParams();
			params.put("role", ChatManager.getCurrentUser().role);
			params.put("day", "" + day);
			// A detailId of 0 sends no gradeid, leaving the grade to the server.
			if (currentGradeId != 0) {
				params.put("gradeid", "" + currentGradeId);
			}
			ChatManager.postAuthenticated(ApiUrls.resultApiUrl + "DayTotail",
					params, new BaseJsonHttpResponseHandler<List<AttendanceDayTotailData>>() {
						@Override
						public void onStart() {
							ToastUtil.showLoading(More_AttendanceDetailActivity.this, "正在加载考勤信息...");
						}
						
						@Override
						protected List<AttendanceDayTotailData> parseResponse(String response, boolean isFailure) throws Throwable {
							JSONObject json = JSON.parseObject(response);
							int code = json.getInteger("result");
							// Same result handling as the class detail request: 0 parses
							// "results", anything else ends in the failure callback.
							if (code == 0) {
								JSONArray results = json.getJSONArray("results");
								if (results != null) {
									return JSON.parseArray(results.toString(), AttendanceDayTotailData.class);
								}
							} else {
								throw new JSONException();
							}
							return null;
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<AttendanceDayTotailData> response) {
							showDayTotals(response);
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable error, String rawJsonData, List<AttendanceDayTotailData> errorResponse) {
							ToastUtil.showToast("加载失败！");
						}
						
						@Override
						public void onFinish() {
							ToastUtil.hideLoading();
						}
					});
		}
	}
	
	/**
	 * A null list (a result of 0 with no "results") gives an empty list. The adapter is made once
	 * and reused, and setting it again replaces the class detail adapter used at level 1.
	 */
	protected final void showDayTotals(List<AttendanceDayTotailData> data) {
		if (dayTotalAdapter == null) {
			dayTotalAdapter = new DayTotalAdapter();
		}
		dayTotalAdapter.setData(data);
		attendanceListView.setAdapter(dayTotalAdapter);
	}
	
	protected final void showClassDetails(List<AttendanceClassDetailData> data) {
		if (classDetailAdapter == null) {
			classDetailAdapter = new ClassDetailAdapter();
		}
		classDetailAdapter.setData(data);
		attendanceListView.setAdapter(classDetailAdapter);
	}
	
	/**
	 * Level 1 rows: a student's name and the first punch in each of six morning, afternoon and
	 * evening in and out lists.
	 */
	private final class ClassDetailAdapter extends BaseAdapter {
		private List<AttendanceClassDetailData> cs;
		
		public final void setData(List<AttendanceClassDetailData> cs) {
			this.cs = cs;
			notifyDataSetChanged();
		}
		
		@Override
		public final int getCount() {
			// A null list counts as empty, so the list shows no rows before the first response or
			// after a null one.
			if (cs != null) {
				return cs.size();
			} else {
				return 0;
			}
		}
		
		@Override
		public final Object getItem(int position) {
			return getClassDetail(position);
		}
		
		private AttendanceClassDetailData getClassDetail(int position) {
			return cs.get(position);
		}
		
		@Override
		public final long getItemId(int position) {
			return 0;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled, so every bound field below is reset on each call, including
				// the colours.
				convertView = getLayoutInflater().inflate(R.layout.more_attendance_detail_info_item, null);
			}
			AttendanceClassDetailData cd = getClassDetail(position);
			((TextView) convertView.findViewById(R.id.tvAttendanceDate)).setText(cd.getName());
			bindTimeState((TextView) convertView.findViewById(R.id.tvAMIn), cd.getAm_in());
			bindTimeState((TextView) convertView.findViewById(R.id.tvAMOut), cd.getAm_out());
			bindTimeState((TextView) convertView.findViewById(R.id.tvPMIn), cd.getPm_in());
			bindTimeState((TextView) convertView.findViewById(R.id.tvPMOut), cd.getPm_out());
			bindTimeState((TextView) convertView.findViewById(R.id.tvEVIn), cd.getEv_in());
			bindTimeState((TextView) convertView.findViewById(R.id.tvEVOut), cd.getEv_out());
			return convertView;
		}
		
		/**
		 * Only the first entry of each list is shown. Its text is black when the state equals the
		 * normal-status string or is empty, and red for any other state.
		 */
		private void bindTimeState(TextView textView, ArrayList<AttendanceStudentData.AttendTimeState> states) {
			if (states != null && states.size() > 0) {
				textView.setText(states.get(0).time);
				boolean normalColor = "正常".equals(states.get(0).state) || TextUtils.isEmpty(states.get(0).state) ;
				int color;
				if (normalColor) {
					color = textView.getResources().getColor(R.color.textblack);
				} else {
					color = Color.RED;
				}
				textView.setTextColor(color);
			} else {
				textView.setText("");
				// Resetting the colour keeps a recycled row that showed red from staying red for
				// an empty cell.
				textView.setTextColor(textView.getResources().getColor(R.color.textblack));
			}
		}
	}
	
	/**
	 * Summary rows for levels 2 and 3, using the same row layout as the class detail adapter but
	 * showing a count in each of the six cells.
	 */
	final class DayTotalAdapter extends BaseAdapter {
		private List<AttendanceDayTotailData> cs;
		
		public final void setData(List<AttendanceDayTotailData> cs) {
			this.cs = cs;
			notifyDataSetChanged();
		}
		
		@Override
		public final int getCount() {
			if (cs != null) {
				return cs.size();
			} else {
				return 0;
			}
		}
		
		@Override
		public final Object getItem(int position) {
			return getDayTotal(position);
		}
		
		/**
		 * Public so the activity's click handler can get the tapped row for openDetail.
		 */
		public final AttendanceDayTotailData getDayTotal(int position) {
			return cs.get(position);
		}
		
		@Override
		public final long getItemId(int position) {
			return 0;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.more_attendance_detail_info_item, null);
			}
			AttendanceDayTotailData dt = getDayTotal(position);
			((TextView) convertView.findViewById(R.id.tvAttendanceDate)).setText(dt.getName());
			bindTotal((TextView) convertView.findViewById(R.id.tvAMIn), dt.getAm_in());
			bindTotal((TextView) convertView.findViewById(R.id.tvAMOut), dt.getAm_out());
			bindTotal((TextView) convertView.findViewById(R.id.tvPMIn), dt.getPm_in());
			bindTotal((TextView) convertView.findViewById(R.id.tvPMOut), dt.getPm_out());
			bindTotal((TextView) convertView.findViewById(R.id.tvEVIn), dt.getEv_in());
			bindTotal((TextView) convertView.findViewById(R.id.tvEVOut), dt.getEv_out());
			return convertView;
		}
		
		private void bindTotal(TextView textView, AttendanceDayTotailData.AttendTotail total) {
			// Each cell shows the larger of the two counts; late 3 and early 5 show "5", and the
			// sum is never shown.
			textView.setText(Math.max(total.late, total.early) + "");
		}
	}
}
