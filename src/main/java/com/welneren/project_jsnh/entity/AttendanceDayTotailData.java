/*
 * Plain serializable holder of one day's attendance totals for an entry with a name and a numeric
 * id, keeping one AttendTotail of counters for each of the six in and out times across morning,
 * afternoon and evening. The setters store the given objects by reference without checks or
 * summing, so nulls are allowed and later changes to a stored AttendTotail show through the
 * getters.
 */
package com.welneren.project_jsnh.entity;

import java.io.Serializable;

public class AttendanceDayTotailData implements Serializable {

    private static final long serialVersionUID = 4470764029784096164L;

    private String m_strName;

    private AttendTotail m_atAm_in;

    private AttendTotail m_atAm_out;

    private AttendTotail m_atPm_in;

    private AttendTotail m_atPm_out;

    private AttendTotail m_atEv_in;

    private AttendTotail m_atEv_out;

    private long m_nId;

    /**
     * Public flag with no accessor, read and written directly by callers; it defaults to false.
     */
    public boolean isgrade;

    public String getName() {
        return m_strName;
    }

    public long getId() {
        return m_nId;
    }

    public void setId(long value) {
        m_nId = value;
    }

    public void setName(String name) {
        this.m_strName = name;
    }

    public AttendTotail getAm_in() {
        return m_atAm_in;
    }

    public void setAm_in(AttendTotail arrAm_in) {
        this.m_atAm_in = arrAm_in;
        
    }

    public AttendTotail getAm_out() {
        return m_atAm_out;
    }

    public void setAm_out(AttendTotail arrAm_out) {
        this.m_atAm_out = arrAm_out;

    }

    public AttendTotail getPm_in() {
        return m_atPm_in;
    }

    public void setPm_in(AttendTotail arrPm_in) {
        this.m_atPm_in = arrPm_in;
    }

    public AttendTotail getPm_out() {
        return m_atPm_out;
    }

    public void setPm_out(AttendTotail arrPm_out) {
        this.m_atPm_out = arrPm_out;
    }

    public AttendTotail getEv_in() {
        return m_atEv_in;
    }

    public void setEv_in(AttendTotail arrEv_in) {
        this.m_atEv_in = arrEv_in;
    }

    public AttendTotail getEv_out() {
        return m_atEv_out;
    }

    public void setEv_out(AttendTotail arrEv_out) {
        this.m_atEv_out = arrEv_out;
    }

    /**
     * Counters for one time slot, public and zero by default; nothing here keeps them consistent
     * with each other.
     */
    public static class AttendTotail implements Serializable {
        /**
         * 统计时间正常人数
         */
        public int normal;

        /**
         * 统计时间迟到人数
         */
        public int late;

        /**
         * 统计时间早退人数
         */
        public int early;
    }
}
