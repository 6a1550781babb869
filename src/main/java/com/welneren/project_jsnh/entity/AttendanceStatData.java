/*
 * Describes one day's attendance statistics as a total and an abnormal count for each in and out
 * time across morning, afternoon and evening, plus the day they belong to. The day can be given as
 * a "yyyy/MM/dd" string through setTime or as a day of the month through setDay, and both fill the
 * Date the rest of the code reads. The nested DataList copies a list of these, sorts it newest
 * first, and builds a month index and a per-day lookup once at construction for date queries.
 */
package com.welneren.project_jsnh.entity;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AttendanceStatData implements Serializable {

    private static final long serialVersionUID = 4470764029784096164L;

    /**
     * Shared by every instance and used only by setTime to parse the text date.
     */
    private static final SimpleDateFormat g_sdfTime = new SimpleDateFormat("yyyy/MM/dd",
            Locale.getDefault());

    /**
     * The text and the Date are not kept in step: setDay and setDateTime change only the Date, and
     * a failed parse changes only the text.
     */
    private String m_strTime;
    private Date m_dtTime;
    private int m_nDay;
    private int m_nAm_in;
    private int m_nAm_in_abnormal;
    private int m_nAm_out;
    private int m_nAm_out_abnormal;
    private int m_nPm_in;
    private int m_nPm_in_abnormal;
    private int m_nPm_out;
    private int m_nPm_out_abnormal;
    private int m_nEv_in;
    private int m_nEv_in_abnormal;
    private int m_nEv_out;
    private int m_nEv_out_abnormal;


    public Date getDateTime() {
        return m_dtTime;
    }

    public void setDateTime(Date value) {
        m_dtTime = value;
    }

    public String getDateTimeStr() {
        if (m_dtTime != null) {
            // Two-digit day of the month followed by 日, so a date on the 5th gives "05日".
            return DateFormat.format("dd日", m_dtTime).toString();
        }
        return "";
    }

    public String getTime() {
        return m_strTime;
    }

    public void setTime(String value) {
        m_strTime = value;
        // A null or empty string is stored but leaves the previous Date in place.
        if (!TextUtils.isEmpty(m_strTime)) {
            try {
                m_dtTime = g_sdfTime.parse(m_strTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public int getDay() {
        return m_nDay;
    }

    /**
     * Puts the day in the current month, or in the previous month when it is later than today's
     * day. With today the 10th, setDay(25) gives the 25th of last month and setDay(3) the 3rd of
     * this month. The time of day comes from the clock.
     */
    public void setDay(int value) {
        m_nDay = value;

        Calendar cal = Calendar.getInstance();
        int nDay = cal.get(Calendar.DAY_OF_MONTH);
        if (value > nDay) {
            cal.add(Calendar.MONTH, -1);
        }
        // Calendar is lenient by default, so day 31 in a 30-day month rolls on to the 1st of the
        // next month.
        cal.set(Calendar.DAY_OF_MONTH, value);
        m_dtTime = cal.getTime();
    }

    public int getAm_in() {
        return m_nAm_in;
    }

    public void setAm_in(int nAm_in) {
        this.m_nAm_in = nAm_in;
    }

    public int getAm_in_abnormal() {
        return m_nAm_in_abnormal;
    }

    public void setAm_in_abnormal(int nAm_in_abnormal) {
        this.m_nAm_in_abnormal = nAm_in_abnormal;
    }

    public int getAm_out() {
        return m_nAm_out;
    }

    public void setAm_out(int nAm_out) {
        this.m_nAm_out = nAm_out;
    }

    public int getAm_out_abnormal() {
        return m_nAm_out_abnormal;
    }

    public void setAm_out_abnormal(int nAm_out_abnormal) {
        this.m_nAm_out_abnormal = nAm_out_abnormal;
    }

    public int getPm_in() {
        return m_nPm_in;
    }

    public void setPm_in(int nPm_in) {
        this.m_nPm_in = nPm_in;
    }

    public int getPm_in_abnormal() {
        return m_nPm_in_abnormal;
    }

    public void setPm_in_abnormal(int nPm_in_abnormal) {
        this.m_nPm_in_abnormal = nPm_in_abnormal;
    }

    public int getPm_out() {
        return m_nPm_out;
    }

    public void setPm_out(int nPm_out) {
        this.m_nPm_out = nPm_out;
    }

    public int getPm_out_abnormal() {
        return m_nPm_out_abnormal;
    }

    public void setPm_out_abnormal(int nPm_out_abnormal) {
        this.m_nPm_out_abnormal = nPm_out_abnormal;
    }

    public int getEv_in() {
        return m_nEv_in;
    }

    public void setEv_in(int nEv_in) {
        this.m_nEv_in = nEv_in;
    }

    public int getEv_in_abnormal() {
        return m_nEv_in_abnormal;
    }

    public void setEv_in_abnormal(int nEv_in_abnormal) {
        this.m_nEv_in_abnormal = nEv_in_abnormal;
    }

    public int getEv_out() {
        return m_nEv_out;
    }

    public void setEv_out(int nEv_out) {
        this.m_nEv_out = nEv_out;
    }

    public int getEv_out_abnormal() {
        return m_nEv_out_abnormal;
    }

    public void setEv_out_abnormal(int nEv_out_abnormal) {
        this.m_nEv_out_abnormal = nEv_out_abnormal;
    }

    /**
     * Both the month index and the day map are built only in the constructor, so elements added or
     * removed later are not reflected in them. Each element needs a date set, since init and
     * getMonthData pass every element's date to the formatter and to Calendar.
     */
    public static class DataList extends ArrayList<AttendanceStatData> {

        private static final long serialVersionUID = -2925980253084277740L;

        /**
         * Negating compareTo puts the newest first; a pair where either date is null compares as
         * equal.
         */
        private static Comparator<AttendanceStatData> dataComparator = new Comparator<AttendanceStatData>() {
            @Override
            public int compare(AttendanceStatData lhs, AttendanceStatData rhs) {
                if (lhs.getDateTime() != null && rhs.getDateTime() != null) {
                    return -lhs.getDateTime().compareTo(rhs.getDateTime());
                }

                return 0;
            }
        };

        /**
         * One Date per distinct year and month, newest first, each being the date of the newest
         * entry in that month; it is null when the list was empty.
         */
        private ArrayList<Date> m_arrMonths;

        /**
         * Keyed by yyyy-MM-dd, so entries on the same calendar day share a key and the one later
         * in sorted order replaces the earlier.
         */
        private HashMap<String, AttendanceStatData> m_mapAttendanceData;

        private SimpleDateFormat m_formator = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());

        /**
         * Instance field initializers, m_formator among them, run after super returns, so they are
         * ready when init uses them.
         */
        public DataList(List<AttendanceStatData> data) {
            super(data);

            init();
        }

        /**
         * One month back from now, then one day forward: with today the 15th this gives the 16th
         * of the previous month, at the current time of day.
         */
        public Date getMinDate() {
            Calendar cal = Calendar.getInstance();
            cal.setTime(getMaxDate());
            cal.add(Calendar.MONTH, -1);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            return cal.getTime();
        }

        public Date getMaxDate() {
            return new Date();
        }

        /**
         * Returns zero or one element: nothing when the date is null, the list was empty or no
         * entry matches that day.
         */
        public List<AttendanceStatData> getDayData(Date date) {
            ArrayList<AttendanceStatData> list = new ArrayList<AttendanceStatData>();
            if (date != null && m_mapAttendanceData != null) {
                AttendanceStatData data = m_mapAttendanceData.get(m_formator.format(date));
                if (data != null) {
                    list.add(data);
                }
            }

            return list;
        }

        /**
         * Returns the internal list itself, or null for an empty DataList.
         */
        public List<Date> getMonthList() {
            return m_arrMonths;
        }

        /**
         * Keeps elements with the same year and month as date, in the list's newest-first order;
         * date must not be null.
         */
        public List<AttendanceStatData> getMonthData(Date date) {
            ArrayList<AttendanceStatData> list = new ArrayList<AttendanceStatData>();
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(date);
            for (AttendanceStatData asd: this) {
                cal2.setTime(asd.getDateTime());
                if (cal2.get(Calendar.YEAR) == cal1.get(Calendar.YEAR)
                        && cal2.get(Calendar.MONTH) == cal1.get(Calendar.MONTH)) {
                    list.add(asd);
                }
            }
            return list;
        }

        private void init() {
            Collections.sort(this, dataComparator);

            if (size() > 0) {
                Calendar cal = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                m_arrMonths = new ArrayList<Date>();
                m_mapAttendanceData = new HashMap<String, AttendanceStatData>();
                AttendanceStatData data = get(0);
                Date dt = data.getDateTime();
                String key = null;
                m_arrMonths.add(dt);
                cal.setTime(dt);
                key = m_formator.format(dt);
                m_mapAttendanceData.put(key, data);
                for (int i = 1; i < size(); i++) {
                    data = get(i);
                    dt = data.getDateTime();
                    cal2.setTime(dt);
                    key = m_formator.format(dt);
                    m_mapAttendanceData.put(key, data);
                    // Because the list is sorted, the first entry seen in each month is its
                    // newest, and that month is recorded once.
                    if (cal.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)
                            || cal.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)) {
                        cal.setTime(cal2.getTime());
                        m_arrMonths.add(cal2.getTime());
                    }
                }
            }
        }
    }
}
