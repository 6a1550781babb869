/*
 * Turns a message timestamp into list text. Zero or negative input gives an empty string. A time
 * more than three days before now gives a yyyy-MM-dd date. Otherwise the text is a day word for
 * three days ago, the day before yesterday or yesterday, or nothing for today, followed by kk:mm.
 * Any exception also yields an empty string instead of propagating.
 */
package com.welneren.chat.util;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;

public final class TimeFormatter {
	private static final StringBuilder sBuilder = new StringBuilder();
	private static final Formatter formatter = new Formatter(sBuilder, Locale.getDefault());
	private static final Calendar nowCalendar = Calendar.getInstance();
	private static final Calendar msgCalendar = Calendar.getInstance();

	public static String formatMsgTime(long msgTimeMillis) {
		if (msgTimeMillis <= 0) {
			return "";
		}
		String timeInfo = "";
		try {
			msgCalendar.setTimeInMillis(msgTimeMillis);
			nowCalendar.setTimeInMillis(System.currentTimeMillis());
			// nowCalendar is moved back three days only for this cutoff test and is moved forward
			// again in the else branch.
			nowCalendar.add(Calendar.DAY_OF_YEAR, -3);
			if (nowCalendar.after(msgCalendar)) { // > 3day before, use 2012-12-12 format
				timeInfo = DateFormat.format("yyyy-MM-dd", msgCalendar).toString();
			} else { // < 3day before, use plain words
				nowCalendar.add(Calendar.DAY_OF_YEAR, 3);

				boolean msgBeforeNow = msgCalendar.before(nowCalendar);
				int step = msgBeforeNow ? 1 : -1;
				// Walks a copy of the message time toward now, starting with milliseconds. Each
				// time the stepped field matches now without the date rolling over, the walk moves
				// to the next coarser field, and after hours it steps whole dates. Every date
				// rollover adds step to offset, so offset counts calendar-day boundaries crossed,
				// not elapsed 24-hour spans. For example, a message at 23:59 read at 00:01 crosses
				// one midnight while stepping minutes, so offset is 1 and the text is the
				// yesterday word plus 23:59.
				Calendar tmpCal = (Calendar) msgCalendar.clone();
				// step towards now from the finest field up, counting date changes
				// the day part
				int offset = 0;
				// the time part
				int hourPart = 4;
				// For a future timestamp, step is -1 and the copy walks backward, so offset can go
				// negative and the result falls to the today branch.
				while ((msgBeforeNow && tmpCal.before(nowCalendar)) || (!msgBeforeNow && nowCalendar.before(tmpCal))) {
					int type;
					switch (hourPart) {
					case 4: {
						type = Calendar.MILLISECOND;
						break;
					}
					case 3: {
						type = Calendar.SECOND;
						break;
					}
					case 2: {
						type = Calendar.MINUTE;
						break;
					}
					case 1: {
						type = Calendar.HOUR_OF_DAY;
						break;
					}
					default: {
						type = Calendar.DATE;
					}
					}
					int dateBefore = tmpCal.get(Calendar.DATE);
					tmpCal.add(type, step);
					if (dateBefore == tmpCal.get(Calendar.DATE) && tmpCal.get(type) == nowCalendar.get(type)) {
						hourPart--;
					}
					int dateAfter = tmpCal.get(Calendar.DATE);
					if (dateBefore != dateAfter) {
						offset += step;
					}
				}

				if (offset >= 3) {
					timeInfo = "三天前";
				} else if (offset == 2) { // day before yesterday
					timeInfo = "前天";
				} else if (offset == 1 || (offset == 0 && msgCalendar.get(Calendar.DAY_OF_YEAR) != nowCalendar.get(Calendar.DAY_OF_YEAR))) { // yesterday
					timeInfo = "昨天";
				} else { // today
					timeInfo = "";
				}
				timeInfo += DateFormat.format(" kk:mm", msgCalendar).toString(); // final result
			}
		} catch (Exception e) {
			e.printStackTrace();
			timeInfo = "";
		}
		return timeInfo;
	}
}
