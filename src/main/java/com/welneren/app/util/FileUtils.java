/*
 * Forwards image compression to ImageCompressor with the source path, output path and delete flag
 * unchanged.
 */
package com.welneren.app.util;

import com.welneren.util.ImageCompressor;

public final class FileUtils {

	public static boolean compressImage(String inSrcPath, String outSrcPath, boolean deleteSrc) {
		return ImageCompressor.compressImage(inSrcPath, outSrcPath, deleteSrc);
	}
}
