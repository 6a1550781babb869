/*
 * Works out the size to decode an image for and the factors to shrink it by. A static block fixes
 * the largest bitmap size from the GL texture limit, and computeMinImageSampleSize keeps a decode
 * within that limit. computeImageSampleSize gives an integer subsampling factor and
 * computeImageScale gives a float scale, each chosen by whether the image must fit inside the
 * target or cover it.
 */
package com.d.a.util;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class ImageSizeUtils {

	private static ImageSize		maxBitmapSize;
	static {
		// One value serves as both the width and height limit, and anything below 2048 is raised
		// to 2048, so neither side of the limit is ever under 2048.
		int[] maxTextureSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		int maxWidth = maxTextureSize[0];
		int maxHeight = maxTextureSize[0];
		if (maxWidth < 2048)
			maxWidth = 2048;
		if (maxHeight < 2048)
			maxHeight = 2048;
		maxBitmapSize = new ImageSize(maxWidth, maxHeight);
	}


	public static ImageSize defineTargetSize(ImageAware imageView, ImageSize defSize) {

		int width = imageView.getWidth();
		if (width <= 0)
			width = defSize.getWidth();

		int height = imageView.getHeight();
		if (height <= 0)
			height = defSize.getHeight();

		return new ImageSize(width, height);
	}


	/**
	 * Each ratio rounds up: a 5000x3000 source against a 2048 limit gives ceil(2.44)=3 and
	 * ceil(1.46)=2, so the result is 3.
	 */
	public static int computeMinImageSampleSize(ImageSize srcSize) {

		final int srcWidth = srcSize.getWidth();
		final int srcHeight = srcSize.getHeight();
		final int targetWidth = maxBitmapSize.getWidth();
		final int targetHeight = maxBitmapSize.getHeight();

		final int widthScale = (int) Math.ceil((float) srcWidth / targetWidth);
		final int heightScale = (int) Math.ceil((float) srcHeight / targetHeight);

		return Math.max(widthScale, heightScale); // max
	}


	/**
	 * @param targetSize
	 *            Target (required) size of bitmap. Must be not null
	 * @param viewScaleType
	 *            scale type which is used for scaling bitmap
	 * @param powerOf2Scale
	 *            <i>true</i> - if image sizes in powers of 2 will be used to load bitmap if
	 *            possible
	 */
	public static int computeImageSampleSize(ImageSize srcSize, ImageSize targetSize,
			ViewScaleType viewScaleType, boolean powerOf2Scale) {

		int srcWidth = srcSize.getWidth();
		int srcHeight = srcSize.getHeight();
		final int targetWidth = targetSize.getWidth();
		final int targetHeight = targetSize.getHeight();

		// Target sides must be positive, since the plain branches divide by them. For a 1000x800
		// source and a 300x300 target, FIT_INSIDE halves until both halves fall below the target,
		// giving 2, or takes max(3, 2)=3 without powers of 2.
		int scale = 1;
		switch (viewScaleType) {
			case FIT_INSIDE:
				if (powerOf2Scale) {
					while (true) {
						if (srcWidth / 2 < targetWidth && srcHeight / 2 < targetHeight) {
							break;
						}
						srcWidth /= 2;
						srcHeight /= 2;
						scale *= 2;
					}
				} else {
					int widthScale = srcWidth / targetWidth;
					int heightScale = srcHeight / targetHeight;

					scale = Math.max(widthScale, heightScale); // max
				}
				break;
			// CROP stops halving once either half would fall below the target, so the image still
			// covers it: the same 1000x800 case gives 2, and the plain branch takes min(3, 2)=2.
			case CROP:
				if (powerOf2Scale) {
					while (true) {
						if (srcWidth / 2 < targetWidth || srcHeight / 2 < targetHeight) {
							break;
						}
						srcWidth /= 2;
						srcHeight /= 2;
						scale *= 2;
					}
				} else {
					int widthScale = srcWidth / targetWidth;
					int heightScale = srcHeight / targetHeight;

					scale = Math.min(widthScale, heightScale); // min
				}
				break;
		}

		// A source smaller than the target divides down to 0, so this lifts the factor to 1, which
		// means no subsampling.
		if (scale < 1) {
			scale = 1;
		}

		return scale;
	}


	/**
	 * @param targetSize
	 *            Target (required) size of bitmap. Must be not null
	 * @param viewScaleType
	 *            scale type which is used for scaling bitmap
	 */
	public static float computeImageScale(ImageSize srcSize, ImageSize targetSize,
			ViewScaleType viewScaleType, boolean stretch) {

		final int srcWidth = srcSize.getWidth();
		final int srcHeight = srcSize.getHeight();
		final int targetWidth = targetSize.getWidth();
		final int targetHeight = targetSize.getHeight();

		final float widthScale = (float) srcWidth / targetWidth;
		final float heightScale = (float) srcHeight / targetHeight;

		int destWidth;
		int destHeight;
		// The fitted side matches the target and the other side keeps the aspect ratio: 1000x800
		// into 300x300 gives 300x240 for FIT_INSIDE and 375x300 for CROP.
		if (viewScaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale
				|| viewScaleType == ViewScaleType.CROP && widthScale < heightScale) {
			destWidth = targetWidth;
			destHeight = (int) (srcHeight / widthScale);
		} else {
			destWidth = (int) (srcWidth / heightScale);
			destHeight = targetHeight;
		}

		float scale = 1;
		// Without stretch, the scale applies only when both sides shrink, so nothing is enlarged:
		// 300x240 from 1000x800 gives 300/1000=0.3.
		if (!stretch && destWidth < srcWidth && destHeight < srcHeight
				|| stretch && destWidth != srcWidth && destHeight != srcHeight) {
			scale = (float) destWidth / srcWidth;
		}
		return scale;
	}

}
