/*
 * Keeps the time of the last record and, on each record, adds the whole seconds since then to
 * read_time_ plus the nid, then moves the start to end.
 */
package com.pt.apptime;

import com.utils.PrefsHelper;

import java.util.Date;

/**
 * 文章阅读计时：每次 record 把从上次计时起的秒数累加到该文章的阅读时长（设置 read_time_&lt;nid&gt;）
 */
public final class ReadTimer {

	private Date start;

	/** type: what is read ("article"); source: where it came from ("cache" or "net"). */
	public ReadTimer(Date start, String type, String nid, String source) {
		this.start = start;
	}

	/** state: "1" the page is paused, "0" it is closed. Timing goes on from end. */
	public synchronized void record(Date end, String nid, String state) {
		// Integer division drops the fraction: 2.9 s adds 2, and a span under one second adds
		// nothing, yet start still moves to end.
		long seconds = (end.getTime() - start.getTime()) / 1000;
		if (seconds > 0) {
			PrefsHelper.put("read_time_" + nid, PrefsHelper.getInt("read_time_" + nid) + (int) seconds);
		}
		start = end;
	}
}
