/*
 * Builds a lookup of one exam's subject results and answers score and rank queries for whichever
 * entry the ExamScoreTable currently reports as selected. The constructor fills the map once. Each
 * getter then asks the table for its selected id and reads that entry, so answers follow the
 * selection without rebuilding anything. A selection that matches no key yields empty text or
 * zero.
 */
package com.welneren.project_jsnh;

import android.text.TextUtils;

import com.welneren.project_jsnh.entity.ExamResult;
import com.welneren.project_jsnh.entity.ExamResult.SubjectResult;

import java.util.LinkedHashMap;

/**
 * 考试成绩汇总，按所选科目取值
 */
final class SubjectScoreSummary {

	private  ExamScoreTable subjectSelector;
	
	/**
	 * 所有科目成绩列表.<br/>
	 * 科目key: 科目名称对应的HashCode.
	 */
	private LinkedHashMap<Integer, SubjectResult> subjectResults;

	private ExamResult examResult;
	
	public SubjectScoreSummary(ExamScoreTable scoreTable,
			ExamResult examResult) {
		super();
		this.examResult = examResult;
		this.subjectSelector = scoreTable;
		subjectResults = new LinkedHashMap<Integer, ExamResult.SubjectResult>();
		// With no subject results the map stays empty and the three aggregate entries are not
		// added either, so every getter returns empty text or 0.
		if (examResult.getSubjectResults() == null || examResult.getSubjectResults().size() <= 0){
			return;
		}
		for(int i=0;i<examResult.getSubjectResults().size();i++){
			subjectResults.put(examResult.getSubjectResults().get(i).getSubjectName().hashCode(), examResult.getSubjectResults().get(i));
		}
		
		// Aggregate entries use the keys -1, -2 and -3 alongside the name-hash keys, and a
		// selected id must equal one of these keys to be found.
		SubjectResult totalResult = new SubjectResult();
		totalResult.setSubjectName("总分");
		totalResult.setsubjectScore(examResult.gettotalScore());
		totalResult.setsubjectClazzrank(examResult.gettotalClazzrank());
		totalResult.setsubjectGraderank(examResult.gettotalGraderank());
		subjectResults.put(-1, totalResult);
		
		SubjectResult liberalResult = new SubjectResult();
		liberalResult.setSubjectName("文综");
		liberalResult.setsubjectScore(examResult.getliberalScore());
		liberalResult.setsubjectClazzrank(examResult.getliberalClazzrank());
		liberalResult.setsubjectGraderank(examResult.getliberalGraderank());
		subjectResults.put(-2, liberalResult);
		
		
		
		SubjectResult scienceResult = new SubjectResult();
		scienceResult.setSubjectName("理综");
		scienceResult.setsubjectScore(examResult.getscienceScore());
		scienceResult.setsubjectClazzrank(examResult.getscienceClazzrank());
		scienceResult.setsubjectGraderank(examResult.getscienceGraderank());
		subjectResults.put(-3, scienceResult);
		
	}

	public String getExamName() {
		return examResult.getName();
	}

	private SubjectResult getCurrentSubjectResult() {
		return subjectResults.get(subjectSelector.getSelectedId());
	}

	public String getScoreText() {
		String text = "";
		
		if(getCurrentSubjectResult() != null){
			text = getCurrentSubjectResult().getsubjectScore();
			// The suffix is added only for numeric exams with a non-empty score, e.g. "95" becomes
			// "95分"; other exams show the stored text as is.
			if(examResult.isNumber() && !TextUtils.isEmpty(text)){
				text = text + "分";
			}
		}
		
		return text;
	}

	public int getScoreValue() {
		if(getCurrentSubjectResult() == null) return 0;
		// A score that doesn't parse as an int, such as a letter grade or an empty string, gives
		// 0, the same as no selection.
		try {
			return Integer.parseInt(getCurrentSubjectResult().getsubjectScore());
		} catch (Exception e) {
			// 不是数字
		}
		return 0;
	}

	public int getClassRank() {
		return getCurrentSubjectResult() != null ? getCurrentSubjectResult().getsubjectClazzrank() : 0;
	}

	public int getGradeRank() {
		return getCurrentSubjectResult() != null ? getCurrentSubjectResult().getsubjectGraderank() : 0;
	}

	public LinkedHashMap<Integer, SubjectResult> getSubjectResults() {
		return subjectResults;
	}
	
}
