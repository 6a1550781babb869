/*
 * Compares a list of exam results passed in the intent: a list shows one bar per exam and a grid
 * shows the subjects. The radio group picks whether the bars show score, class rank or grade rank.
 * Both adapters read the shared scoreTable, and the list rereads the checked radio id each time a
 * row is drawn. Tapping another subject makes it the table's selected subject and redraws both
 * views. The activity closes at once when the extra is null or empty.
 */
package com.welneren.project_jsnh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.welneren.project_jsnh.view.ExamResultProgressBar;

import java.util.List;

public class More_ResultsCompareActivity extends BaseActivity {
	
	protected RadioGroup compareTypeGroup;
	protected ExamResultAdapter resultAdapter;
	protected SubjectAdapter subjectAdapter;
	private ListView resultList;
	private GridView subjectGrid;
	protected ExamScoreTable scoreTable;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<com.welneren.project_jsnh.entity.ExamResult> compareResults = (List<com.welneren.project_jsnh.entity.ExamResult>) getIntent().getSerializableExtra("extra_key_compare_resuls");
		if (compareResults == null || compareResults.size()==0) {
			finish();
			return;
		}
		// The table must exist before SubjectAdapter is constructed, because that adapter's field
		// initializer reads scoreTable.getSubjects().
		scoreTable = new ExamScoreTable(compareResults);
		setContentView(R.layout.activity_more_results_compare);
		
		compareTypeGroup = (RadioGroup) findViewById(R.id.rgCompareType);
		// The null check matters because check() below fires this listener before resultAdapter is
		// created; later changes just redraw the rows, which reread the checked id.
		compareTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (resultAdapter != null) {
				resultAdapter.notifyDataSetChanged();
			}
		}});
		compareTypeGroup.check(R.id.rbCompareScore);
		
		resultList = (ListView) findViewById(R.id.lvCompareResultsList);
		resultAdapter = new ExamResultAdapter();
		resultList.setAdapter(resultAdapter);
		
		subjectGrid = (GridView) findViewById(R.id.gvCompareSubjects);
		subjectAdapter = new SubjectAdapter(); 
		subjectGrid.setAdapter(subjectAdapter);
		subjectGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Subject current = scoreTable.getSelectedSubject();
			Subject selected = subjectAdapter.getSubject(position);
			// Tapping the subject that is already selected does nothing; otherwise the selection
			// moves and the summary flags follow it.
			if (current.getId() != selected.getId()) {
				scoreTable.setSelectedId(selected.getId());
				// These flags drive the checked state each grid cell shows in
				// SubjectAdapter.getView.
				current.summary = false;
				selected.summary = true;
				subjectAdapter.notifyDataSetChanged();
				resultAdapter.notifyDataSetChanged();
			}
		}});
		// Runs only after both adapters are attached to their views.
		scoreTable.refresh();
	}

	final class ExamResultAdapter extends BaseAdapter {
		@Override public int getCount() {return scoreTable.size();}
		@Override public Object getItem(int position) {return scoreTable.get(position);}
		@Override public long getItemId(int position) {return 0;}
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(More_ResultsCompareActivity.this).inflate(R.layout.more_resultslist_compare_item, null);
			}
			SubjectScoreSummary summary = scoreTable.get(position);
			
			setTextInView(convertView, R.id.tvExamName, summary.getExamName());
			// If no radio id matches, the bar is drawn with 0 of 0 and an empty label.
			int maxValue = 0;
			int value = 0;
			String label = "";
			if (compareTypeGroup.getCheckedRadioButtonId() == R.id.rbCompareScore) {
				maxValue = scoreTable.getMaxScore();
				value = summary.getScoreValue();
				label = summary.getScoreText();
			} else if (compareTypeGroup.getCheckedRadioButtonId() == R.id.rbCompareClazzrank) {
				maxValue = scoreTable.getMaxClassRank();
				value = summary.getClassRank();
				label = summary.getClassRank() + "";
			} else if (compareTypeGroup.getCheckedRadioButtonId() == R.id.rbCompareGraderank) {
				maxValue = scoreTable.getMaxGradeRank();
				value = summary.getGradeRank();
				label = summary.getGradeRank() + "";
			}
			ExamResultProgressBar bar = (ExamResultProgressBar) convertView.findViewById(R.id.pbScoreOrRank);
			// The maximum comes from the whole table and the value from this exam, so every row
			// shares one scale; with a maximum of 600, a score of 450 sets the bar to 450 of 600.
			bar.setMax(maxValue);
			bar.setProgress(value);
			bar.setLabel(label, 12, R.color.textblack);
			return convertView;
		}
	}
	
	final class SubjectAdapter extends BaseAdapter {
		/**
		 * Read once when the adapter is built, which is why scoreTable must be set before this
		 * class is instantiated.
		 */
		private Subject[] subjects = scoreTable.getSubjects();
		@Override public int getCount() {return subjects.length;}
		@Override public Object getItem(int position) {return subjects[position];}
		public Subject getSubject(int index) {return subjects[index];}
		@Override public long getItemId(int position) {return 0;}
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(More_ResultsCompareActivity.this).inflate(R.layout.more_resultslist_compare_subject, null);
			}
			Subject subject = subjects[position];
			// A null entry leaves the cell as inflated or as recycled from another position.
			if (subject != null) {
				CheckedTextView ctvSubject = (CheckedTextView) convertView.findViewById(R.id.ctvSubject);
				ctvSubject.setText(subject.getName());
				ctvSubject.setChecked(subject.summary);
			}
			return convertView;
		}
	}

	@Override
	public void things(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		}
	}
}
