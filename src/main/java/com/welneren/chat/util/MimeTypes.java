package com.welneren.chat.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 文件类型：the MIME type of a file from the extension of its path or name, for opening it in
 * another app. Unknown or missing names give the wildcard type.
 */
public final class MimeTypes {

	/**
	 * Lower-case extension without the dot, mapped to a MIME type; entries here win over the
	 * platform's mapping.
	 */
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		TYPES.put("jpg", "image/jpeg");
		TYPES.put("jpeg", "image/jpeg");
		TYPES.put("png", "image/png");
		TYPES.put("gif", "image/gif");
		TYPES.put("bmp", "image/bmp");
		TYPES.put("amr", "audio/amr");
		TYPES.put("mp3", "audio/mpeg");
		TYPES.put("wav", "audio/x-wav");
		TYPES.put("mp4", "video/mp4");
		TYPES.put("3gp", "video/3gpp");
		TYPES.put("txt", "text/plain");
		TYPES.put("htm", "text/html");
		TYPES.put("html", "text/html");
		TYPES.put("pdf", "application/pdf");
		TYPES.put("doc", "application/msword");
		TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		TYPES.put("xls", "application/vnd.ms-excel");
		TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		TYPES.put("ppt", "application/vnd.ms-powerpoint");
		TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		TYPES.put("zip", "application/zip");
		TYPES.put("rar", "application/x-rar-compressed");
		TYPES.put("apk", "application/vnd.android.package-archive");
	}

	public static String getMimeType(String fileName) {
		// A missing name, or one with no dot at all, has no extension to look up.
		if (TextUtils.isEmpty(fileName) || fileName.lastIndexOf('.') < 0) {
			return "*/*";
		}
		// Takes everything after the last dot, so "a.tar.GZ" gives "gz". Locale.US keeps the
		// lower-casing the same whatever the device locale.
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String type = TYPES.get(extension);
		if (type == null) {
			// Types not listed above fall back to the platform's extension table.
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type != null ? type : "*/*";
	}
}
