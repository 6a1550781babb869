/*
 * Turns a date range into a flat list for a pinned-section list view: a month header item followed
 * by one item for each day of that month, newest first. Headers have type 1 and are the pinned
 * sections, and days have type 0 and can be checked. selectDayAt keeps at most one day checked and
 * notifies the list. findPositionOfDate finds a day and selects it through the same path.
 */
package com.welneren.project_jsnh.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.welneren.project_jsnh.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import de.halfbit.pinnedsection.PinnedSectionListView;

public final class MonthNavigatorAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    private ArrayList<MonthNavigatorItem> items;
    private Context context;
    private MonthNavigatorItem selectedItem;

    /**
     * One list entry. position is its index in items and section is the index of its month, and
     * the constructor sets both.
     */
    static final class MonthNavigatorItem {
        public final Date date;
        public final int type;
        public boolean checked;
        public int position;
        public int section;

        public MonthNavigatorItem(int type, Date date) {
            this.type = type;
            this.date = date;
        }

        /**
         * Headers render as a two-digit month followed by 月, and days as a two-digit day of the
         * month. A null date gives an empty string.
         */
        public final String toString() {
            if (date == null) {
                return "";
            }
            if (type == 1) {
                return DateFormat.format("MM月", this.date).toString();
            }
            return DateFormat.format("dd", this.date).toString();
        }
    }

    public final Object getItem(int position) {
        return getItemAt(position);
    }

    public MonthNavigatorAdapter(Context context, Date startDate, Date endDate) {
        this.context = context;
        this.items = new ArrayList<MonthNavigatorItem>();
        List<Date> dates = new ArrayList<Date>();
        int monthPosition = 0;
        // Fills dates with every day of the range and returns one date per month, both in
        // descending order.
        List<Date> monthList = collectMonthStarts(endDate, startDate, dates);
        int section = 0;
        int monthIndex = 0;
        while (monthIndex < monthList.size()) {
            Date month = monthList.get(monthIndex);
            MonthNavigatorItem monthItem = new MonthNavigatorItem(1, month);
            monthItem.section = section;
            int nextPosition = monthPosition + 1;
            monthItem.position = monthPosition;
            items.add(monthItem);
            int dayPosition = nextPosition;
            // Every day is scanned for each month, and only those in the same year and month are
            // placed under its header, keeping their descending order.
            for (Date date : dates) {
                if (date.getYear() == month.getYear() && date.getMonth() == month.getMonth()) {
                    MonthNavigatorItem dateItem = new MonthNavigatorItem(0, date);
                    dateItem.section = section;
                    nextPosition = dayPosition + 1;
                    dateItem.position = dayPosition;
                    items.add(dateItem);
                    dayPosition = nextPosition;
                }
            }
            monthIndex++;
            section++;
            monthPosition = dayPosition;
        }
    }

    /**
     * Walks backwards one day at a time from endDate. The first month entry is endDate itself, and
     * each later one is the first date met in a new month, which is that month's last day. For
     * example, endDate 2 March and startDate 27 February of a non-leap year give the dates 2 Mar,
     * 1 Mar, 28 Feb and 27 Feb, and the months 2 Mar and 28 Feb. If startDate is a day or more
     * after endDate, dates stays empty but endDate is still returned as one month.
     */
    private static List<Date> collectMonthStarts(Date endDate, Date startDate, List<Date> dates) {
        Calendar solar = Calendar.getInstance();
        Calendar current = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        List<Date> monthList = new ArrayList<Date>();
        monthList.add(endDate);
        solar.setTime(endDate);
        current.setTime(endDate);
        end.setTime(startDate);
        // Moving the bound one day back lets after() still include startDate itself.
        end.add(Calendar.DATE, -1);
        while (current.after(end)) {
            // A change in YEAR or MONTH starts a new month entry.
            if (!(solar.get(Calendar.YEAR) == current.get(Calendar.YEAR) && solar.get(Calendar.MONTH) == current.get(Calendar.MONTH))) {
                Date date = current.getTime();
                monthList.add(date);
                solar.setTime(date);
            }
            dates.add(current.getTime());
            current.add(Calendar.DATE, -1);
        }
        return monthList;
    }

    private MonthNavigatorItem getItemAt(int position) {
        return items.get(position);
    }

    public final int getViewTypeCount() {
        return 2;
    }

    public final int getItemViewType(int position) {
        return getItemAt(position).type;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.more_attendance_navidate_item, null);
        }
        MonthNavigatorItem item = getItemAt(position);
        TextView tvNavigatorMonth = (TextView) convertView.findViewById(R.id.tvNavigatorMonth);
        CheckedTextView tvNavigatorDay = (CheckedTextView) convertView.findViewById(R.id.tvNavigatorDay);
        // Both text views get their visibility set each time, so a recycled row shows only the
        // view its item needs.
        if (item.type == 1) {
            tvNavigatorMonth.setText(item.toString());
            tvNavigatorMonth.setVisibility(View.VISIBLE);
            tvNavigatorDay.setVisibility(View.GONE);
        } else {
            tvNavigatorDay.setText(item.toString());
            tvNavigatorMonth.setVisibility(View.GONE);
            tvNavigatorDay.setVisibility(View.VISIBLE);
            tvNavigatorDay.setChecked(item.checked);
        }
        return convertView;
    }

    public final boolean isItemViewTypePinned(int viewType) {
        return viewType == 1;
    }

    public final int getCount() {
        return items.size();
    }

    public final long getItemId(int position) {
        return 0;
    }

    /**
     * Compares the year, month and day only. A matching day is selected as a side effect. If that
     * day is already the selected item, selectDayAt returns null and the scan goes on past it.
     */
    public final int findPositionOfDate(Date date) {
        if (date != null) {
            for (int i = 0; i < getCount(); i++) {
                MonthNavigatorItem item = getItemAt(i);
                if (item.type == 0) {
                    boolean sameDate = date.getYear() == item.date.getYear() && date.getMonth() == item.date.getMonth() && date.getDate() == item.date.getDate();
                    if (sameDate && selectDayAt(i) != null) {
                        return i;
                    }
                }
            }
        } else {
            return -1;
        }
        return -1;
    }

    /**
     * Returns null without any change for an out-of-range position, a header, or the day that is
     * already selected. Otherwise it unchecks the previous day, checks and remembers the new one,
     * and tells the list to redraw. For example, with day 3 selected, selectDayAt(5) moves the
     * check to 5 and returns its date, and a second call returns null.
     */
    public final Date selectDayAt(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        MonthNavigatorItem item = items.get(position);
        if (item.type != 0) {
            return null;
        }
        if (selectedItem == null || selectedItem == item) {
            if (selectedItem != null) {
                return null;
            }
            item.checked = true;
            this.selectedItem = item;
            notifyDataSetChanged();
            return selectedItem.date;
        }
        selectedItem.checked = false;
        item.checked = true;
        this.selectedItem = item;
        notifyDataSetChanged();
        return selectedItem.date;
    }
}
