/*
 * Makes sure the image folder that getDrawable reads from exists under the storage root.
 */
package com.utils;

import java.io.File;

/**
 * 启动时的初始化：建立存储目录
 */
public final class AppInit {

	/** Creates the image directory under the storage root. */
	public static void init() {
		new File(AppStorage.imageDir, "image").mkdirs();
	}
}
