/*
 * Downsamples and straightens a photo, saving it as a JPEG. The source's EXIF orientation gives a
 * rotation, and a bounds-only decode gives its size for calculateSampleSize, which targets about
 * 1920×1080 pixels. Only when rotation or downsampling is needed is the image decoded, rotated,
 * written at quality 85 and optionally the source deleted. Otherwise nothing is written and false
 * is returned, so callers must keep using the source.
 */
package com.welneren.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;

public final class ImageCompressor {
	public static boolean compressImage(String inSrcPath, String outSrcPath, boolean deleteSrc) {
		boolean compressed = false;
		FileOutputStream fileOutputStream = null;
		Bitmap bitmap = null;
		
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(inSrcPath);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:    degree = 90;  break;
				case ExifInterface.ORIENTATION_ROTATE_180:   degree = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270:   degree = 270; break;
				default: degree = 0; break;
			}
		} catch (Exception e) {
			// unreadable EXIF data: no rotation
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(inSrcPath, options);
		// A file BitmapFactory cannot read leaves both sizes at zero or below and returns false.
		if (options.outWidth > 0 && options.outHeight > 0) {
			options.inSampleSize = calculateSampleSize(options, -1, 1920 * 1080);
			options.inJustDecodeBounds = false;
			
			if (degree != 0 || options.inSampleSize > 1) {
				bitmap = BitmapFactory.decodeFile(inSrcPath, options);
				try {
					if (degree > 0) bitmap = rotateBitmap(bitmap, degree);
					
					fileOutputStream = new FileOutputStream(outSrcPath);
					compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
					
					// The source is deleted only after compress reports success.
					if (compressed && deleteSrc) new File(inSrcPath).delete();
				} catch (Exception e) {
					e.printStackTrace();
				}  finally {
					// The bitmap is never returned, so it is recycled once written or on failure.
					if (bitmap != null) bitmap.recycle();
					closeQuietly(fileOutputStream);
				}
			}
		}
		
		return compressed;
	}
	
	private static void closeQuietly(Closeable target) {
		if (target != null) {
			try {
				target. close();
			} catch (Throwable e) {
				
			}
		}
	}
	
	private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (degrees == 0 || bitmap == null) return bitmap;
		
		Matrix mtx = new Matrix();
		mtx.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		try {
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
			// createBitmap may hand back the same instance, which must not be recycled.
			if (bitmap != rotatedBitmap) {
				bitmap.recycle();
				bitmap = rotatedBitmap;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} 
		
		return bitmap;
	}
	
	// power of two up to 8, above that a multiple of 8
	private static int calculateSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		// Example: 4000×3000 gives sqrt(12,000,000 / 2,073,600) ≈ 2.41, ceil 3, and the loop
		// doubles 1, 2, 4 to give 4.
		int minSampleSize = (int) Math.ceil(Math.sqrt((double) options.outWidth * options.outHeight / maxNumOfPixels));
		int sampleSize;
		if (minSampleSize <= 8) {
			for (sampleSize = 1; sampleSize < minSampleSize; sampleSize <<= 1);
		} else {
			// Rounds up to a multiple of 8, e.g. 10 becomes 16.
			sampleSize = (minSampleSize + 7) / 8 * 8;
		}

		return sampleSize;
	}
}
