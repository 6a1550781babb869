/*
 * Builds and caches the app's directory tree under a jsnh folder on the storage chosen by
 * ExternalStorage. init sets up the temp, log and dbExport subfolders, while the voice, image and
 * fileReceive folders for a given sub are built on demand. Every getter passes its path through
 * ensureDirExists, which creates missing directories and places an empty .nomedia file in each one
 * so media scanners skip it. getRootPath and getLogPath fill themselves in lazily, so logging
 * works before init, but getTempPath and getDbExportPath return whatever init stored.
 */
package com.welneren.chat.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

/**
 * 存储路径的帮助类
 */
public final class StoragePaths {
	private static String rootPath;
	private static String tempPath;
	private static String logPath;
	private static String dbExportPath;
	@SuppressWarnings("unused")
	private static Context appContext;

	/** 初始化目录结构 */
	public static void init(Context ctx) {
		appContext = ctx;
		// Paths are resolved once here, and the getters reuse these cached strings afterwards.
		rootPath = ExternalStorage.getStorageFile("jsnh" + File.separator).getAbsolutePath();
		ensureDirExists(rootPath);
		tempPath = new File(rootPath, "temp" + File.separator).getAbsolutePath();
		ensureDirExists(tempPath);
		logPath = new File(rootPath, "log" + File.separator).getAbsolutePath();
		ensureDirExists(logPath);
		dbExportPath = new File(rootPath, "dbExport" + File.separator).getAbsolutePath();
		ensureDirExists(dbExportPath);
	}

	/** 获取存储根路径 */
	public static String getRootPath() {
		if (rootPath == null) {
			rootPath = ExternalStorage.getStorageFile("jsnh" + File.separator).getAbsolutePath();
		}
		ensureDirExists(rootPath);
		return rootPath;
	}

	/**
	 * Uses the cached rootPath without the lazy fill that getRootPath does, so init or getRootPath
	 * must have run first.
	 */
	private static String getSubDirPath(String sub) {
		File subFile = new File(rootPath, sub + File.separator);
		ensureDirExists(subFile.getAbsolutePath());
		return subFile.getAbsolutePath();
	}

	/** 获取临时文件目录 */
	public static String getTempPath() {
		ensureDirExists(tempPath);
		return tempPath;
	}

	/** 获取日志文件目录 */
	public static String getLogPath() {
		if (logPath == null) {
			logPath = new File(getRootPath(), "log" + File.separator).getAbsolutePath();
		}
		ensureDirExists(logPath);
		return logPath;
	}

	/**
	 * Joins root, sub and what and adds a trailing separator; for example, buildPath("42",
	 * "voice") gives the root path followed by /42/voice/. Only root/sub is created here, and the
	 * callers create the last level.
	 */
	private static String buildPath(String sub, String what) {
		if (!what.endsWith(File.separator)) {
			what += File.separator;
		}
		File whatFile = new File(getSubDirPath(sub), what);
		return whatFile.getAbsolutePath() + File.separator;
	}

	/** 获取音频文件路径 */
	public static String getVoicePath(String sub) {
		String copyPath = buildPath(sub, "voice");
		ensureDirExists(copyPath);
		return copyPath;
	}

	/** 获取图片文件路径 */
	public static String getImagePath(String sub) {
		String copyPath = buildPath(sub, "image");
		ensureDirExists(copyPath);
		return copyPath;
	}

	/** 获取数据库导出目录 */
	public static String getDbExportPath() {
		// Returns the path cached by init; unlike getLogPath, there is no lazy fill.
		String copyPath = dbExportPath;
		ensureDirExists(copyPath);
		return copyPath;
	}

	/** 获取文件存放路径 */
	public static String getFileReceivePath(String sub) {
		String copyPath = buildPath(sub, "fileReceive");
		ensureDirExists(copyPath);
		return copyPath;
	}

	/**
	 * 在临时目录中创建指定后缀的文件名
	 * 
	 * @param fileName
	 *            可为null
	 * @param extName
	 *            不带点号
	 */
	public static String createFileName(String fileName, String extName) {
		File tempDir = new File(getTempPath());
		Date todayDate = new Date();
		// Produces fileName_yyyyMMdd_kkmmss.extName in the temp folder. A null fileName is written
		// as the text null, and two calls with the same arguments within one second return the
		// same path.
		File tempFile = new File(tempDir, String.format("%s_%s.%s", fileName, DateFormat.format("yyyyMMdd_kkmmss", todayDate), extName));
		return tempFile.toString();
	}

	private static void ensureDirExists(String dirPath) {
		File dirFile = new File(dirPath);
		// mkdirs also creates any missing parent directories.
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		// add .nomedia file
		File noMedia = new File(dirFile, ".nomedia");
		// A failure to create .nomedia is ignored.
		try {
			if (!noMedia.exists()) {
				noMedia.createNewFile();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * 删除指定前缀的临时文件
	 */
	public static void deleteFilesWithPrefix(final String prefix) {
		// Searches only the direct entries of the temp folder; if listing fails it returns null
		// and nothing is deleted.
		File tempFolder = new File(getTempPath());
		File[] tempFiles = tempFolder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.startsWith(prefix);
			}

		});
		if (tempFiles != null && tempFiles.length > 0) {
			for (File delFile : tempFiles) {
				if (delFile.exists()) {
					delFile.delete();
				}
			}
		}
	}
}
