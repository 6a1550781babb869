/*
 * Maps relative paths and urls onto files under one storage root, taken from StoragePaths when the
 * class loads. The static path fields are derived in declaration order, each from the one before.
 * Url-based names come from getFileName, and files are reached by appending a relative path to
 * rootPath.
 */
package com.utils;

import android.graphics.drawable.Drawable;

import com.welneren.chat.util.StoragePaths;
import com.welneren.util.Md5Util;

import java.io.File;
import java.io.IOException;

/**
 * 应用存储：图片等文件存放在存储根目录下，路径相对 rootPath
 */
public final class AppStorage {

	/** The storage root, StoragePaths' root directory. */
	public static String basePath = StoragePaths.getRootPath();

	/** The same root, without a trailing separator. */
	public static String dir = basePath;

	/** The root with a trailing separator; relative paths such as "image/x.jpg" go after it. */
	public static String rootPath = dir + File.separator;

	/**
	 * Images sit one level deeper, in imageDir + "image/", which is the folder AppInit creates.
	 */
	public static String imageDir = rootPath;

	/**
	 * The local file name for a url: the MD5 of the url plus its extension, so
	 * "http://h/a/b.png" gives "<md5>.png".
	 */
	public static String getFileName(String url) {
		// The query string is dropped only when looking for the extension, so "b.png?x=1" still
		// gives ".png".
		String path = url.split("\\?")[0];
		String ext = "";
		int dot = path.lastIndexOf('.');
		// The dot must follow the last slash and the extension, dot included, may be at most five
		// characters. So ".jpeg" is kept, while "a.b/c" and ".backup" give no extension.
		if (dot > path.lastIndexOf('/') && path.length() - dot <= 5) {
			ext = path.substring(dot);
		}
		// The hash covers the whole url, query included, so urls that differ only in their query
		// map to different files.
		return Md5Util.md5(url) + ext;
	}

	public static String hashName(String url) {
		return getFileName(url);
	}

	public static String toFileName(String url) {
		return getFileName(url);
	}

	/** Whether rootPath + path exists. */
	public static boolean exists(String path) {
		return new File(rootPath + path).exists();
	}

	/** The file rootPath + path; its parent directories are created. */
	public static File getFile(String path) {
		File file = new File(rootPath + path);
		file.getParentFile().mkdirs();
		return file;
	}

	/** The image saved under image/ with this file name. */
	public static Drawable getDrawable(String fileName) throws IOException {
		File file = new File(imageDir + "image/" + fileName);
		if (!file.exists()) {
			throw new IOException("not found: " + file);
		}
		return Drawable.createFromPath(file.getAbsolutePath());
	}
}
