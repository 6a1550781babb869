/*
 * Holds one day of a student's attendance: a date and six lists of clock entries for morning,
 * afternoon and evening arrival ("in") and departure ("out"). The date can come from a Date, from
 * a string parsed with the default-locale date format, or from a day number resolved against the
 * current month. Each list setter scans its entries and raises a shared flag whenever a state is
 * not "正常". Late counts read the three "in" lists, and early-leaving counts read the three "out"
 * lists. The nested DataList sorts records newest first when it is built, then derives a per-day
 * index and a month list that its queries use.
 */
package com.welneren.project_jsnh.entity;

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

/**
 * 学生的考勤信息
 */
public class AttendanceStudentData implements Serializable
{

    private static final long serialVersionUID = 4470764029784096164L;
    private Date m_dtTime; // 考勤日期
    private String m_strTime; // 考勤日期
    private int m_nDay; // 考勤日期的天
    /**
     * Only ever set to true by the list setters and never reset, so replacing a list that had an
     * abnormal entry with a clean list leaves it true.
     */
    private boolean m_bExistsLateOrLeavingEarly = false;
    private ArrayList<AttendTimeState> m_arrAm_in; // 上午上课打卡信息
    private ArrayList<AttendTimeState> m_arrAm_out; // 上午放学打卡信息
    private ArrayList<AttendTimeState> m_arrPm_in; // 下午上课打卡信息
    private ArrayList<AttendTimeState> m_arrPm_out; // 下午放学打卡信息
    private ArrayList<AttendTimeState> m_arrEv_in; // 晚上上课打卡信息
    private ArrayList<AttendTimeState> m_arrEv_out; // 晚上放学打卡信息

    /**
     * 获取考勤日期
     */
    public Date getDateTime()
    {
        return m_dtTime;
    }

    /**
     * 设置考勤日期
     */
    public void setDateTime(Date dtTime)
    {
        m_dtTime = dtTime;
    }

    /**
     * 获取考勤显示日期名称
     */
    public String getDateTimeStr()
    {
        // Yields only month and day, so records from different years show the same text; a null
        // date gives an empty string.
        return m_dtTime != null ? android.text.format.DateFormat
                .format("MM月dd日", m_dtTime).toString() : "";
    }

    /**
     * 获取考勤日期
     */
    public String getTime()
    {
        return m_strTime;
    }

