/*
 * Queries the external media store for image file paths, newest first, and returns them as a list
 * of single-entry maps. The context kept from construction is used for each scan, and a null
 * cursor gives an empty list.
 */
package com.welneren.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 扫描媒体库中的图片
 */
public final class ImageScanner {

	private final Context context;

	public ImageScanner(Context context) {
		this.context = context;
	}

	/** One map per image, newest first, with the file path under "data". */
	public List<HashMap<String, String>> scan() {
		List<HashMap<String, String>> images = new ArrayList<HashMap<String, String>>();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HashMap<String, String> image = new HashMap<String, String>();
				// Column 0 is DATA, the only column requested in the projection.
				image.put("data", cursor.getString(0));
				images.add(image);
			}
			cursor.close();
		}
		return images;
	}
}
