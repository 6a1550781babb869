/*
 * Shows attendance statistics for the signed-in user, fetched once from the server and then
 * browsed in two modes held by a view flipper: a day summary chosen from a date navigator, and a
 * per-month list of daily rows. The response is parsed into a list, wrapped in a DataList, and
 * only then are the views built and the flipper made visible. Min and max dates, day data, month
 * lists and month data all come from that shared DataList. Tapping a day row or the detail button
 * opens the detail activity for that date.
 */
package com.welneren.project_jsnh;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.welneren.app.ChatManager;
import com.welneren.project_jsnh.adapter.MonthNavigatorAdapter;
import com.welneren.project_jsnh.entity.AttendanceStatData;
import com.welneren.util.ApiUrls;
import com.pt.loadimage.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.halfbit.pinnedsection.PinnedSectionListView;

import org.apache.http.Header;

public class More_AttendanceActivity extends BaseActivity {
	protected static final String TAG = More_AttendanceActivity.class.getSimpleName();

	/**
	 * Hidden in onCreate and shown by initViews, so neither mode can be used before the data has
	 * arrived.
	 */
	private ViewFlipper viewFlipper;
	/**
	 * False shows flipper child 0 (day summary); true shows child 1 (month list).
	 */
	private boolean modeSwitched = false;
	/**
	 * Last date passed to showDaySummary, even one with no records; the detail button opens this
	 * date.
	 */
	private Date selectedDate;
	/**
	 * Index into dataList.getMonthList(); -1 means no month has been loaded yet.
	 */
	private int currentMonthIndex = -1;
	/**
	 * Built once, when the request succeeds or fails; null until then, which changeMonth checks
	 * for.
	 */
	AttendanceStatData.DataList dataList;
	AttendanceInfoAdapter infoAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_attendance);
		
		
		viewFlipper = (ViewFlipper) findViewById(R.id.vfSwitchMode);
		viewFlipper.setVisibility(View.INVISIBLE);

		// Without a signed-in user there is no role to send, so the screen closes at once.
		if (ChatManager.getCurrentUser() == null) {
			finish();
			return;
		}

		RequestParams params = new RequestParams();
		params.put("role",ChatManager.getCurrentUser().role);

		ChatManager.postAuthenticated(ApiUrls.resultApiUrl+"List", params,
				new BaseJsonHttpResponseHandler<List<AttendanceStatData>>() {

					@Override
					public void onStart() {
						ToastUtil.showLoading(More_AttendanceActivity.this, "正在加载考勤信息..."); 
						
					}

					@Override
					protected List<AttendanceStatData> parseResponse(String response, boolean isFailure)
							throws Throwable {
						// A result of 0 means success; the rows come from "results", and datas
						// stays null when that array is absent. Any other result yields an empty
						// list.
						JSONObject jResponse = JSON.parseObject(response);
						List<AttendanceStatData> datas = null;
						if (jResponse.getInteger("result") == 0) {
							JSONArray jArray = jResponse.getJSONArray("results");
							if (jArray != null) {
								datas = JSON
										.parseArray(jArray.toString(),
												AttendanceStatData.class);
							}
						} else {
							datas = new ArrayList<AttendanceStatData>();
						}
						return datas;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<AttendanceStatData> datas) {

						// Both a null parse result and an empty list end as an empty DataList, so
						// the views are still built.
						if (datas == null) {
							datas = new ArrayList<AttendanceStatData>();
						}
						if (datas.size() == 0) {
							ToastUtil.showToast("无考勤记录！");
						}
						applyData(datas);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable error, String rawJsonData, List<AttendanceStatData> errorResponse) {
						ToastUtil.showToast("加载失败！");
						// On failure the screen still opens, with no records, instead of staying
						// blank.
						applyData(new ArrayList<AttendanceStatData>());
					}

					// Runs on every outcome, so dataList and infoAdapter are set whether or not
					// loading succeeded.
					private void applyData(List<AttendanceStatData> datas) {
						dataList = new AttendanceStatData.DataList(datas);
						initViews();
					}
					
					@Override
					public void onFinish() {
						ToastUtil.hideLoading();
					}
				});
	}


	@Override
	public void things(View v) {
		 if (v.getId() == R.id.btnBack) {
			onBackPressed();
		} else if (v.getId() == R.id.btnSwitch) {
			modeSwitched = !modeSwitched;
			v.setBackgroundResource(modeSwitched ? R.drawable.attendance_switch2_btn
					: R.drawable.attendance_switch1_btn);
			viewFlipper.setDisplayedChild(modeSwitched ? 1 : 0);
			// The month list loads lazily on the first switch. If the data is not ready yet,
			// changeMonth returns without setting the index, so it stays -1 and the next switch
			// tries again.
			if (modeSwitched && currentMonthIndex == -1) {
				changeMonth(0);
			}

		} else if (v.getId() == R.id.btnLeftChangeMonth) {
			// Moves the index by one; changeMonth rejects indexes outside the month list, so at
			// either end the press does nothing.
			changeMonth(currentMonthIndex + 1);
		} else if (v.getId() == R.id.btnRightChangeMonth) {
			changeMonth(currentMonthIndex - 1);
		} else if (v.getId() == R.id.btnShowDetailInfo) {
			openDetail(selectedDate);
		}
	}

	/**
	 * Must run after dataList is set, because both adapters read from it; it also creates
	 * infoAdapter, which changeMonth needs.
	 */
	protected void initViews() {
		viewFlipper.setVisibility(View.VISIBLE);
		PinnedSectionListView lvDateNavigator = (PinnedSectionListView) findViewById(R.id.lvDateNavigator);
		final MonthNavigatorAdapter adapter = new MonthNavigatorAdapter(this,
				dataList.getMinDate(), dataList.getMaxDate());
		lvDateNavigator.setAdapter(adapter);
		lvDateNavigator.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// selectDayAt returns null for rows that are not days, and those taps are ignored.
				Date date = adapter.selectDayAt(position);
				if (date != null) {
					showDaySummary(date);
				}
			}
		});
		
		// Picks a day on first display by selecting the row at position 1. This happens only when
		// the navigator has at least two rows, so an empty range leaves the summary untouched.
		if (adapter.getCount() > 1) {
			showDaySummary(adapter.selectDayAt(1));
		}
		
		
		ListView lvDatesAttendanceInfo = (ListView) findViewById(R.id.lvDatesAttendanceInfo);
		infoAdapter = new AttendanceInfoAdapter();
		lvDatesAttendanceInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each month row opens the detail activity for that row's date.
				openDetail(infoAdapter.getDataAt(position).getDateTime());
			}
		});
		lvDatesAttendanceInfo.setAdapter(infoAdapter);
	}

	/**
	 * Ignores a null date, for example when the detail button is pressed before any day was
	 * selected. Min, max and chosen dates are passed so the detail screen can browse the same
	 * range.
	 */
	protected void openDetail(Date date) {
		if (date != null) {
			Intent intent = new Intent(this,
					More_AttendanceDetailActivity.class);
			intent.putExtra("extra_key_min_date", dataList.getMinDate());
			intent.putExtra("extra_key_max_date", dataList.getMaxDate());
			intent.putExtra("extra_key_current_date", date);
			startActivity(intent);
		}
	}

	/**
	 * Fills the six counters (morning, afternoon, evening, each in and out) from the first record
	 * for the date. For each slot, a positive abnormal count is shown with "/total" only when the
	 * total is also positive and the user is a head teacher; otherwise the plain label is used.
	 * For example, am_in_abnormal 3 with am_in 40 shows "3" and "/40 迟到" for a head teacher, and
	 * "3" with "人迟到" for others.
	 */
	private void showDaySummary(Date date) {
		List<AttendanceStatData> datas = dataList.getDayData(date);

		this.selectedDate = date;
		// Only head teachers see the total count next to the abnormal count
		boolean isHeadTeacher = ChatManager.getCurrentUser() != null
				&& ChatManager.getCurrentUser().isHeadTeacher();
		// A day with no records resets every counter to zero, so figures from the previously
		// selected day do not remain.
		if (datas == null || datas.size() <= 0) {
			setTextById(R.id.tvAMinLateCount, "0");
			setTextById(R.id.tvAMinLateInfo, "人迟到");
			setTextById(R.id.tvAMoutEarlyCount, "0");
			setTextById(R.id.tvAMoutEarlyInfo, "人早退");
			setTextById(R.id.tvPMinLateCount, "0");
			setTextById(R.id.tvPMinLateInfo, "人迟到");
			setTextById(R.id.tvPMoutEarlyCount, "0");
			setTextById(R.id.tvPMoutEarlyInfo, "人早退");
			setTextById(R.id.tvEVinLateCount, "0");
			setTextById(R.id.tvEVinLateInfo, "人迟到");
			setTextById(R.id.tvEVoutEarlyCount, "0");
			setTextById(R.id.tvEVoutEarlyInfo, "人早退");
			return;
		}
		AttendanceStatData data = datas.get(0);
		if (data.getAm_in_abnormal() > 0) {
			setTextById(R.id.tvAMinLateCount, data.getAm_in_abnormal() + "");
			if (data.getAm_in() <= 0) {
				setTextById(R.id.tvAMinLateInfo, "人迟到");
			} else {
				if (isHeadTeacher) {
					setTextById(R.id.tvAMinLateInfo, "/" + data.getAm_in()
							+ " 迟到");
				} else {
					setTextById(R.id.tvAMinLateInfo, "人迟到");
				}
			}
		} else {
			setTextById(R.id.tvAMinLateCount, "0");
			setTextById(R.id.tvAMinLateInfo, "人迟到");
		}

		if (data.getAm_out_abnormal() > 0) {
			setTextById(R.id.tvAMoutEarlyCount, data.getAm_out_abnormal() + "");
			if (data.getAm_out() <= 0) {
				setTextById(R.id.tvAMoutEarlyInfo, "人早退");
			} else {
				if (isHeadTeacher) {
					setTextById(R.id.tvAMoutEarlyInfo, "/" + data.getAm_out()
							+ " 早退");
				} else {
					setTextById(R.id.tvAMoutEarlyInfo, "人早退");
				}
			}
		} else {
			setTextById(R.id.tvAMoutEarlyCount, "0");
			setTextById(R.id.tvAMoutEarlyInfo, "人早退");
		}

		if (data.getPm_in_abnormal() > 0) {
			setTextById(R.id.tvPMinLateCount, data.getPm_in_abnormal() + "");
			if (data.getPm_in() <= 0) {
				setTextById(R.id.tvPMinLateInfo, "人迟到");
			} else {
				if (isHeadTeacher) {
					setTextById(R.id.tvPMinLateInfo, "/" + data.getPm_in()
							+ " 迟到");
				} else {
					setTextById(R.id.tvPMinLateInfo, "人迟到");
				}
			}
		} else {
			setTextById(R.id.tvPMinLateCount, "0");
			setTextById(R.id.tvPMinLateInfo, "人迟到");
		}

		if (data.getPm_out_abnormal() > 0) {
			setTextById(R.id.tvPMoutEarlyCount, data.getPm_out_abnormal() + "");
			if (data.getPm_out() <= 0) {
				setTextById(R.id.tvPMoutEarlyInfo, "人早退");
			} else {
				if (isHeadTeacher) {
					setTextById(R.id.tvPMoutEarlyInfo, "/" + data.getPm_out()
							+ " 早退");
				} else {
					setTextById(R.id.tvPMoutEarlyInfo, "人早退");
				}
			}
		} else {
			setTextById(R.id.tvPMoutEarlyCount, "0");
			setTextById(R.id.tvPMoutEarlyInfo, "人早退");
		}

		if (data.getEv_in_abnormal() > 0) {
			setTextById(R.id.tvEVinLateCount, data.getEv_in_abnormal() + "");
			if (data.getEv_in() <= 0) {
				setTextById(R.id.tvEVinLateInfo, "人迟到");
			} else {
				if (isHeadTeacher) {
					setTextById(R.id.tvEVinLateInfo, "/" + data.getEv_in()
							+ " 迟到");
				} else {
					setTextById(R.id.tvEVinLateInfo, "人迟到");
				}
			}
		} else {
			setTextById(R.id.tvEVinLateCount, "0");
			setTextById(R.id.tvEVinLateInfo, "人迟到");
		}

		if (data.getEv_out_abnormal() > 0) {
			setTextById(R.id.tvEVoutEarlyCount, data.getEv_out_abnormal() + "");
			if (data.getEv_out() <= 0) {
				setTextById(R.id.tvEVoutEarlyInfo, "人早退");
			} else {
				if (isHeadTeacher) {
					setTextById(R.id.tvEVoutEarlyInfo, "/" + data.getEv_out()
							+ " 早退");
				} else {
					setTextById(R.id.tvEVoutEarlyInfo, "人早退");
				}
			}
		} else {
			setTextById(R.id.tvEVoutEarlyCount, "0");
			setTextById(R.id.tvEVoutEarlyInfo, "人早退");
		}

	}

	/**
	 * Loads one month into the list and its label, then records it as current, but only for a
	 * valid, different index.
	 */
	private void changeMonth(int monthIndex) {
		if (dataList == null || infoAdapter == null) {
			return;
		}
		// Re-selecting the current month is skipped, so repeated switches do not rebuild the list.
		if (monthIndex == currentMonthIndex) {
			return;
		}
		List<Date> months = dataList.getMonthList();
		// With no month list, the list is cleared and the label shows today's month.
		// currentMonthIndex is left unchanged.
		if (months == null) {
			infoAdapter.setData(new ArrayList<AttendanceStatData>());
			setTextById(R.id.tvChangeMonth,
					DateFormat.format("yyyy 年 MM 月", new Date()).toString());
			return;
		}
		// Example: with 3 months and the index at 2, a request for 3 is dropped and the index
		// stays 2.
		if (monthIndex < 0 || monthIndex >= months.size()) {
			return;
		}

		infoAdapter.setData(dataList.getMonthData(months.get(monthIndex)));
		setTextById(R.id.tvChangeMonth,
				DateFormat.format("yyyy 年 MM 月", months.get(monthIndex))
						.toString());
		currentMonthIndex = monthIndex;

	}

	/**
	 * Backs the month list; each row shows a date and the six abnormal counts for that day.
	 */
	private final class AttendanceInfoAdapter extends BaseAdapter {
		private List<AttendanceStatData> items;

		/**
		 * Keeps the given list itself and redraws; a null list gives zero rows.
		 */
		public void setData(List<AttendanceStatData> data) {
			this.items = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int index) {
			return getDataAt(index);
		}

		public AttendanceStatData getDataAt(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int index, View contentView, ViewGroup parent) {
			// Reuses a recycled row view when one is given and inflates a new one only when there
			// is none.
			if (contentView == null) {
				contentView = getLayoutInflater().inflate(
						R.layout.more_attendance_detail_info_item, parent, false);
			}
			AttendanceStatData data = getDataAt(index);

			TextView tv = (TextView) contentView
					.findViewById(R.id.tvAttendanceDate);
			tv.setText(data.getDateTimeStr());

			tv = (TextView) contentView.findViewById(R.id.tvAMIn);
			if (data.getAm_in() <= 0) {
				setCountText(tv, data.getAm_in_abnormal());
			} else {
				setCountText(tv, data.getAm_in_abnormal());
			}

			tv = (TextView) contentView.findViewById(R.id.tvAMOut);
			if (data.getAm_out() <= 0) {
				setCountText(tv, data.getAm_out_abnormal());
			} else {
				setCountText(tv, data.getAm_out_abnormal());
			}

			tv = (TextView) contentView.findViewById(R.id.tvPMIn);
			if (data.getPm_in() <= 0) {
				setCountText(tv, data.getPm_in_abnormal());
			} else {
				setCountText(tv, data.getPm_in_abnormal());
			}

			tv = (TextView) contentView.findViewById(R.id.tvPMOut);
			if (data.getPm_out() <= 0) {
				setCountText(tv, data.getPm_out_abnormal());
			} else {
				setCountText(tv, data.getPm_out_abnormal());
			}

			tv = (TextView) contentView.findViewById(R.id.tvEVIn);
			if (data.getEv_in() <= 0) {
				setCountText(tv, data.getEv_in_abnormal());
			} else {
				setCountText(tv, data.getEv_in_abnormal());
			}

			tv = (TextView) contentView.findViewById(R.id.tvEVOut);
			if (data.getEv_out() <= 0) {
				setCountText(tv, data.getEv_out_abnormal());
			} else {
				setCountText(tv, data.getEv_out_abnormal());
			}
			return contentView;
		}

		/**
		 * Turns the count into text, showing zero as "0".
		 */
		private void setCountText(TextView tv, int count) {
			tv.setText(count + "");
		}

	}

}
