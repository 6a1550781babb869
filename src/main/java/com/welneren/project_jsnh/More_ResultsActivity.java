/*
 * Loads the user's exam results, lists them and shows one exam in detail, with optional comparison
 * of several exams. onCreate posts to the exam List endpoint, parses each JSON entry into an
 * ExamResult and hands the list to ExamResultAdapter, which sorts it newest first. Flipper child 0
 * is the list and child 1 the detail page. On the detail page SubjectResultAdapter shows the
 * subjects, and flings or the next/previous buttons move currentIndex through the sorted list. In
 * compare mode each row gets a checkbox; confirming with two or more checked sends them to
 * More_ResultsCompareActivity. Back unwinds in steps: detail to list, then compare mode off, then
 * finish.
 */
package com.welneren.project_jsnh;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.loopj.android.http.RequestParams;
import com.welneren.app.ChatManager;
import com.welneren.app.TextFailureJsonHandler;
import com.welneren.project_jsnh.entity.ExamResult;
import com.welneren.project_jsnh.entity.ExamResult.SubjectResult;
import com.welneren.util.ApiUrls;
import com.pt.loadimage.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class More_ResultsActivity extends BaseActivity {
	private ListView resultList;
	/* 成绩对比模式标志 */
	protected boolean compareMode;
	ViewFlipper flipper;
	/* 科目成绩list */
	ListView subjectList;
	/* 当前显示的成绩在resultAdapter的索引 */
	private int currentIndex;
	protected SubjectResultAdapter subjectAdapter;
	protected ExamResultAdapter resultAdapter;
	protected TextView compareButton;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_results);
		compareButton = (TextView) findViewById(R.id.btnCompare);
		resultList = (ListView) findViewById(R.id.lvResultsList);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> listView, View view, int index, long id) {
				// 非对比模式，点击查看成绩详情
				if (!compareMode) {
					// The index is the adapter position, so it follows the sorted order; the
					// detail is filled before the page flips.
					showResult(index);
					flipper.setDisplayedChild(1);
					setTextById(R.id.tvTitle, "成绩单");
					// The compare button is hidden on the detail page and shown again by
					// onBackPressed.
					setViewVisible(R.id.btnCompare, false);
				}
			}
		});
		resultList.setAdapter(resultAdapter = new ExamResultAdapter());

		flipper = (ViewFlipper) findViewById(R.id.vfResultsList);

		subjectList = (ListView) findViewById(R.id.lvResultsExamList);
		final GestureDetector gestureDetector = new GestureDetector(subjectList.getContext(), new GestureDetector.SimpleOnGestureListener() {
			final int distanceThresholdInPx = 100;
			final int velocityThresholdInPx = 200;

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only flings with under 100 px vertical drift count. A leftward move over 100 px
				// at more than 200 px/s shows the next exam, a rightward one the previous. For
				// example, x from 400 to 250 with dy 30 and velocityX -900 calls showNext.
				if (Math.abs(e1.getY() - e2.getY()) < distanceThresholdInPx) {
					if (e1.getX() - e2.getX() > distanceThresholdInPx && Math.abs(velocityX) > velocityThresholdInPx) {
						showNext();
					} else if (e2.getX() - e1.getX() > distanceThresholdInPx && Math.abs(velocityX) > velocityThresholdInPx) {
						showPrevious();
					}
					return true;
				} else {
					// Returning false leaves the touch to the ListView, so vertical scrolling
					// still works.
					return false;
				}
			}
		});
		subjectList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch goes through the detector first; the list handles it only when the
				// detector returns false.
				return gestureDetector.onTouchEvent(event);
			}
		});
		subjectList.setAdapter(subjectAdapter = new SubjectResultAdapter());

		// The progress dialog is dismissed in both the success and failure callbacks.
		ToastUtil.showProgress(this, "加载成绩中...");
		RequestParams params = new RequestParams();
		ChatManager.postAuthenticated(ApiUrls.examApiUrl + "List", params, new TextFailureJsonHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				try {
					ToastUtil.dismissProgress();
					// Success needs result 0 and a results array; otherwise the server message,
					// when non-empty, is appended to the alert.
					if (json.has("result") && json.getInt("result") == 0 && json.has("results")) {
						JSONArray results = json.getJSONArray("results");
						ArrayList<ExamResult> rs = new ArrayList<ExamResult>();
						for (int i = 0; i < results.length(); i++) {
							ExamResult result = new ExamResult();
							result.unformatFrom(results.getJSONObject(i));
							rs.add(result);
						}
						resultAdapter.setResults(rs);
					} else {
						String mes = json.optString("message");
						mes = TextUtils.isEmpty(mes) ? "加载失败!" : "加载失败!"+mes;
						ToastUtil.showAlert(More_ResultsActivity.this, mes, "成绩");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showAlert(More_ResultsActivity.this, "加载失败!", "成绩");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
				// The failure text from the server is appended when present.
				super.onFailure(statusCode, headers, content, error);
				ToastUtil.dismissProgress();
				ToastUtil.showAlert(More_ResultsActivity.this, "加载失败，" + (content == null ? "" : content), "成绩");
			}
		});
	}

	public void onBackPressed() {
		if (flipper.getDisplayedChild() == 1) {
			flipper.setDisplayedChild(0);
			setTextById(R.id.tvTitle, "成绩");
			setViewVisible(R.id.btnCompare, true);
		} else if (compareMode) {
			compareMode = false;
			// Selections are cleared so the next comparison starts empty, and the refresh hides
			// the checkboxes.
			resultAdapter.clearCompareSelection();
			resultAdapter.notifyDataSetChanged();
			compareButton.setText("对比");
			compareButton.setBackgroundResource(R.drawable.edit_btn);
		} else
			super.onBackPressed();
	}

	public void things(View view) {
		switch (view.getId()) {
		default:
			return;
		case R.id.btnBack:
			onBackPressed();
			return;
		case R.id.btnCompare:
			if (compareMode) {
				List<ExamResult> examResults = resultAdapter.getCompareSelected();
				// A comparison needs at least two checked exams.
				if (examResults.size() > 1) {
					Intent intent = new Intent(this, More_ResultsCompareActivity.class);
					// The cast holds because getCompareSelected returns an ArrayList.
					intent.putExtra("extra_key_compare_resuls", (Serializable) examResults);
					startActivity(intent);
					// Leaves compare mode and clears the selection after the compare page is
					// started.
					onBackPressed();
				} else
					ToastUtil.showToast("无效对比！");
			} else if (resultAdapter.getCount() > 1) {
				compareMode = true;
				compareButton.setBackgroundResource(R.drawable.baocun_btn);
				resultAdapter.notifyDataSetChanged();
				compareButton.setText("确定");
			} else
				ToastUtil.showToast("无效对比！");
			return;
		case R.id.btnMoveNext:
			showNext();
			return;
		case R.id.btnMovePrevious:
			showPrevious();
			return;
		}
	}

	final class ExamResultAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
		private List<ExamResult> results;

		private ExamResultAdapter() {
		}

		/**
		 * Sorts the given list in place by comparing time strings as text, reversed, so the
		 * largest time string comes first.
		 */
		public final void setResults(List<ExamResult> results) {
			this.results = results;
			Collections.sort(this.results, new Comparator<ExamResult>() {
				@Override
				public int compare(ExamResult r1, ExamResult r2) {
					// 按时间从新到旧排列
					return -r1.getTime().compareTo(r2.getTime());
				}
			});
			notifyDataSetChanged();
		}

		public final void clearCompareSelection() {
			for (ExamResult result : results)
				result.setCompareSelected(false);
		}

		public final List<ExamResult> getCompareSelected() {
			List<ExamResult> selected = new ArrayList<ExamResult>();
			for (ExamResult result : results)
				if (result.isCompareSelected())
					selected.add(result);
			return selected;
		}

		public final int getCount() {
			return results != null ? results.size() : 0;
		}

		public final ExamResult getResult(int position) {
			// A position at or past the end gives null rather than an exception.
			return (position < getCount()) ? results.get(position) : null;
		}

		public Object getItem(int position) {
			return getResult(position);
		}

		public final long getItemId(int position) {
			ExamResult result = getResult(position);
			// An id of 0 stands for a missing result.
			return (result != null) ? result.getid() : 0l;
		}

		public final View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every branch below resets the file link's and the
			// checkbox's visibility so that stale state does not carry over.
			if (convertView == null)
				convertView = LayoutInflater.from(More_ResultsActivity.this).inflate(R.layout.more_resultslist_item_layout, null);
			ExamResult result = getResult(position);
			if (result != null) {
				setTextInView(convertView, R.id.tvExamNameForItem, result.getName());
				setTextInView(convertView, R.id.tvExamTimeForItem, result.getTime());
				setTextInView(convertView, R.id.tvSubjectsForItem, result.getSubjectsString());
				// A positive file id shows a link to the file API; LinkMovementMethod makes it
				// tappable.
				if (result.getFileid() > 0) {
					TextView tvFile = (TextView)convertView.findViewById(R.id.tvFileIdForItem);
					tvFile.setVisibility(View.VISIBLE);
					tvFile.setText(Html.fromHtml("<a href=\"" + ApiUrls.fileApiUrl + "Get?id=" + result.getFileid() + "\">pdf文件下载</a>"));
					tvFile.setMovementMethod(LinkMovementMethod.getInstance());
				} else
					convertView.findViewById(R.id.tvFileIdForItem).setVisibility(View.GONE);
				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cbAddCompare);
				if (compareMode) {
					// The tag is set before setChecked, so if a recycled box's listener fires, it
					// writes this result's own value back.
					checkBox.setTag(position);
					checkBox.setChecked(result.isCompareSelected());
					checkBox.setOnCheckedChangeListener(this);
					checkBox.setVisibility(View.VISIBLE);
				} else
					checkBox.setVisibility(View.GONE);
			}
			return convertView;
		}

		public final void onCheckedChanged(CompoundButton checkBox, boolean selected) {
			// The tag carries the row position, which lets one listener serve every checkbox.
			ExamResult result = getResult((Integer) checkBox.getTag());
			if (result != null)
				result.setCompareSelected(selected);
		}
	}
	/**
	 * currentIndex is stored first so that showNext and showPrevious step from this exam.
	 */
	protected final void showResult(int index) {
		currentIndex = index;
		ExamResult result = resultAdapter.getResult(index);
		setTextById(R.id.tvExamName, result.getName());
		setTextById(R.id.tvExamTime, result.getTime());
		setTextById(R.id.tvTotalScore, result.gettotalScore());
		setTextById(R.id.tvClazzrank, result.gettotalClazzrank() + "");
		setTextById(R.id.tvGraderank, result.gettotalGraderank() + "");
		subjectAdapter.setSubjectResults(result.getSubjectResults());
	}

	protected final void showPrevious() {
		// Clamped at 0, so at the first exam nothing changes.
		int previousIndex = Math.max(currentIndex - 1, 0);
		if (previousIndex != currentIndex)
			showResult(previousIndex);
	}

	protected final void showNext() {
		// Clamped at the last index: with 5 results and currentIndex 4, min(5, 4) is 4, so nothing
		// reloads.
		int nextIndex = Math.min(currentIndex + 1, resultAdapter.getCount() - 1);
		if (nextIndex != currentIndex)
			showResult(nextIndex);
	}

	private final class SubjectResultAdapter extends BaseAdapter {
		private List<SubjectResult> subjectResults;

		private SubjectResultAdapter() {
		}

		public final void setSubjectResults(List<SubjectResult> subjectResults) {
			this.subjectResults = subjectResults;
			notifyDataSetChanged();
		}

		public final int getCount() {
			return subjectResults != null ? subjectResults.size() : 0;
		}

		private final SubjectResult getSubjectResult(int position) {
			return (position < getCount()) ? subjectResults.get(position) : null;
		}

		public Object getItem(int position) {
			return getSubjectResult(position);
		}

		public final long getItemId(int position) {
			return 0;
		}

		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(More_ResultsActivity.this).inflate(R.layout.more_resultslist_single_exam_item, null);
			}
			SubjectResult subjectResult = getSubjectResult(position);
			if (subjectResult != null) {
				// Odd rows get the stripe colour and even rows white, which gives alternating
				// bands.
				convertView.setBackgroundColor((position % 2 == 1) ? convertView.getResources().getColor(R.color.result_single_subject_color1) : Color.WHITE);
				setTextInView(convertView, R.id.tvExamSubject, subjectResult.getSubjectName());
				setTextInView(convertView, R.id.tvExamSubjectScore, subjectResult.getsubjectScore());
				setTextInView(convertView, R.id.tvExamClazzrank, subjectResult.getsubjectClazzrank() + "");
				setTextInView(convertView, R.id.tvExamGraderank, subjectResult.getsubjectGraderank() + "");
			}
			return convertView;
		}
	}
}
