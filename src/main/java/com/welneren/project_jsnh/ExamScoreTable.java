/*
 * Builds one SubjectScoreSummary for each exam result and stores them as the list's own elements.
 * It also collects the subjects those summaries mention into an insertion-ordered map keyed by
 * subject id. Subjects with positive ids are gathered first and negative ids afterwards, so
 * getSubjects lists them in that order. Selecting an id also recomputes the score and rank maxima
 * over all summaries, and refresh repeats that for the current id.
 */
package com.welneren.project_jsnh;

import com.welneren.project_jsnh.entity.ExamResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ExamScoreTable extends ArrayList<SubjectScoreSummary> {
    /**
     * Putting an id that is already present keeps its first position and only replaces the Subject
     * object.
     */
    private LinkedHashMap<Integer, Subject> subjectsById = new LinkedHashMap<Integer, Subject>();
    private int selectedId;
    private int maxScore;
    private int maxClassRank;
    private int maxGradeRank;

    public final Subject[] getSubjects() {
        Subject[] subjects = new Subject[subjectsById.values().size()];
        subjectsById.values().toArray(subjects);
        return subjects;
    }

    public final Subject getSelectedSubject() {
        return this.subjectsById.get(this.selectedId);
    }

    public final int getMaxScore() {
        return maxScore;
    }

    public final int getMaxClassRank() {
        return maxClassRank;
    }

    public final int getMaxGradeRank() {
        return maxGradeRank;
    }

    public final int getSelectedId() {
        return selectedId;
    }

    public final void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
        // The maxima start at 1, so an empty table reports 1 for each of them rather than 0.
        maxScore = maxClassRank = maxGradeRank = 1;
        for (SubjectScoreSummary summary : this) {
            this.maxScore = Math.max(summary.getScoreValue(), maxScore);
            this.maxClassRank = Math.max(summary.getClassRank(), maxClassRank);
            this.maxGradeRank = Math.max(summary.getGradeRank(), maxGradeRank);
        }
    }

    public ExamScoreTable(List<ExamResult> examResults) {
        for (ExamResult examResult : examResults) {
            SubjectScoreSummary subjectScoreSummary = new SubjectScoreSummary(this, examResult);
            for (Map.Entry<Integer, ExamResult.SubjectResult> kvp : subjectScoreSummary.getSubjectResults().entrySet()) {
                // Id 0 is skipped here and in the second pass, so it never becomes a subject.
                if (kvp.getKey() > 0) {
                    subjectsById.put(kvp.getKey(), new Subject(kvp.getKey(), (kvp.getValue()).getSubjectName()));
                }
            }
            add(subjectScoreSummary);
        }
        for (SubjectScoreSummary summary : this) {
            for (Map.Entry<Integer, ExamResult.SubjectResult> kvp : summary.getSubjectResults().entrySet()) {
                if (kvp.getKey()<0) {
                    subjectsById.put(kvp.getKey(), new Subject(kvp.getKey(), (kvp.getValue()).getSubjectName()));
                }
            }
        }
        // Id -1 is the initial selection, and its subject, if there is one, is flagged as the
        // summary.
        setSelectedId(-1);
        if (this.subjectsById.containsKey(this.selectedId)) {
            this.subjectsById.get(this.selectedId).summary = true;
        }
    }

    public final void refresh() {
        setSelectedId(this.selectedId);
    }
}
