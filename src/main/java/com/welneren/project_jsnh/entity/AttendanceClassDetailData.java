/*
 * Holds one person's attendance entries for a class as six lists of AttendTimeState, one for each
 * in and out time across morning, afternoon and evening. An entry counts as abnormal whenever its
 * state is not the string "正常", including a null state. Each list setter scans its list and raises
 * a shared flag on any abnormal entry. getLateCount and getLeavingEarlyCount instead recount from
 * the stored lists on every call, the first over the three in lists and the second over the three
 * out lists.
 */
package com.welneren.project_jsnh.entity;

import com.welneren.project_jsnh.entity.AttendanceStudentData.AttendTimeState;

import java.io.Serializable;
import java.util.ArrayList;

public class AttendanceClassDetailData implements Serializable {

    private static final long serialVersionUID = 4470764029784096164L;

    private String m_strName;

    /**
     * All six lists are stored by reference and returned as they are, so edits made through a
     * setter's argument or a getter's result change what the counts see.
     */
    private ArrayList<AttendanceStudentData.AttendTimeState> m_arrAm_in;

    private ArrayList<AttendanceStudentData.AttendTimeState> m_arrAm_out;

    private ArrayList<AttendanceStudentData.AttendTimeState> m_arrPm_in;

    private ArrayList<AttendanceStudentData.AttendTimeState> m_arrPm_out;

    private ArrayList<AttendanceStudentData.AttendTimeState> m_arrEv_in;

    private ArrayList<AttendanceStudentData.AttendTimeState> m_arrEv_out;

    /**
     * Only ever set to true, by any of the six setters, and never cleared. Passing an all-"正常"
     * list or null later leaves it true, and entries added to a list after its setter ran are
     * never checked for it.
     */
    private boolean m_bExistsLateOrLeavingEarly = false;


    public String getName() {
        return m_strName;
    }

    public void setName(String name) {
        this.m_strName = name;
    }

    public ArrayList<AttendanceStudentData.AttendTimeState> getAm_in() {
        return m_arrAm_in;
    }

    public void setAm_in(ArrayList<AttendanceStudentData.AttendTimeState> arrAm_in) {
        this.m_arrAm_in = arrAm_in;
        // A null or empty list is stored without scanning and leaves the flag as it was.
        if (m_arrAm_in != null && m_arrAm_in.size() > 0) {
            for (AttendTimeState ats: m_arrAm_in) {
                // equals is called on the constant, so a null state does not throw and counts as
                // abnormal.
                if (!"正常".equals(ats.state)) {
                    m_bExistsLateOrLeavingEarly = true;
                }
            }
        }
    }

    public ArrayList<AttendanceStudentData.AttendTimeState> getAm_out() {
        return m_arrAm_out;
    }

    public void setAm_out(ArrayList<AttendanceStudentData.AttendTimeState> arrAm_out) {
        this.m_arrAm_out = arrAm_out;
        if (m_arrAm_out != null && m_arrAm_out.size() > 0) {
            for (AttendTimeState ats: m_arrAm_out) {
                if (!"正常".equals(ats.state)) {
                    m_bExistsLateOrLeavingEarly = true;
                }
            }
        }
    }

    public ArrayList<AttendanceStudentData.AttendTimeState> getPm_in() {
        return m_arrPm_in;
    }

    public void setPm_in(ArrayList<AttendanceStudentData.AttendTimeState> arrPm_in) {
        this.m_arrPm_in = arrPm_in;
        if (m_arrPm_in != null && m_arrPm_in.size() > 0) {
            for (AttendTimeState ats: m_arrPm_in) {
                if (!"正常".equals(ats.state)) {
                    m_bExistsLateOrLeavingEarly = true;
                }
            }
        }
    }

    public ArrayList<AttendanceStudentData.AttendTimeState> getPm_out() {
        return m_arrPm_out;
    }

    public void setPm_out(ArrayList<AttendanceStudentData.AttendTimeState> arrPm_out) {
        this.m_arrPm_out = arrPm_out;
        if (m_arrPm_out != null && m_arrPm_out.size() > 0) {
            for (AttendTimeState ats: m_arrPm_out) {
                if (!"正常".equals(ats.state)) {
                    m_bExistsLateOrLeavingEarly = true;
                }
            }
        }
    }

    public ArrayList<AttendanceStudentData.AttendTimeState> getEv_in() {
        return m_arrEv_in;
    }

    public void setEv_in(ArrayList<AttendanceStudentData.AttendTimeState> arrEv_in) {
        this.m_arrEv_in = arrEv_in;
        if (m_arrEv_in != null && m_arrEv_in.size() > 0) {
            for (AttendTimeState ats: m_arrEv_in) {
                if (!"正常".equals(ats.state)) {
                    m_bExistsLateOrLeavingEarly = true;
                }
            }
        }
    }

    public ArrayList<AttendanceStudentData.AttendTimeState> getEv_out() {
        return m_arrEv_out;
    }

    public void setEv_out(ArrayList<AttendanceStudentData.AttendTimeState> arrEv_out) {
        this.m_arrEv_out = arrEv_out;
        if (m_arrEv_out != null && m_arrEv_out.size() > 0) {
            for (AttendTimeState ats: m_arrEv_out) {
                if (!"正常".equals(ats.state)) {
                    m_bExistsLateOrLeavingEarly = true;
                }
            }
        }
    }

    /**
     * Adds one for each abnormal entry across the three in lists; for example, one abnormal entry
     * in the morning list and two in the evening list give 3. Null lists add nothing, and the flag
     * is not consulted.
     */
    public int getLateCount() {
        int nLateCount = 0;
        if (m_arrAm_in != null && m_arrAm_in.size() > 0) {
            for (AttendTimeState ats: m_arrAm_in) {
                if (!"正常".equals(ats.state)) {
                    nLateCount++;
                }
            }
        }
        if (m_arrPm_in != null && m_arrPm_in.size() > 0) {
            for (AttendTimeState ats: m_arrPm_in) {
                if (!"正常".equals(ats.state)) {
                    nLateCount++;
                }
            }
        }
        if (m_arrEv_in != null && m_arrEv_in.size() > 0) {
            for (AttendTimeState ats: m_arrEv_in) {
                if (!"正常".equals(ats.state)) {
                    nLateCount++;
                }
            }
        }
        return nLateCount;
    }

    /**
     * Counts abnormal entries the same way as getLateCount, but over the three out lists.
     */
    public int getLeavingEarlyCount() {
        int nLeavingEarlyCount = 0;
        if (m_arrAm_out != null && m_arrAm_out.size() > 0) {
            for (AttendTimeState ats: m_arrAm_out) {
                if (!"正常".equals(ats.state)) {
                    nLeavingEarlyCount++;
                }
            }
        }
        if (m_arrPm_out != null && m_arrPm_out.size() > 0) {
            for (AttendTimeState ats: m_arrPm_out) {
                if (!"正常".equals(ats.state)) {
                    nLeavingEarlyCount++;
                }
            }
        }
        if (m_arrEv_out != null && m_arrEv_out.size() > 0) {
            for (AttendTimeState ats: m_arrEv_out) {
                if (!"正常".equals(ats.state)) {
                    nLeavingEarlyCount++;
                }
            }
        }
        return nLeavingEarlyCount;
    }

    /**
     * Returns the flag kept by the setters rather than recomputing it. It can differ from checking
     * whether either count is above zero when lists were replaced or edited after being set.
     */
    public boolean existsLateOrLeavingEarly() {
        return m_bExistsLateOrLeavingEarly;
    }

}
