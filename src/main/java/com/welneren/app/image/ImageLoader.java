/*
 * Hands every caller the same ImageLoader object, whatever context it passes, and forwards all
 * display calls to the Universal Image Loader singleton. That singleton must be configured before
 * the first image is shown; display and load are other names for displayImage.
 */
package com.welneren.app.image;

import android.content.Context;
import android.widget.ImageView;

/**
 * 网络图片显示：交给 Application 中已配置好的 Universal Image Loader
 */
public final class ImageLoader {

	/**
	 * The instance is created when the class loads, so the three getters never allocate and the
	 * context they receive is not stored.
	 */
	private static final ImageLoader instance = new ImageLoader();

	public static ImageLoader getInstance(Context context) {
		return instance;
	}

	public static ImageLoader get(Context context) {
		return instance;
	}

	public static ImageLoader with(Context context) {
		return instance;
	}

	/**
	 * Shows the image of the url in the view. size is the pixel size the url asks the server
	 * for; the loader itself decodes to the view's size.
	 */
	public void displayImage(String url, ImageView imageView, int size) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView);
	}

	public void display(String url, ImageView imageView, int size) {
		displayImage(url, imageView, size);
	}

	public void load(String url, ImageView imageView, int size) {
		displayImage(url, imageView, size);
	}
}