    /**
     * 设置考勤日期
     */
    public void setTime(String strTime)
    {
        m_strTime = strTime;
        try
        {
            // On a parse failure the stack trace is printed and m_dtTime keeps its previous value,
            // although m_strTime has already taken the new string.
            m_dtTime = java.text.DateFormat.getDateInstance().parse(strTime);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 获取考勤日期的天
     */
    public int getDay()
    {
        return m_nDay;
    }

    /**
     * 设置考勤日期的天
     */
    public void setDay(int nDay)
    {
        m_nDay = nDay;
        // Starts from now, so the resulting date keeps the current time of day.
        Calendar calendar = Calendar.getInstance();

        // 如果考勤日期的天大于现在的天 则月减一
        if (nDay > calendar.get(Calendar.DATE))
            calendar.add(Calendar.MONTH, -1);

        // Calendar is lenient by default, so a day past the end of the chosen month rolls into the
        // next one, e.g. the 30th applied to February.
        calendar.set(Calendar.DATE, nDay);
        m_dtTime = calendar.getTime();
    }

    /**
     * 获取上午上课打卡信息
     */
    public ArrayList<AttendTimeState> getAm_in()
    {
        return m_arrAm_in;
    }

    /**
     * 设置
     */
    public void setAm_in(ArrayList<AttendTimeState> amIn)
    {
        m_arrAm_in = amIn;

        if (m_arrAm_in != null) {
            if (m_arrAm_in.size() > 0)
            {
                for (AttendTimeState state : m_arrAm_in)
                {
                    // Comparing from the literal means a null state counts as abnormal instead of
                    // throwing.
                    if (!"正常".equals(state.state))
                        m_bExistsLateOrLeavingEarly = true;
                }
            }
        }
    }

    /**
     * 获取上午放学打卡信息
     */
    public ArrayList<AttendTimeState> getAm_out()
    {
        return m_arrAm_out;
    }

    /**
     * 设置
     */
    public void setAm_out(ArrayList<AttendTimeState> amOut)
    {
        m_arrAm_out = amOut;

        if (m_arrAm_out != null) {
            if (m_arrAm_out.size() > 0)
            {
                for (AttendTimeState state : m_arrAm_out)
                {
                    if (!"正常".equals(state.state))
                        m_bExistsLateOrLeavingEarly = true;
                }
            }
        }
    }

    /**
     * 获取下午上课打卡信息
     */
    public ArrayList<AttendTimeState> getPm_in()
    {
        return m_arrPm_in;
    }

    /**
     * 设置
     */
    public void setPm_in(ArrayList<AttendTimeState> pmIn)
    {
        m_arrPm_in = pmIn;
        if (m_arrPm_in != null) {
            if (m_arrPm_in.size() > 0)
            {
                for (AttendTimeState state : m_arrPm_in)
                {
                    if (!"正常".equals(state.state))
                        m_bExistsLateOrLeavingEarly = true;
                }
            }
        }
    }

    /**
     * 获取下午放学打卡信息
     */
    public ArrayList<AttendTimeState> getPm_out()
    {
        return m_arrPm_out;
    }

    public void setPm_out(ArrayList<AttendTimeState> pmOut)
    {
        m_arrPm_out = pmOut;
        if (m_arrPm_out != null) {
            if (m_arrPm_out.size() > 0)
            {
                for (AttendTimeState state : m_arrPm_out)
                {
                    if (!"正常".equals(state.state))
                        m_bExistsLateOrLeavingEarly = true;
                }
            }
        }
    }

    /**
     * 获取晚上上课打卡信息
     */
    public ArrayList<AttendTimeState> getEv_in()
    {
        return m_arrEv_in;
    }

    public void setEv_in(ArrayList<AttendTimeState> evIn)
    {
        m_arrEv_in = evIn;
        if (m_arrEv_in != null) {
            if (m_arrEv_in.size() > 0)
            {
                for (AttendTimeState state : m_arrEv_in)
                {
                    if (!"正常".equals(state.state))
                        m_bExistsLateOrLeavingEarly = true;
                }
            }
        }
    }

    /**
     * 获取晚上放学打卡信息
     */
    public ArrayList<AttendTimeState> getEv_out()
    {
        return m_arrEv_out;
    }

    public void setEv_out(ArrayList<AttendTimeState> evOut)
    {
        m_arrEv_out = evOut;
        if (m_arrEv_out != null) {
            if (m_arrEv_out.size() > 0)
            {
                for (AttendTimeState state : m_arrEv_out)
                {
                    if (!"正常".equals(state.state))
                        m_bExistsLateOrLeavingEarly = true;
                }
            }
        }
    }

    /**
     * 获取总共迟到了的次数
     */
    public int getLateCount()
    {
        // Counts every entry whose state is not "正常" in the morning, afternoon and evening "in"
        // lists; null lists add nothing. Example: am_in holds one late entry, and pm_in holds two
        // entries with one late, giving 2.
        int nCount = 0;
        if (m_arrAm_in != null) {
            if (m_arrAm_in.size() > 0)
            {
                for (AttendTimeState state : m_arrAm_in)
                {
                    if (!"正常".equals(state.state))
                        nCount++;
                }
            }
        }

        if (m_arrPm_in != null) {
            if (m_arrPm_in.size() > 0)
            {
                for (AttendTimeState state : m_arrPm_in)
                {
                    if (!"正常".equals(state.state))
                        nCount++;
                }
            }
        }

        if (m_arrEv_in != null) {
            if (m_arrEv_in.size() > 0)
            {
                for (AttendTimeState state : m_arrEv_in)
                {
                    if (!"正常".equals(state.state))
                        nCount++;
                }
            }
        }

        return nCount;
    }

    /**
     * 获取总共早退了的次数
     */
    public int getLeavingEarlyCount()
    {
        // Mirrors getLateCount over the three "out" lists. Each abnormal entry adds one, and null
        // or empty lists add zero.
        int nCount = 0;
        if (m_arrAm_out != null) {
            if (m_arrAm_out.size() > 0)
            {
                for (AttendTimeState state : m_arrAm_out)
                {
                    if (!"正常".equals(state.state))
                        nCount++;
                }
            }
        }

        if (m_arrPm_out != null) {
            if (m_arrPm_out.size() > 0)
            {
                for (AttendTimeState state : m_arrPm_out)
                {
                    if (!"正常".equals(state.state))
                        nCount++;
                }
            }
        }

        if (m_arrEv_out != null) {
            if (m_arrEv_out.size() > 0)
            {
                for (AttendTimeState state : m_arrEv_out)
                {
                    if (!"正常".equals(state.state))
                        nCount++;
                }
            }
        }

        return nCount;
    }

    /**
     * 存在迟到或早退的情况 则返回true
     */
    public boolean existsLateOrLeavingEarly()
    {
        return m_bExistsLateOrLeavingEarly;
    }

    /**
     * 前两周时间 迟到或早退的统计结果
     */
    public static class AttendLateOrLeavingEarlyStat
    {
        public int lateCount; // 前两周迟到次数
        public int leavingEarlyCount; // 前两周早退次数
    }

    /**
     * 考勤信息的打卡信息
     */
    public static class AttendTimeState implements Serializable
    {
        public String time; // 打卡时间
        public String state; // 考勤状态
    }

    /**
     * 学生的考勤信息集合
     */
    public static class DataList extends ArrayList<AttendanceStudentData>
    {
        private static final long serialVersionUID = -2925980253084277740L;

        /**
         * Keys are "yyyy-MM-dd" strings. If two records fall on the same day, the one later in the
         * sorted order replaces the earlier one.
         */
        private HashMap<String, AttendanceStudentData> m_mapAttendanceData;

        /**
         * Holds the date of the first record met in each month while walking the sorted list, so
         * months appear newest first.
         */
        private ArrayList<Date> m_arrMonths;

        private SimpleDateFormat m_formator = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());

        public DataList(List<AttendanceStudentData> data)
        {
            // Sorting and indexing happen once, here. Elements added to the list later are not
            // sorted, indexed or counted in the month list.
            super(data);
            init();
        }

        /**
         * 获取所有考勤信息中最小的日期
         */
        public Date getMinDate()
        {
            // Relies on the descending sort done in init, so the last element is the oldest and
            // the first is the newest.
            return size() > 0 ? get(size() - 1).getDateTime() : null;
        }

        /**
         * 获取所有考勤信息中最大的日期
         */
        public Date getMaxDate()
        {
            return size() > 0 ? get(0).getDateTime() : null;
        }

        /**
         * 获取指定日期的考勤
         *
         * @param date 指定的考勤日期
         */
        public List<AttendanceStudentData> getDayData(Date date)
        {
            List<AttendanceStudentData> dataList = new ArrayList<>();
            if (m_mapAttendanceData != null) {
                // Returns at most one record. When the list was built empty the map stays null and
                // the result is an empty list.
                AttendanceStudentData tmpData = m_mapAttendanceData.get(m_formator.format(date));
                if (tmpData != null)
                    dataList.add(tmpData);
            }
            return dataList;
        }

        /**
         * 获取所有存在考勤信息的月份集合
         */
        public List<Date> getMonthList()
        {
            // Null, not empty, when the list was built with no records.
            return m_arrMonths;
        }

        /**
         * 获取某月份的考勤信息集合
         *
         * @param date 指定的月份
         */
        public List<AttendanceStudentData> getMonthData(Date date)
        {
            List<AttendanceStudentData> dataList = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            Calendar calendar_current = Calendar.getInstance();
            calendar.setTime(date);

            // Scans the whole list instead of the index, so every record in the month is returned,
            // including several on the same day.
            for (AttendanceStudentData data : this)
            {
                calendar_current.setTime(data.getDateTime());
                if (calendar_current.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                        && calendar_current.get(Calendar.MONTH) == calendar.get(Calendar.MONTH))
                    dataList.add(data);
            }

            return dataList;
        }

        /**
         * 初始化考勤数据数据集合
         */
        private void init()
        {
            // The sort must come first because the month list below only detects a change between
            // neighbouring entries.
            Collections.sort(this, dataComparator);

            if (size() > 0)
            {
                Date dtTmp;
                Calendar calendar_last = Calendar.getInstance();
                Calendar calendar_current = Calendar.getInstance();

                m_arrMonths = new ArrayList<>();

                m_mapAttendanceData = new HashMap<>();
                dtTmp = get(0).getDateTime();
                m_arrMonths.add(dtTmp);
                calendar_last.setTime(dtTmp);
                m_mapAttendanceData.put(m_formator.format(dtTmp), get(0));

                for (int i = 1; i < size(); i++)
                {
                    dtTmp = get(i).getDateTime();
                    calendar_current.setTime(dtTmp);
                    m_mapAttendanceData.put(m_formator.format(dtTmp), get(i));
                    // Example: sorted dates 20 Mar, 3 Mar, 28 Feb give the months [20 Mar, 28
                    // Feb]. A new month starts only when year or month differs from the last
                    // recorded one.
                    if (calendar_last.get(Calendar.YEAR) != calendar_current.get(Calendar.YEAR)
                            || calendar_last.get(Calendar.MONTH) != calendar_current.get(Calendar.MONTH))
                    {
                        calendar_last.setTime(calendar_current.getTime());
                        m_arrMonths.add(calendar_current.getTime());
                    }
                }
            }
        }

        /**
         * 排序 考勤时间倒序
         */
        private static Comparator<AttendanceStudentData> dataComparator = new Comparator<AttendanceStudentData>()
        {
            @Override
            public int compare(AttendanceStudentData lhs,
                               AttendanceStudentData rhs)
            {
                // A record with a null date compares equal to everything, so its position after
                // sorting is not determined by date.
                if (lhs.getDateTime() != null && rhs.getDateTime() != null) {
                    // The negation reverses the natural Date order, putting the newest record
                    // first.
                    return -lhs.getDateTime().compareTo(rhs.getDateTime());
                } else {
                    return 0;
                }
            }
        };

        /**
         * 获取总共迟到或早退的日期
         */
        public List<Date> getLateOrEarlyDats()
        {
            List<Date> arrDats = new ArrayList<>();
            for (AttendanceStudentData data : this)
            {
                if (data.existsLateOrLeavingEarly() == true)
                    arrDats.add(data.getDateTime());
            }
            return arrDats;
        }

        /**
         * 获取前两周时间 迟到或早退的统计结果
         */
        public AttendLateOrLeavingEarlyStat getLateOrEarlyStatLastTwoWeeks()
        {
            AttendLateOrLeavingEarlyStat stat = new AttendLateOrLeavingEarlyStat();
            stat.leavingEarlyCount = 0;
            stat.lateCount = 0;

            Calendar calendarTargetDate = Calendar.getInstance();
            // The cutoff is exactly two weeks before the current moment, including the time of
            // day.
            calendarTargetDate.add(Calendar.WEEK_OF_YEAR, -2);
            Calendar calendarDate = Calendar.getInstance();

            for (AttendanceStudentData data : this)
            {
                calendarDate.setTime(data.getDateTime());
                // Depends on the newest-first order: the first record at or before the cutoff ends
                // the scan, and every later record is assumed to be older. Example: with a cutoff
                // of 1 June 10:00, a record dated 1 June 09:00 stops the loop.
                if (calendarDate.after(calendarTargetDate) == false)
                    break;

                // Adds per-record counts, so one day with two late entries contributes 2.
                stat.lateCount += data.getLateCount();
                stat.leavingEarlyCount += data.getLeavingEarlyCount();
            }

            return stat;
        }
    }
}
