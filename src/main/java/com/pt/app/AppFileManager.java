/*
 * Keeps one shared instance whose setLogDirectory makes sure a log directory exists, creating it
 * and any missing parents.
 */
package com.pt.app;

import java.io.File;

/**
 * 应用文件管理：建立日志目录
 */
public final class AppFileManager {

	private static final AppFileManager instance = new AppFileManager();

	public static AppFileManager getInstance() {
		return instance;
	}

	/** Creates the directory when it is missing. */
	public synchronized void setLogDirectory(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
}
