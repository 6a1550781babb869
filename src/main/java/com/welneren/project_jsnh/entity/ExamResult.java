/*
 * Holds one exam's results: the total, liberal-arts and science scores with their grade and class
 * ranks, plus a list of per-subject results. unformatFrom fills an instance from a JSON object. It
 * reads flat keys and the nested totalscore, liberalscore and sciencescore objects, then appends
 * one SubjectResult per entry of the subjects array. copyFrom and the copy constructor duplicate
 * another instance, building new SubjectResult objects for its subjects. Scores are kept as
 * strings: gettotalScoreNumber converts the total for numeric use, and getSubjectsString joins the
 * subject names for display.
 */
package com.welneren.project_jsnh.entity;

import com.welneren.chat.entity.IJsonFormater;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamResult implements IJsonFormater,Serializable {
    
    private static final long serialVersionUID = 5306577010320142560L;
    
    //定义成员变量
    private int m_id;
    // 文科成绩年级排名
    private int m_liberalGraderank;
    // 文科成绩班级排名
    private int m_liberalClazzrank;
    // 文科成绩分数
    private String m_liberalScore;
    private int m_fileid;
    // 理科成绩分数
    private String m_scienceScore;
    // 理科成绩年级排名
    private int m_scienceGraderank;
    // 理科成绩班级排名
    private int m_scienceClazzrank;
    // 考试名称
    private String m_name;
    // 考试时间
    private String m_time;
    //是否是数字
    private boolean m_isnumber;
    // 考试时所在分组名
    private String m_groups;
    // 总成绩
    private String m_totalScore;
    // 总成绩年级排名
    private int m_totalGraderank;
    // 总成绩班级排名
    private int m_totalClazzrank;
    // 科目成绩
    private ArrayList<SubjectResult> m_lstSubjectResults = new ArrayList<SubjectResult>();

    public int getid(){
        return m_id;
    }
    public void setid(int value){
        this.m_id = value;
    }

    public int getliberalGraderank(){
        return m_liberalGraderank;
    }
    public void setliberalGraderank(int value){
        this.m_liberalGraderank = value;
    }

    public int getliberalClazzrank(){
        return m_liberalClazzrank;
    }
    public void setliberalClazzrank(int value){
        this.m_liberalClazzrank = value;
    }

    public void setFileid(int value){
        this.m_fileid = value;
    }

    public int getFileid(){
        return m_fileid;
    }

    public String getscienceScore(){
        return m_scienceScore;
    }
    public void setscienceScore(String value){
        this.m_scienceScore = value;
    }

    public int getscienceGraderank(){
        return m_scienceGraderank;
    }
    public void setscienceGraderank(int value){
        this.m_scienceGraderank = value;
    }

    public int getscienceClazzrank(){
        return m_scienceClazzrank;
    }
    public void setscienceClazzrank(int value){
        this.m_scienceClazzrank = value;
    }

    public String getName(){
        return m_name;
    }
    public void setName(String value){
        this.m_name = value;
    }

    public String getTime(){
        return m_time;
    }
    public void setTime(String value){
        this.m_time = value;
    }
    
    public boolean isNumber(){
        return m_isnumber;
    }
	public void setIsNumber(boolean m_isnumber) {
		this.m_isnumber = m_isnumber;
	}
    public String getGroups(){
        return m_groups;
    }
    public void setGroups(String value){
        this.m_groups = value;
    }
    public String gettotalScore(){
        return m_totalScore;
    }
    /**
     * Parses the stored total as an int and swallows any exception from parseInt, so a null or
     * non-integer total yields 0. For example "620" gives 620, while "620.5" or "" gives 0. A
     * result of 0 therefore cannot be told apart from an unreadable total.
     */
    public int gettotalScoreNumber(){
        int ret = 0;
        try{
            ret = Integer.parseInt(m_totalScore);
        }catch(Exception e){}
        
        return ret;
    }
    public void settotalScore(String value){
        this.m_totalScore = value;
    }

    public int gettotalGraderank(){
        return m_totalGraderank;
    }
    public void settotalGraderank(int value){
        this.m_totalGraderank = value;
    }

    public int gettotalClazzrank(){
        return m_totalClazzrank;
    }
    public void settotalClazzrank(int value){
        this.m_totalClazzrank = value;
    }

    public String getliberalScore(){
        return m_liberalScore;
    }
    public void setliberalScore(String value){
        this.m_liberalScore = value;
    }

   
    /**
     * Returns the live list rather than a copy, so anything added or removed through it changes
     * this object.
     */
    public ArrayList<SubjectResult> getSubjectResults(){
        return m_lstSubjectResults;
    }
    
	/**
	 * Never read from JSON; it changes only through setCompareSelected. As a non-transient field
	 * it is serialized along with the rest of the object.
	 */
	private boolean m_bCompareSelected;
	public boolean isCompareSelected() {
		return m_bCompareSelected;
	}
	public void setCompareSelected(boolean m_bSelected) {
		this.m_bCompareSelected = m_bSelected;
	}
	
    public ExamResult() {
        super();
        
    }
    
    /**
     * The boolean from unformatFrom is ignored. If the JSON is malformed, the instance keeps the
     * fields read before the error and leaves the rest at their defaults.
     */
    public ExamResult(JSONObject obj) {
        super();
        unformatFrom(obj);
    }

    public ExamResult(ExamResult value) {
        super();
        copyFrom(value);
    }
    
    /**
     * Copies the id, score, rank, name, time, group and file fields by assignment, and appends a
     * new SubjectResult for each source subject to this list. Calling it on an instance that
     * already has subjects adds to them rather than replacing them. It returns false only when an
     * exception is thrown; for example, a null value fails on the first assignment and changes
     * nothing.
     */
    public boolean copyFrom(ExamResult value) {
        boolean bSuccess = false;
        try{
            m_id = value.m_id;
            
            m_liberalGraderank = value.m_liberalGraderank;
            
            m_liberalClazzrank = value.m_liberalClazzrank;
            
            m_scienceScore = value.m_scienceScore;
            
            m_scienceGraderank = value.m_scienceGraderank;
            
            m_scienceClazzrank = value.m_scienceClazzrank;
            
            m_name = value.m_name;
            
            m_time = value.m_time;
            
            m_isnumber = value.m_isnumber;
            
            m_groups = value.m_groups;
            
            m_totalScore = value.m_totalScore;
            
            m_totalGraderank = value.m_totalGraderank;
            
            m_totalClazzrank = value.m_totalClazzrank;
            
            m_liberalScore = value.m_liberalScore;
            
            m_fileid = value.m_fileid;
            
            // An empty or null source list skips the loop and leaves this instance's subjects as
            // they are.
            if (value.m_lstSubjectResults != null && value.m_lstSubjectResults.size() > 0) {
	            for (SubjectResult client : value.m_lstSubjectResults) {
	                m_lstSubjectResults.add(new SubjectResult(client));
	            }
            }
            
            bSuccess = true;
        }catch(Exception ex){
            
        }

        return bSuccess;
    }
    
    public JSONObject GetJsonObject() {
        
        JSONObject job = new JSONObject();
        formatTo(job);
        return job;
    }

	@Override
	public boolean formatTo(JSONObject obj) {
		
		boolean bSuccess = true;
		
		return bSuccess;
	}

	/**
	 * Only keys present in obj overwrite fields, and absent keys keep their current values.
	 * Subjects are appended to the existing list, so parsing twice into one instance doubles them.
	 * On a JSONException it prints the stack trace and returns false, and the fields read before
	 * the failure stay set.
	 */
	@Override
	public boolean unformatFrom(JSONObject obj) {
		
		boolean bSuccess = false;
        try{
            if(obj.has("id"))    m_id = obj.getInt("id");
            if(obj.has("name"))    m_name = obj.getString("name");
            if(obj.has("time"))    m_time = obj.getString("time");
            if(obj.has("isnumber"))    m_isnumber = obj.getBoolean("isnumber");
            if(obj.has("groups"))    m_groups = obj.getString("groups");
            if(obj.has("fileid"))    m_fileid = obj.getInt("fileid");
            // The total block uses optString and optInt, so a rank that cannot be read as a number
            // becomes 0 and the parse goes on. The liberalscore and sciencescore blocks use
            // getString and getInt, which throw and end the whole parse.
            if(obj.has("totalscore")) {
                JSONObject totalscoreObj = obj.getJSONObject("totalscore");  
                if(totalscoreObj.has("score"))    m_totalScore = totalscoreObj.optString("score");
                if(totalscoreObj.has("graderank"))    m_totalGraderank = totalscoreObj.optInt("graderank");
                if(totalscoreObj.has("clazzrank"))    m_totalClazzrank = totalscoreObj.optInt("clazzrank");
            }
            if(obj.has("liberalscore")) {
                JSONObject liberalscoreObj = obj.getJSONObject("liberalscore");  
                if(liberalscoreObj.has("score"))    m_liberalScore = liberalscoreObj.getString("score");
                if(liberalscoreObj.has("graderank"))    m_liberalGraderank = liberalscoreObj.getInt("graderank");
                if(liberalscoreObj.has("clazzrank"))    m_liberalClazzrank = liberalscoreObj.getInt("clazzrank");
            }
            if(obj.has("sciencescore")) {
                JSONObject sciencescoreObj = obj.getJSONObject("sciencescore");  
                if(sciencescoreObj.has("score"))    m_scienceScore = sciencescoreObj.getString("score");
                if(sciencescoreObj.has("graderank"))    m_scienceGraderank = sciencescoreObj.getInt("graderank");
                if(sciencescoreObj.has("clazzrank"))    m_scienceClazzrank = sciencescoreObj.getInt("clazzrank");
            }
            if(obj.has("subjects")) {
                JSONArray subjectsObj = obj.getJSONArray("subjects");
                if(subjectsObj != null){
                    // The boolean from SubjectResult.unformatFrom is ignored, so an entry with a
                    // bad field is still added with the fields read before it. An element that is
                    // not a JSON object makes getJSONObject throw; the parse then ends, and the
                    // subjects already added stay in the list.
                    for(int i=0;i<subjectsObj.length();i++){
                    	SubjectResult item = new SubjectResult();
                        item.unformatFrom(subjectsObj.getJSONObject(i));
                        m_lstSubjectResults.add(item);
                    }
                }
            }
            
            bSuccess = true;
        }catch(JSONException ex){
            ex.printStackTrace();
        }
        return bSuccess;
	}
	
	/**
	 * One subject's name, score string, and grade and class ranks. It is Serializable so it can
	 * travel inside a serialized ExamResult.
	 */
	public static class SubjectResult implements Serializable
    {
        private static final long serialVersionUID = -9129936978739135697L;
        //科目名称
        private String m_subjectName;
        // 科目成绩
        private String m_subjectScore;
        //科目成绩年级排名
        private int m_subjectGraderank;
        //科目成绩班级排名
        private int m_subjectClazzrank;
        
        public SubjectResult()
        {
            super();
        }
        
        /**
         * Copies all four fields. The strings are shared by reference, which is harmless because
         * Java strings are immutable.
         */
        public SubjectResult(SubjectResult value) {
            
            m_subjectName = value.m_subjectName;
            
            m_subjectScore = value.m_subjectScore;
            
            m_subjectGraderank = value.m_subjectGraderank;
            
            m_subjectClazzrank = value.m_subjectClazzrank;
            
        }
        
        public String getSubjectName(){
            return m_subjectName;
        }
        public void setSubjectName(String value){
            this.m_subjectName = value;
        }

        public String getsubjectScore(){
            return m_subjectScore;
        }
        public void setsubjectScore(String value){
            this.m_subjectScore = value;
        }

        public int getsubjectGraderank(){
            return m_subjectGraderank;
        }
        public void setsubjectGraderank(int value){
            this.m_subjectGraderank = value;
        }

        public int getsubjectClazzrank(){
            return m_subjectClazzrank;
        }
        public void setsubjectClazzrank(int value){
            this.m_subjectClazzrank = value;
        }
        
        /**
         * Reads only the keys present. A JSONException is swallowed without logging and returns
         * false, and the fields read before the failing key keep their new values.
         */
        public boolean unformatFrom(JSONObject obj) {
            boolean bSuccess = false;
            try{
                if(obj.has("subjectname"))    m_subjectName = obj.getString("subjectname");
                if(obj.has("score"))    m_subjectScore = obj.getString("score");
                if(obj.has("graderank"))    m_subjectGraderank = obj.getInt("graderank");
                if(obj.has("clazzrank"))    m_subjectClazzrank = obj.getInt("clazzrank");
                bSuccess = true;
            }catch(JSONException ex){
                
            }
            return bSuccess;
        }
        
    }
	
	/**
	 * Appends each subject name followed by a space, so subjects named Math and English give "Math
	 * English " with a trailing space. With no subjects it returns "", and a null name shows as
	 * "null " through string concatenation.
	 */
	public String getSubjectsString(){
	    String s="";
	    ArrayList<ExamResult.SubjectResult> data = getSubjectResults();
	    if(data != null && data.size()>0){
	        for(ExamResult.SubjectResult item : data){
	            s+= item.getSubjectName() + " ";
	        }
	    }
	    return s;
	}
	
}
