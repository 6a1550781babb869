/*
 * Appends timestamped lines to a per-day file named yyyy-MM-dd.log in the StoragePaths log
 * directory, creating the file on the first write of the day. I/O errors are printed and not
 * rethrown, and the writer is flushed and closed in every case where it was opened.
 */
package com.welneren.chat.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileLogger {
	private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

	public static final SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	public static void writeLog(String logMsg) {
		FileWriter writer = null;
		try {
			String todayFileName = String.format("%s.log", fileDateFormat.format(new Date()));
			File logFile = new File(StoragePaths.getLogPath(), todayFileName);
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			writer = new FileWriter(logFile, true);
			// Each entry is the time in [yyyy-MM-dd HH:mm:ss] form, then the message, then CRLF.
			writer.write(String.format("[%s]%s\r\n", logTimeFormat.format(new Date()), logMsg));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
	}
}
