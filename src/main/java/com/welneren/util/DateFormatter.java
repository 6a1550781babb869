/*
 * Wraps one SimpleDateFormat built from pattern in the default locale, and returns emptyText
 * instead of formatting when the date is null.
 */
package com.welneren.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化：按 pattern 格式化，日期为空时给出 emptyText
 */
public final class DateFormatter {

	private final String emptyText;
	private final SimpleDateFormat format;

	public DateFormatter(String emptyText, String pattern) {
		this.emptyText = emptyText;
		this.format = new SimpleDateFormat(pattern);
	}

	public String format(Date date) {
		return date == null ? emptyText : format.format(date);
	}
}
